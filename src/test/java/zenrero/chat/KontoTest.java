/*
 * Tests the account actions reached from the chat list's menu: saving the notification settings,
 * logging out, and deleting the account behind a typed confirmation. Each test checks what the
 * screens show and also what the server then reports for that user's session.
 */
package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class KontoTest extends AblaufTest {

	/**
	 * Reads a file the app keeps under Chatro/ in external storage, as UTF-8 text; the settings
	 * test compares it with the value wrapped in three single quotes on each side.
	 */
	static String datei(String name) throws Exception {
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Chatro/" + name).toPath()), "UTF-8");
	}

	/** Opens the chat list's menu, then its account submenu, and picks that entry. */
	AlertDialog menue(int eintrag) {
		auf(ChatauswahlActivity.class).backButton(null);
		// Two clicks are needed: item 0 opens the account submenu, and the latest dialog is
		// fetched again so that the second click lands in that submenu. menue(5) and menue(6)
		// therefore depend on the submenu's entry order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(eintrag);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void einstellungenGespeichertUndWiederGezeigt() throws Exception {
		EinstellungenActivity einstellungen = auf(EinstellungenActivity.class);
		CheckBox pn = einstellungen.findViewById(R.id.checkBox1);
		assertTrue(pn.isChecked());
		assertTrue(((CheckBox) einstellungen.findViewById(R.id.checkBox2)).isChecked());
		pn.setChecked(false);
		einstellungen.save(null);
		naechste(ChatauswahlActivity.class);
		// The box that was unchecked is saved as 0, and the one left checked is saved as 1.
		assertEquals("'''0'''", datei("setNotiPN.txt"));
		assertEquals("'''1'''", datei("setNotiG.txt"));
		// The screen is opened again so the test can see that it reads the saved values back
		// rather than its defaults.
		einstellungen = auf(EinstellungenActivity.class);
		assertFalse(((CheckBox) einstellungen.findViewById(R.id.checkBox1)).isChecked());
		assertTrue(((CheckBox) einstellungen.findViewById(R.id.checkBox2)).isChecked());
	}

	@Test
	public void abmeldenZurueckZumStart() throws Exception {
		Nutzer n = angemeldet("1.1.1990", "Männlich");
		// logged in on another device too, and last on this one
		assertEquals(1, new Nutzer().post("smartphone/loginNew.php", "username", n.name, "password", PASSWORT,
				"gcmid", "other" + n.name).getInt("status"));
		n.post("smartphone/startNew.php", "newgcm", n.gcmid);
		menue(6).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		folge(MainActivityNew.class);
		folge(LoginActivity.class);
		// After logout, sitzung reports 4 for the user; while still logged in, the deletion test
		// sees 1.
		assertEquals(4, sitzung(n));
		anderer("1.1.1995", "Weiblich").post("smartphone/addChatanfrage.php", "chatpartner", n.name);
		// Once logged out, a chat request from another user must produce no push for this device's
		// id.
		assertEquals(0, pushes(n.gcmid).length());
	}

	@Test
	public void kontoLoeschenNurMitBestaetigung() throws Exception {
		Nutzer n = angemeldet("1.1.1990", "Männlich");
		AlertDialog frage = menue(5);
		((EditText) shadowOf(frage).getView()).setText("nein");
		frage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		warte(() -> text(R.string.chatauswahlAccountDelete5).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, sitzung(n));

		frage = menue(5);
		((EditText) shadowOf(frage).getView()).setText("JA");
		frage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		folge(MainActivityNew.class);
		folge(LoginActivity.class);
		assertEquals(text(R.string.chatauswahlAccountDelete4), ShadowToast.getTextOfLatestToast());
		assertEquals(4, sitzung(n));
		// The deleted account's login answers status 4, where a live account's login answers 1 in
		// the logout test.
		assertEquals(4, new Nutzer().post("smartphone/loginNew.php", "username", n.name, "password", PASSWORT,
				"gcmid", n.gcmid).getInt("status"));
	}
}
