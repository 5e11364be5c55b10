/*
 * Tests the search form's age rules and the result list the search page loads from the server.
 * geboren builds a birth date that makes a user exactly a given age today. suche fills the two age
 * fields and returns the toast the form shows. suchseite opens the result page with given extras.
 * In the list, each row carries two result spots: sucheText1 and suche1 on one side, sucheText2
 * and suche2 on the other. Static and system state is reset around each test: lastsearchRadio
 * before it, chatserver.startcp after it.
 */
package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {

	@Before
	public void ohneLetzteWahl() {
		// lastsearchRadio is static, so a gender choice from an earlier test would otherwise
		// preset this form.
		Userdata.lastsearchRadio = 0;
	}

	@After
	public void zuruecksetzen() {
		System.clearProperty("chatserver.startcp");
	}

	static String geboren(int jahreAlt) {
		// Going back one extra day puts the birthday in the past this year, so the age is exactly
		// jahreAlt whatever today is. Day and month are written without leading zeros, like
		// "1.1.1990".
		LocalDate d = LocalDate.now().minusYears(jahreAlt).minusDays(1);
		return d.getDayOfMonth() + "." + d.getMonthValue() + "." + d.getYear();
	}

	/** Fills the form and presses search; the toast it shows, or null when it started the search. */
	String suche(SearchActivity s, String von, String bis) {
		((EditText) s.findViewById(R.id.editText1)).setText(von);
		((EditText) s.findViewById(R.id.EditText01)).setText(bis);
		// Clearing old toasts makes a null result mean that no toast appeared and the search
		// started.
		ShadowToast.reset();
		s.search(null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void formularMitAltersregeln() throws Exception {
		angemeldet(geboren(16), "Weiblich");
		SearchActivity jung = starte(SearchActivity.class);
		// A 16-year-old woman gets a preset range of 16 to 26. Asking for 15 to 30 is refused with
		// search7.
		assertEquals("16", "" + ((EditText) jung.findViewById(R.id.editText1)).getText());
		assertEquals("26", "" + ((EditText) jung.findViewById(R.id.EditText01)).getText());
		assertEquals(app.getString(R.string.search7), suche(jung, "15", "30"));

		prefs().edit().remove("username").commit();
		angemeldet("1.1.1990", "Männlich");
		SearchActivity s = starte(SearchActivity.class);
		// For an adult man: a lower bound of 17 gives search6, an upper bound of 100 gives
		// search8, and equal bounds give search9.
		assertEquals(app.getString(R.string.search6), suche(s, "17", "30"));
		assertEquals(app.getString(R.string.search8), suche(s, "30", "100"));
		assertEquals(app.getString(R.string.search9), suche(s, "30", "30"));
		((RadioGroup) s.findViewById(R.id.radioGroup1)).check(R.id.radio1);
		suche(s, "20", "40");
		Intent i = naechste(SearchActivity.class);
		assertEquals("w", i.getStringExtra("geschlecht"));
		assertEquals("20", i.getStringExtra("altervon"));
		assertEquals("40", i.getStringExtra("alterbis"));
		// An empty lower bound shows the "error reset alter" toast and still searches, starting
		// from 18.
		assertEquals("error reset alter", suche(s, "", "40"));
		assertEquals("18", naechste(SearchActivity.class).getStringExtra("altervon"));
	}

	/** The search page with these extras, once its first results are there. */
	SearchActivity suchseite(String... extras) {
		Intent i = new Intent(app, SearchActivity.class);
		// Extras come as name/value pairs. An odd count reads past the end of the array and
		// throws.
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		SearchActivity s = UserdataTest.oeffne(SearchActivity.class, i);
		warte(() -> s.getListAdapter() != null);
		return s;
	}

	View eintrag(SearchActivity s, int zeile, int id) {
		// Builds the row from the adapter rather than from the list's children, so it works before
		// the list is laid out.
		return s.getListAdapter().getView(zeile, null, s.getListView()).findViewById(id);
	}

	@Test
	public void ergebnisseUndChatanfrage() throws Exception {
		// Starts the searching user with 5 CP, which the chat-request purchase at the end uses up.
		System.setProperty("chatserver.startcp", "5");
		Nutzer n = angemeldet("1.1.1990", "Männlich");
		Nutzer alt = anderer(geboren(61), "Weiblich");
		Nutzer neu = anderer(geboren(61), "Weiblich");
		SearchActivity s = suchseite("geschlecht", "w", "altervon", "61", "alterbis", "61");
		ListAdapter a = s.getListAdapter();
		// One batch fills 6 rows. The two matches both sit in row 0, newest on the left, so row
		// 1's left spot is already empty. loadnew appends a second batch of 6, giving 12.
		assertEquals(6, a.getCount());
		assertEquals(neu.name + "\n61, 3XXXX", "" + ((TextView) eintrag(s, 0, R.id.sucheText1)).getText());
		assertEquals(alt.name + "\n61, 3XXXX", "" + ((TextView) eintrag(s, 0, R.id.sucheText2)).getText());
		assertEquals(View.INVISIBLE, eintrag(s, 1, R.id.suche1).getVisibility());
		s.loadnew();
		warte(() -> a.getCount() == 12);
		assertEquals(View.INVISIBLE, eintrag(s, 6, R.id.suche1).getVisibility());

		// Tapping a result opens a dialog titled with that user's name. Its Button01 sends a chat
		// request, which profil15 confirms and the server then shows to the other user.
		eintrag(s, 0, R.id.suche1).performClick();
		warte(() -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(neu.name, "" + shadowOf(d).getTitle());
		d.findViewById(R.id.Button01).performClick();
		UserdataTest.dialog(app.getString(R.string.profil15));
		assertEquals(n.name, neu.post("smartphone/getChatanfragen.php").getString("username"));

		// Four more requests use up the allowance. The next one asks (profil10) to buy more, and
		// confirming it spends the remaining CP, so the balance reads 0.
		for (int i = 0; i < 4; i++) {
			n.post("smartphone/addChatanfrage.php", "chatpartner", anderer("1.1.1995", "Weiblich").name);
		}
		eintrag(s, 0, R.id.suche2).performClick();
		warte(() -> alt.name.equals("" + shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
		UserdataTest.dialog(app.getString(R.string.profil10)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		UserdataTest.toast(app.getString(R.string.profil11));
		assertEquals("0", n.post("smartphone/getShop.php").getString("cp"));
	}

	@Test
	public void leereSuchplaetzeBleibenLeer() throws Exception {
		angemeldet("1.1.1990", "Männlich");
		// No male users aged 98 to 99 exist, so the spots stay invisible from the first row to the
		// last.
		SearchActivity s = suchseite("geschlecht", "m", "altervon", "98", "alterbis", "99");
		assertEquals(View.INVISIBLE, eintrag(s, 0, R.id.suche1).getVisibility());
		assertEquals(View.INVISIBLE, eintrag(s, 5, R.id.suche2).getVisibility());

		// a tap near the end loads one more batch, not one for its down and one for its up
		shadowOf(s.getListView()).populateItems();
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		warte(() -> s.getListAdapter().getCount() >= 12);
		// Waits one more second, so a second batch would have had time to arrive before the count
		// of 12 is checked.
		long ende = System.currentTimeMillis() + 1000;
		warte(() -> System.currentTimeMillis() > ende);
		assertEquals(12, s.getListAdapter().getCount());

		// a resume (onResume runs on2) loads the list anew instead of adding to it
		ListAdapter vorher = s.getListAdapter();
		s.on2();
		warte(() -> s.getListAdapter() != vorher);
		// The new adapter holds one fresh batch of 6, not 12 plus 6.
		assertEquals(6, s.getListAdapter().getCount());
	}
}
