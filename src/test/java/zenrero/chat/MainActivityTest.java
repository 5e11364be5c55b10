package zenrero.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The older WebView screen. Robolectric's WebView runs no pages, so the test plays the WebView:
 * it loads the server pages that the screen loads (with the user's cookie) and hands their
 * redirect targets, and the links of the pages, to the screen's WebViewClient.
 */
public class MainActivityTest extends AppTest {
	static final String SEITEN = "file:///android_asset/www/smartphone/";

	/**
	 * Loads a server page as the WebView would, with that Cookie header: a GET, or a POST of the
	 * form fields given. Keeps a session cookie that it sets, and gives its redirect target.
	 */
	static String ziel(String url, String cookie, String... formular) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (formular.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < formular.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(formular[i]).append('=').append(URLEncoder.encode(formular[i + 1], "UTF-8"));
			}
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, c.getResponseCode());
		if (c.getHeaderField("Set-Cookie") != null) {
			CookieManager.getInstance().setCookie("http://localhost", c.getHeaderField("Set-Cookie"));
		}
		return c.getHeaderField("Location");
	}

	/**
	 * Sends the form of a page as a user would fill it: the name into its text field, the
	 * password into its password fields, and the registration id that the screen fills in.
	 */
	String absenden(String seite, String name) throws Exception {
		String html = new String(app.getAssets().open("www/smartphone/" + seite).readAllBytes(), StandardCharsets.UTF_8);
		Matcher ziel = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
		ziel.find();
		List<String> felder = new ArrayList<>();
		for (Matcher m = Pattern.compile("<input type=\"(\\w+)\"[^>]*? name=\"(\\w+)\"").matcher(html); m.find();) {
			felder.add(m.group(2));
			felder.add(m.group(1).equals("text") ? name : m.group(1).equals("password") ? PASSWORT
					: m.group(2).equals("gcmid") ? GCMRegistrar.getRegistrationId(app) : "");
		}
		return ziel(ziel.group(1), CookieManager.getInstance().getCookie("http://localhost"), felder.toArray(new String[0]));
	}

	static void klicke(int knopf) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(knopf).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startNeuerChatChatlisteUndAbmelden() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer du = anderer("1.1.1995", "Weiblich");
		assertEquals("zenrero://makeToast/waitchat", ziel("https://localhost/smartphone/findchat2.php?", "PHPSESSID=" + du.cookie));

		MainActivity ma = starte(MainActivity.class);
		WebView web = ma.webview;
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertEquals(SEITEN + "start.html", shadowOf(web).getLastLoadedUrl());

		// start.html posts to startWeb.php: the session is known, so on to index.html
		client.shouldOverrideUrlLoading(web, ziel("https://localhost/smartphone/startWeb.php", "PHPSESSID=" + ich.cookie));
		assertEquals(SEITEN + "index.html", shadowOf(web).getLastLoadedUrl());
		client.onPageFinished(web, SEITEN + "index.html");
		assertEquals("javascript: document.getElementById('pbild2').src='https://localhost/smartphone/getProfilbildIndex.php?user="
				+ ich.name + "';", shadowOf(web).getLastLoadedUrl());

		// "Chatpartner finden", at random: findchat2.php pairs with the waiting user
		client.shouldOverrideUrlLoading(web, "zenrero://findchat/");
		klicke(DialogInterface.BUTTON_POSITIVE);
		String seite = shadowOf(web).getLastLoadedUrl();
		assertEquals("https://localhost/smartphone/findchat2.php?", seite);
		client.shouldOverrideUrlLoading(web, ziel(seite, "PHPSESSID=" + ich.cookie));
		assertArrayEquals(new String[] { du.name }, new Sqlite(app).getChatpartners(ich.name));
		assertEquals("Neuen Chat Partner gefunden", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		klicke(DialogInterface.BUTTON_POSITIVE);
		assertEquals(du.name, naechste(MessageActivity.class).getStringExtra("chatpartner"));

		// "Meine Chats" with a profile: the chat list
		client.shouldOverrideUrlLoading(web, "zenrero://chat");
		naechste(ChatauswahlActivity.class);

		// "Abmelden": logout.php ends the session and sends zenrero://loggedout
		client.shouldOverrideUrlLoading(web, "zenrero://logout");
		klicke(DialogInterface.BUTTON_POSITIVE);
		seite = shadowOf(web).getLastLoadedUrl();
		assertEquals("https://localhost/smartphone/logout.php", seite);
		client.shouldOverrideUrlLoading(web, ziel(seite, "PHPSESSID=" + ich.cookie));
		assertNull(prefs().getString("username", null));
		assertNull(CookieManager.getInstance().getCookie("http://localhost"));
		assertEquals(SEITEN + "login.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("zenrero://notloggedin", ziel("https://localhost/smartphone/startWeb.php", "PHPSESSID=" + ich.cookie));
	}

	@Test
	public void registrierenUndAnmeldenUeberDieSeiten() throws Exception {
		MainActivity ma = starte(MainActivity.class);
		WebView web = ma.webview;
		WebViewClient client = shadowOf(web).getWebViewClient();
		String name = neuerName();

		// regist.html's form: an account and its session, then on through noUsername.html
		client.onPageFinished(web, SEITEN + "regist.html");
		assertEquals("zenrero://login", absenden("regist.html", name));
		client.shouldOverrideUrlLoading(web, "zenrero://login");
		client.onPageFinished(web, SEITEN + "index.html");
		assertEquals(SEITEN + "noUsername.html", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "zenrero://start/");
		assertEquals(SEITEN + "index.html", shadowOf(web).getLastLoadedUrl());
		warte(() -> name.equals(prefs().getString("username", null)));

		// login.html's form: the same account, a new session
		client.shouldOverrideUrlLoading(web, SEITEN + "login.html");
		client.onPageFinished(web, SEITEN + "login.html");
		assertEquals("zenrero://login", absenden("login.html", name));
		client.shouldOverrideUrlLoading(web, "zenrero://login");
		assertEquals(SEITEN + "index.html", shadowOf(web).getLastLoadedUrl());

		// user.html's form with a name for a birth date: the faulty profile's answer, readable
		client.shouldOverrideUrlLoading(web, absenden("user.html", name));
		assertEquals("Profilfehler", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seiteNimmtFotoDerKamera() throws Exception {
		MainActivity ma = starte(MainActivity.class);
		Uri[] gewaehlt = { null };
		app.getApplicationInfo().targetSdkVersion = 30; // no MediaStore here to turn the file's Uri into its own
		shadowOf(ma.webview).getWebChromeClient().openFileChooser(uri -> gewaehlt[0] = uri, "image/*", "");
		Intent kamera = shadowOf(ma).getNextStartedActivityForResult().intent;
		Uri foto = kamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		new File(foto.getPath()).createNewFile(); // the camera's picture; it answers with no data intent
		shadowOf(ma).receiveResult(kamera, Activity.RESULT_OK, null);
		assertEquals(foto, gewaehlt[0]);
	}
}
