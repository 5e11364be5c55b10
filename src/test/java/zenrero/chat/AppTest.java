package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import zenrero.chat.server.ChatServer;

/**
 * Runs the app under Robolectric against the server stand-in, started once per JVM. Other users
 * act through the stand-in's endpoints; the device's pushes are fetched from its outbox and
 * handed to GCMIntentService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String PASSWORT = "geheim1";
	static final Random ZUFALL = new Random();

	/** A user of the stand-in: name, session cookie and registration id. */
	static class Nutzer {
		String name, cookie, gcmid;

		JSONObject post(String seite, String... params) throws Exception {
			return new JSONObject(AppTest.post(cookie, seite, params));
		}
	}

	Application app;

	@Before
	public void verbinden() {
		ChatServer.start();
		Conf.servername = "localhost";
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA);
	}

	/** Runs the main looper, where loopj answers, until the condition holds (at most 20 s). */
	static void warte(BooleanSupplier bedingung) {
		for (int i = 0; !bedingung.getAsBoolean(); i++) {
			if (i > 2000) {
				fail("timed out");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper until the next activity is started, and checks its class. */
	Intent naechste(Class<? extends Activity> erwartet) {
		final Intent[] naechste = new Intent[1];
		warte(() -> (naechste[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(erwartet.getName(), naechste[0].getComponent().getClassName());
		return naechste[0];
	}

	/** Starts the activity that the app started next, as Android would. */
	<T extends Activity> T weiter(Class<T> erwartet) {
		return Robolectric.buildActivity(erwartet, naechste(erwartet)).setup().get();
	}

	<T extends Activity> T starte(Class<T> klasse, String... extras) {
		Intent intent = new Intent(app, klasse);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(klasse, intent).setup().get();
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("Chatro", Context.MODE_PRIVATE);
	}

	static String neuerName() {
		String zeichen = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder name = new StringBuilder("u");
		for (int i = 0; i < 9; i++) {
			name.append(zeichen.charAt(ZUFALL.nextInt(zeichen.length())));
		}
		return name.toString();
	}

	/** POSTs a form to the stand-in as the user with that cookie, over https. */
	static String post(String cookie, String seite, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/" + seite).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (cookie != null) {
			c.setRequestProperty("Cookie", "PHPSESSID=" + cookie);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Registers a user with a profile (birth date d.M.yyyy, gender "Männlich"/"Weiblich", partner
	 * wishes for both genders from 16 to 99).
	 */
	static Nutzer nutzer(String gcmid, String geburtsdatum, String geschlecht) throws Exception {
		Nutzer n = new Nutzer();
		n.name = neuerName();
		n.gcmid = gcmid;
		JSONObject antwort = new JSONObject(post(null, "smartphone/registerNew.php", "username", n.name,
				"password", PASSWORT, "password2", PASSWORT, "gcmid", gcmid, "deviceid", "dev" + n.name));
		assertEquals(1, antwort.getInt("status"));
		n.cookie = antwort.getString("cookie");
		n.post("smartphone/addprofilNewPart1.php", "geburtsdatum", geburtsdatum, "geschlecht", geschlecht);
		n.post("smartphone/addprofilNewPart2.php", "aus", "3", "cpgeschlecht", "b", "minAlter", "16",
				"maxAlter", "99", "ubermich", "Hallo", "de3", "true");
		return n;
	}

	/** Another user of the stand-in, on another device. */
	static Nutzer anderer(String geburtsdatum, String geschlecht) throws Exception {
		return nutzer("other" + neuerName(), geburtsdatum, geschlecht);
	}

	/**
	 * Makes a user with a profile on this device and logs the app in as it would after login:
	 * the session cookie, then the user data of Userdata.getDataFromServer in prefs "Chatro".
	 */
	Nutzer angemeldet(String geburtsdatum, String geschlecht) throws Exception {
		GCMRegistrar.register(app);
		Nutzer n = nutzer(GCMRegistrar.getRegistrationId(app), geburtsdatum, geschlecht);
		CookieManager.getInstance().setCookie("http://localhost", "PHPSESSID=" + n.cookie);
		Userdata.getDataFromServer(Robolectric.buildActivity(Activity.class).get(), app);
		warte(() -> prefs().getString("username", null) != null);
		return n;
	}

	/** Takes the pushes that the stand-in keeps for a registration id from its outbox. */
	static JSONArray pushes(String gcmid) throws Exception {
		try (InputStream in = new URL("http://localhost/gcm/pushes?id=" + gcmid).openStream()) {
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Hands the pushes that the stand-in keeps for this device to GCMIntentService. */
	int pushesZustellen() throws Exception {
		JSONArray pushes = pushes(GCMRegistrar.getRegistrationId(app));
		for (int i = 0; i < pushes.length(); i++) {
			JSONObject push = pushes.getJSONObject(i);
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
			for (java.util.Iterator<String> keys = push.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, push.getString(key));
			}
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		}
		return pushes.length();
	}
}
