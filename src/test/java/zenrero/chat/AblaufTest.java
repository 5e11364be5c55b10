package zenrero.chat;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Follows the app's screens as Android does: the screen that finished is paused, stopped and
 * destroyed, so its NEW_GCM receiver is gone; and finds the app's message dialogs.
 */
public abstract class AblaufTest extends AppTest {
	ActivityController<? extends Activity> vorne;

	<T extends Activity> T oeffne(Class<T> klasse, Intent intent) {
		if (vorne != null) {
			vorne.pause();
		}
		ActivityController<T> neu = Robolectric.buildActivity(klasse, intent).setup();
		if (vorne != null) {
			vorne.stop().destroy();
		}
		vorne = neu;
		return neu.get();
	}

	<T extends Activity> T auf(Class<T> klasse, String... extras) {
		Intent intent = new Intent(app, klasse);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return oeffne(klasse, intent);
	}

	<T extends Activity> T folge(Class<T> klasse) {
		return oeffne(klasse, naechste(klasse));
	}

	/** Waits until a dialog with this message is showing, and returns it. */
	static AlertDialog meldung(String text) {
		AlertDialog[] gefunden = new AlertDialog[1];
		warte(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()
						&& text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					gefunden[0] = (AlertDialog) d;
				}
			}
			return gefunden[0] != null;
		});
		return gefunden[0];
	}

	/**
	 * Leaves the screen in front until the condition holds and its poll has reported, then
	 * returns to it.
	 */
	void wegBis(BooleanSupplier geladen) throws InterruptedException {
		vorne.pause();
		warte(geladen);
		// The polls look once a second.
		Thread.sleep(2000);
		vorne.resume();
	}

	/** No dialog is left showing. */
	static void keinDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
	}

	String text(int id) {
		return app.getString(id);
	}

	/** The status startNew.php gives this user's session: 1 live, 4 ended. */
	static int sitzung(Nutzer n) throws Exception {
		return n.post("smartphone/startNew.php").getInt("status");
	}

	/** The session whose cookie the app keeps now. */
	static Nutzer aufGeraet() {
		Nutzer n = new Nutzer();
		Matcher m = Pattern.compile("PHPSESSID=([^;]+)").matcher("" + CookieManager.getInstance().getCookie("http://localhost"));
		n.cookie = m.find() ? m.group(1) : null;
		return n;
	}

	/** A new account on this device, logged in, without a profile yet. */
	Nutzer ohneProfil() throws Exception {
		GCMRegistrar.register(app);
		Nutzer n = new Nutzer();
		n.name = neuerName();
		n.gcmid = GCMRegistrar.getRegistrationId(app);
		n.cookie = new JSONObject(post(null, "smartphone/registerNew.php", "username", n.name, "password",
				PASSWORT, "password2", PASSWORT, "gcmid", n.gcmid)).getString("cookie");
		CookieManager.getInstance().setCookie("http://localhost", "PHPSESSID=" + n.cookie);
		Userdata.getDataFromServer(Robolectric.buildActivity(Activity.class).get(), app);
		warte(() -> prefs().getString("username", null) != null);
		return n;
	}
}
