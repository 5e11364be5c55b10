/*
 * Tests the two profile screens: NewProfilActivity sets the first birth date and gender, and
 * EditProfilActivity the wishes about chat partners. Each screen is tested for saving, its
 * validation messages, leaving while the request runs, and the back button's confirmed logout.
 */
package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class ProfilTest extends AblaufTest {

	static void setze(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String feld(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void erstesProfilZuDenRaeumenUndDenWuenschen() throws Exception {
		Nutzer n = ohneProfil();
		NewProfilActivity profil = auf(NewProfilActivity.class);
		profil.bday(null);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The date picker's months count from zero, so month 4 becomes "3.5.1990" in the field.
		picker.updateDate(1990, 4, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so that the work queued by the click has run before the field
		// is read.
		ShadowLooper.idleMainLooper();
		assertEquals("3.5.1990", feld(profil, R.id.bday));
		((Spinner) profil.findViewById(R.id.geschlecht)).setSelection(1);
		profil.login(null);
		ChatauswahlActivity liste = folge(ChatauswahlActivity.class);
		// After the first profile is saved, the chat list opens and then EditProfilActivity is
		// started on top of it.
		naechste(EditProfilActivity.class);
		List<String> raeume = new ArrayList<>();
		for (Chat c : new Sqlite(app).getOpenChats(n.name, liste)) {
			raeume.add(c.getChatpartner());
		}
		// A new profile gets the two group rooms and the "add" entry, in exactly this order.
		assertEquals(List.of("Gruppenchat4", "Gruppenchat", "add"), raeume);
		JSONObject daten = n.post("smartphone/getUsernameNew.php");
		assertEquals("m", daten.getString("geschlecht"));
		assertEquals("3.5.1990", daten.getString("geburtsdatum"));
	}

	@Test
	public void weggehenWaehrendDesLadens() throws Exception {
		ohneProfil();
		NewProfilActivity profil = auf(NewProfilActivity.class);
		setze(profil, R.id.bday, "1.1.1990");
		((Spinner) profil.findViewById(R.id.geschlecht)).setSelection(1);
		profil.login(null);
		warte(() -> profil.progressBar.isShowing());
		wegBis(() -> "m".equals(prefs().getString("geschlecht", null)));
		naechste(ChatauswahlActivity.class);
		keinDialog();
	}

	@Test
	public void erstesProfilRegeln() throws Exception {
		ohneProfil();
		NewProfilActivity profil = auf(NewProfilActivity.class);
		// The checks run in order: with no input the screen shows Error3; with a birth date but
		// spinner position 0 it shows Error4; with position 2 and a birth date giving age 10 it
		// shows Error5.
		profil.login(null);
		meldung(text(R.string.newProfilError3)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		setze(profil, R.id.bday, "1.1.1990");
		profil.login(null);
		meldung(text(R.string.newProfilError4)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) profil.findViewById(R.id.geschlecht)).setSelection(2);
		// The year is computed from today, so the age stays 10 in any year.
		setze(profil, R.id.bday, "1.1." + (LocalDate.now().getYear() - 10));
		profil.login(null);
		meldung(text(R.string.newProfilError5));
	}

	@Test
	public void wuenscheAusDenPrefsAendern() throws Exception {
		angemeldet("1.1.1990", "Weiblich");
		EditProfilActivity edit = auf(EditProfilActivity.class, "newaccount", "false");
		// The fields start from the profile stored at login: ages 16 to 99, "Hallo", the third
		// radio button, place 3 and aus3 checked.
		assertEquals("16", feld(edit, R.id.minAlter));
		assertEquals("99", feld(edit, R.id.maxAlter));
		assertEquals("Hallo", feld(edit, R.id.uberMich));
		assertEquals(R.id.radio2, ((RadioGroup) edit.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());
		assertEquals(3, ((Spinner) edit.findViewById(R.id.wohnort)).getSelectedItemPosition());
		assertTrue(((CheckBox) edit.findViewById(R.id.aus3)).isChecked());
		assertFalse(((CheckBox) edit.findViewById(R.id.aus0)).isChecked());

		setze(edit, R.id.minAlter, "20");
		setze(edit, R.id.maxAlter, "30");
		setze(edit, R.id.uberMich, "Neu hier");
		((RadioGroup) edit.findViewById(R.id.radioGroup1)).check(R.id.radio0);
		((Spinner) edit.findViewById(R.id.wohnort)).setSelection(10);
		((CheckBox) edit.findViewById(R.id.aus11)).setChecked(true);
		edit.login(null);
		folge(ChatauswahlActivity.class);
		// The user data polled back from the server.
		String[][] erwartet = { { "minAlter", "20" }, { "maxAlter", "30" }, { "ubermich", "Neu hier" },
				{ "cpgeschlecht", "m" }, { "aus", "10" }, { "de3", "true" }, { "des", "true" }, { "de0", "false" } };
		for (String[] e : erwartet) {
			// The key is passed as the assertion message, so a failure names the preference that
			// differs.
			assertEquals(e[0], e[1], prefs().getString(e[0], null));
		}
	}

	@Test
	public void wuenscheWeggehenWaehrendDesLadens() throws Exception {
		angemeldet("1.1.1990", "Weiblich");
		// The flag is removed first so that the wait can only end when the save writes it again.
		prefs().edit().remove("userdatafinish").commit();
		EditProfilActivity edit = auf(EditProfilActivity.class, "newaccount", "false");
		setze(edit, R.id.minAlter, "18");
		edit.login(null);
		warte(() -> edit.progressBar.isShowing());
		wegBis(() -> "true".equals(prefs().getString("userdatafinish", null)));
		naechste(ChatauswahlActivity.class);
		keinDialog();
	}

	@Test
	public void wuenscheRegeln() {
		// With the age set to 20, three cases are checked: an empty minimum shows Error1, 17 shows
		// Error21, and 30 to 30 shows Error3. Each dialog is closed with OK so that the next
		// meldung finds the new one.
		prefs().edit().putString("alter", "20").commit();
		EditProfilActivity edit = auf(EditProfilActivity.class);
		String[][] faelle = { { "", "30", "editProfilError1" }, { "17", "30", "editProfilError21" },
				{ "30", "30", "editProfilError3" } };
		for (String[] f : faelle) {
			setze(edit, R.id.minAlter, f[0]);
			setze(edit, R.id.maxAlter, f[1]);
			edit.login(null);
			int id = app.getResources().getIdentifier(f[2], "string", app.getPackageName());
			meldung(text(id)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// With the user's own age at 17, a minimum of 15 is rejected with Error2.
		prefs().edit().putString("alter", "17").commit();
		setze(edit, R.id.minAlter, "15");
		edit.login(null);
		meldung(text(R.string.editProfilError2));
	}

	@Test
	public void abmeldenAusBeidenProfilen() throws Exception {
		Nutzer n = ohneProfil();
		auf(NewProfilActivity.class).backButton(null);
		// Both screens ask bistdusicher before logging out. From NewProfilActivity the flow goes
		// on to LoginActivity; from EditProfilActivity only the restart is checked. In both cases
		// the session is then at 4.
		meldung(text(R.string.bistdusicher)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		folge(MainActivityNew.class);
		folge(LoginActivity.class);
		assertEquals(4, sitzung(n));

		n = ohneProfil();
		auf(EditProfilActivity.class).backButton(null);
		meldung(text(R.string.bistdusicher)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		naechste(MainActivityNew.class);
		assertEquals(4, sitzung(n));
	}
}
