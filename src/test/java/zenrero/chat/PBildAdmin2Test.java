/*
 * Tests the admin screen for reviewing uploaded profile pictures. A system property names the
 * admin for the server. The test first approves every picture already waiting, so that only two
 * fresh uploads remain, then taps rows to delete one picture and approve the other, and runs
 * filtered searches that add rows to the list. A second test shows that a user with no name is
 * sent back to the start.
 */
package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PBildAdmin2Test extends AppTest {

	@After
	public void adminsZurueck() {
		// Clearing the property keeps other tests from running with an admin set.
		System.clearProperty("chatserver.admins");
	}

	static void hochladen(Nutzer n) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An 8×8 black JPEG is made in memory and sent Base64-encoded, which is enough to put a
		// user in the review queue.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		n.post("smartphone/uploadProfilbild2.php", "image", Base64.getEncoder().encodeToString(jpeg.toByteArray()));
	}

	/** The names of the admin's next batch of pictures to review. */
	static String naechsteRunde(Nutzer admin) throws Exception {
		// Reads keys U0 to U11, twelve names, each followed by a space; the caller treats an
		// all-blank result as an empty queue.
		JSONObject namen = admin.post("smartphone/pbildadmin2.php").getJSONObject("username");
		StringBuilder runde = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			runde.append(namen.getString("U" + i)).append(' ');
		}
		return runde.toString();
	}

	static int bildStatus(Nutzer n) throws Exception {
		// The picture's public address answers 200 while it is served and 404 once it has been
		// deleted.
		return ((HttpURLConnection) new URL("http://localhost/smartphone/Profilbild/" + n.name + ".jpg")
				.openConnection()).getResponseCode();
	}

	/** Taps the entry (1 or 2) of row i and returns the dialog it opens. */
	static Dialog tippe(PBildAdmin2Activity pruefung, int i, int eintrag) {
		ListView liste = pruefung.getListView();
		// populateItems lays out the rows so that getChildAt can return them.
		shadowOf(liste).populateItems();
		// Remembering the previous dialog lets the wait end only when the tap has opened a new
		// one.
		Dialog vorher = ShadowDialog.getLatestDialog();
		liste.getChildAt(i).findViewById(eintrag == 1 ? R.id.suche1 : R.id.suche2).performClick();
		warte(() -> ShadowDialog.getLatestDialog() != vorher);
		return ShadowDialog.getLatestDialog();
	}

	static String eintrag(PBildAdmin2Activity pruefung, int i, int eintrag) {
		ListView liste = pruefung.getListView();
		shadowOf(liste).populateItems();
		TextView text = liste.getChildAt(i).findViewById(eintrag == 1 ? R.id.sucheText1 : R.id.sucheText2);
		// Only the first line of the entry's text is compared, and for an empty slot it is "".
		return text.getText().toString().split("\n")[0];
	}

	@Test
	public void bilderPruefenLoeschenUndFreigeben() throws Exception {
		Nutzer admin = angemeldet("1.1.1980", "Männlich");
		System.setProperty("chatserver.admins", admin.name);
		// The static search choice is reset so that the filter left by an earlier test doesn't
		// carry over.
		Userdata.lastsearchRadio = 0;
		// approve what else waits for review, so that the batches hold just the two pictures below
		for (String runde; !(runde = naechsteRunde(admin)).trim().isEmpty();) {
			String[] namen = runde.split(" ", -1);
			// Each name is paired with c1 to c12 in order, so each round approves a whole batch;
			// the loop ends when a batch comes back empty.
			String[] params = new String[24];
			for (int i = 0; i < 12; i++) {
				params[2 * i] = "c" + (i + 1);
				params[2 * i + 1] = namen[i];
			}
			admin.post("smartphone/pbildadmin2ok.php", params);
		}
		Nutzer a = anderer("1.1.1995", "Weiblich");
		Nutzer b = anderer("1.1.1996", "Männlich");
		hochladen(a);
		hochladen(b);

		// the batch is taken before the screen is drawn (see ShopTest.laden)
		ActivityController<PBildAdmin2Activity> start = Robolectric.buildActivity(PBildAdmin2Activity.class)
				.create().start().postCreate(null).resume();
		PBildAdmin2Activity pruefung = start.get();
		// Each row shows two pictures, so a batch of 12 names makes 6 rows; a and b are the two
		// entries of row 0.
		warte(() -> pruefung.getListAdapter() != null && pruefung.getListAdapter().getCount() == 6);
		start.visible();
		assertEquals(a.name, eintrag(pruefung, 0, 1));
		assertEquals(b.name, eintrag(pruefung, 0, 2));

		// The first back press shows the banner, and the second hides it again.
		pruefung.backButton(null);
		assertEquals(View.VISIBLE, pruefung.findViewById(R.id.mybanner).getVisibility());
		pruefung.backButton(null);
		assertEquals(View.GONE, pruefung.findViewById(R.id.mybanner).getVisibility());

		Dialog dialog = tippe(pruefung, 0, 1);
		// Button01 deletes a's picture: its address answers 200 before and 404 after.
		assertEquals(200, bildStatus(a));
		dialog.findViewById(R.id.Button01).performClick();
		warte(() -> "erfolgreich".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(404, bildStatus(a));

		// more, for the ages and the gender chosen: b is a man, so no woman waits
		((EditText) pruefung.findViewById(R.id.editText1)).setText("18");
		((EditText) pruefung.findViewById(R.id.EditText01)).setText("99");
		((RadioGroup) pruefung.findViewById(R.id.radioGroup1)).check(R.id.radio1);
		pruefung.search(null);
		// Each search adds six rows to the list (6, then 12, then 18) instead of replacing it.
		warte(() -> pruefung.getListAdapter().getCount() == 12);
		assertEquals("", eintrag(pruefung, 6, 1));

		// then for both: the new filter starts again at b, and nothing after b waits
		((RadioGroup) pruefung.findViewById(R.id.radioGroup1)).check(R.id.radio2);
		pruefung.search(null);
		warte(() -> pruefung.getListAdapter().getCount() == 18);
		assertEquals(b.name, eintrag(pruefung, 12, 1));
		// b is alone in row 12, so the second slot of that row is hidden.
		assertEquals(View.INVISIBLE, pruefung.getListView().getChildAt(12).findViewById(R.id.suche2).getVisibility());

		// The toast is reset so that the earlier "erfolgreich" cannot satisfy the next wait.
		ShadowToast.reset();
		tippe(pruefung, 0, 2).findViewById(R.id.Button02).performClick();
		warte(() -> "erfolgreich".equals(ShadowToast.getTextOfLatestToast()));
		// Button02 approves the picture: b leaves the review queue while its picture stays served.
		assertFalse(naechsteRunde(admin).contains(b.name));
		assertEquals(200, bildStatus(b));

		// a resume loads the list anew instead of adding to it
		ListAdapter vorher = pruefung.getListAdapter();
		// A pause and resume loads a fresh adapter of 6 rows rather than appending to the 18
		// already there.
		start.pause().resume();
		warte(() -> pruefung.getListAdapter() != vorher);
		assertEquals(6, pruefung.getListAdapter().getCount());
	}

	@Test
	public void ohneNutzernameNeustartDesStarts() {
		starte(PBildAdmin2Activity.class);
		// Opened with no user name, the screen shows the error toast and restarts MainActivityNew
		// with activityfinish.
		Intent start = naechste(MainActivityNew.class);
		assertEquals("true", start.getStringExtra("activityfinish"));
		assertTrue(ShadowToast.showedToast("Error username=null"));
	}
}
