/*
 * Drives the registration screen against the chat server that the helpers post to. Each test fills
 * the three form fields, presses login, and then checks one of three things: the screen started
 * next, the message dialog shown, or what the server and preferences now hold. Bans are set up
 * through an admin account whose name is passed in the chatserver.admins system property. The ban
 * test restores that property in a finally block, so later tests see the earlier value. GCM
 * registration is done or undone before the steps that depend on it.
 */
package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrierungTest extends AblaufTest {

	/**
	 * Calls login directly with a null view instead of clicking. The activity is returned so a
	 * caller can watch its progress bar while the request runs.
	 */
	RegActivity registriere(String name, String passwort, String passwort2) {
		RegActivity reg = auf(RegActivity.class);
		((EditText) reg.findViewById(R.id.benutzername)).setText(name);
		((EditText) reg.findViewById(R.id.passwort)).setText(passwort);
		((EditText) reg.findViewById(R.id.passwort2)).setText(passwort2);
		reg.login(null);
		return reg;
	}

	/**
	 * The ban cases set this to "dev" plus a banned user's name, so new names registered from that
	 * device are refused.
	 */
	void geraet(String deviceid) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceid);
	}

	/** An admin of the stand-in (the name must be in chatserver.admins). */
	static Nutzer admin(String name) throws Exception {
		Nutzer a = new Nutzer();
		// One form serves both endpoints. The gcmid gets a fresh suffix on each call.
		String[] form = { "username", name, "password", PASSWORT, "password2", PASSWORT, "gcmid", "admin" + neuerName() };
		JSONObject r = new JSONObject(post(null, "smartphone/registerNew.php", form));
		// Any status but 1 is treated as the name being taken, for example by an earlier test, so
		// the same form logs in instead. Either way only the session cookie is kept.
		if (r.getInt("status") != 1) {
			r = new JSONObject(post(null, "smartphone/loginNew.php", form));
		}
		a.cookie = r.getString("cookie");
		return a;
	}

	@Test
	public void neuesKontoZurChatlisteUndZumProfil() throws Exception {
		// The GCM id must exist before registering; the last case of abgelehnteRegistrierungen
		// shows what happens without one.
		GCMRegistrar.register(app);
		String name = neuerName();
		registriere(name, PASSWORT, PASSWORT);
		Intent liste = naechste(ChatauswahlActivity.class);
		// After the chat list intent has been taken, no further start may follow, so the list is
		// opened only once.
		assertNull("the chat list is opened once", shadowOf(app).getNextStartedActivity());
		// It sends the new user to the first profile.
		oeffne(ChatauswahlActivity.class, liste);
		naechste(NewProfilActivity.class);
		assertEquals(name, prefs().getString("username", null));
		assertEquals(name, aufGeraet().post("smartphone/getUsernameNew.php").getString("username"));
	}

	@Test
	public void weggehenWaehrendDesLadens() throws Exception {
		GCMRegistrar.register(app);
		RegActivity reg = registriere(neuerName(), PASSWORT, PASSWORT);
		// Waits for the progress dialog, so the screen is left while the request is still running.
		warte(() -> reg.progressBar.isShowing());
		// The answer arrives with the screen gone. It must still lead to the chat list and leave
		// no dialog behind.
		wegBis(() -> prefs().getString("username", null) != null);
		naechste(ChatauswahlActivity.class);
		keinDialog();
	}

	@Test
	public void eingabeRegeln() {
		// Each row holds a name, a password, the repeated password and the resource name of the
		// expected error. "abc" and the 13-letter name both give regError3, so the name length is
		// bounded on both sides. The underscore name gives regError2, the 3-letter password gives
		// regError5, and a repeat that differs gives regError7.
		String[][] faelle = { { "ab_cd", PASSWORT, PASSWORT, "regError2" }, { "abc", PASSWORT, PASSWORT, "regError3" },
				{ "abcdefghijklm", PASSWORT, PASSWORT, "regError3" }, { "abcd", "abc", "abc", "regError5" },
				{ "abcd", PASSWORT, PASSWORT + "x", "regError7" } };
		for (String[] f : faelle) {
			registriere(f[0], f[1], f[2]);
			// Looks up the resource id by its name at run time, so the table can hold plain
			// strings.
			int id = app.getResources().getIdentifier(f[3], "string", app.getPackageName());
			// Closing each error dialog keeps it from matching the next case.
			meldung(text(id)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}

	@Test
	public void abgelehnteRegistrierungen() throws Exception {
		GCMRegistrar.register(app);
		geraet("dev" + neuerName());
		// anderer has already registered this name, so the name is refused as taken.
		registriere(anderer("1.1.1990", "Männlich").name, PASSWORT, PASSWORT);
		meldung(text(R.string.regBenutzernameVergeben));

		// Keeps the old value, empty when unset, for the restore in finally.
		String admins = System.getProperty("chatserver.admins", "");
		System.setProperty("chatserver.admins", "siteowner");
		try {
			Nutzer admin = admin("siteowner");
			Nutzer immer = anderer("1.1.1990", "Männlich");
			Nutzer tag = anderer("1.1.1990", "Männlich");
			// permban and gban lead to different refusals: loginGebannt for the permanent ban,
			// reg24Stundenban for the other.
			admin.post("smartphone/permban.php", "chatpartner", immer.name);
			admin.post("smartphone/gban.php", "chatpartner", tag.name);
			geraet("dev" + immer.name);
			registriere(neuerName(), PASSWORT, PASSWORT);
			meldung(text(R.string.loginGebannt));
			geraet("dev" + tag.name);
			registriere(neuerName(), PASSWORT, PASSWORT);
			meldung(text(R.string.reg24Stundenban));
		} finally {
			System.setProperty("chatserver.admins", admins);
		}

		// Without a GCM id on the device the first attempt sends none.
		geraet("dev" + neuerName());
		// With the registration removed, the app shows the "no gcmid" toast instead of
		// registering.
		GCMRegistrar.unregister(app);
		registriere(neuerName(), PASSWORT, PASSWORT);
		warte(() -> "no gcmid".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void agbUndRegeln() throws Exception {
		RegActivity reg = auf(RegActivity.class);
		reg.agb(null);
		// Each of agb and regeln opens a new dialog, so checking the latest dialog right after
		// each call finds the right one.
		pruefeSeite(R.string.regAGB, "www/smartphone/agb.html");
		reg.regeln(null);
		pruefeSeite(R.string.regRegeln, "www/smartphone/regeln.html");
	}

	void pruefeSeite(int titel, String asset) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(titel), "" + shadowOf(d).getTitle());
		assertEquals("file:///android_asset/" + asset, shadowOf((WebView) shadowOf(d).getView()).getLastLoadedUrl());
		// Also opens the asset itself, so a missing or empty file fails even when the URL matches.
		assertTrue(app.getAssets().open(asset).readAllBytes().length > 0);
	}
}
