/*
 * Tests the chat screen against the local server: other users send through sendMessage.php,
 * pushesZustellen hands the queued pushes to GCMIntentService, and the tests read the rows from
 * the list adapter and the messages stored in Sqlite. Outgoing messages are checked in the
 * partner's push outbox. Covered are private chats, the public room, own groups with their rights
 * and limits, picture rows, send errors and where back and the header button lead.
 */
package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {

	/** The row view of line i, as the list shows it. */
	static TextView zeile(MessageActivity chat, int i) {
		ListView liste = chat.getListView();
		// A null convertView makes the adapter build a fresh row, so the text is read as the
		// adapter renders it now.
		return (TextView) chat.getListAdapter().getView(i, null, liste).findViewById(R.id.message_text);
	}

	static Message nachricht(MessageActivity chat, int i) {
		return (Message) chat.getListAdapter().getItem(i);
	}

	static void senden(MessageActivity chat, String text) {
		((EditText) chat.findViewById(R.id.editTextMessage)).setText(text);
		chat.findViewById(R.id.buttonSend).performClick();
	}

	/** The drawable a row shows beside its text. */
	static int bildVon(TextView t) {
		// Index 0 is the left compound drawable, compared by the resource id it was made from.
		return shadowOf(t.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void privaterChat() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer du = anderer("1.1.1992", "Weiblich");
		Sqlite db = new Sqlite(app);
		du.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "Hallo");
		// One push delivered makes one unread message for this user.
		assertEquals(1, pushesZustellen());
		assertEquals(1, db.anzahlNeueNachrichten(ich.name));

		MessageActivity chat = starte(MessageActivity.class, "chatpartner", du.name);
		assertEquals("Hallo", zeile(chat, 0).getText().toString());
		assertFalse(nachricht(chat, 0).isMine());
		// Opening the chat marks its messages as read.
		assertEquals(0, db.anzahlNeueNachrichten(ich.name));

		senden(chat, "Wie geht's?");
		// The row is added once the server has answered, so the test waits for the second item.
		warte(() -> chat.getListAdapter().getCount() == 2);
		assertTrue(nachricht(chat, 1).isMine());
		assertEquals("Wie geht's?", db.getNachrichten(ich.name, du.name).get(1).getMessage());
		JSONObject push = pushes(du.gcmid).getJSONObject(0);
		assertEquals("Wie geht's?", push.getString("message"));
		assertEquals(ich.name, push.getString("von"));

		// The partner answers with a smiley: a push into the open chat.
		du.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "#smi?2");
		// With the chat open the push lands as a new row; the row for this text must show
		// R.drawable.love.
		assertEquals(1, pushesZustellen());
		warte(() -> chat.getListAdapter().getCount() == 3);
		assertEquals(R.drawable.love, bildVon(zeile(chat, 2)));
		assertEquals(3, db.getNachrichten(ich.name, du.name).size());
		// A message arriving into the open chat is not counted as unread.
		assertEquals(0, db.anzahlNeueNachrichten(ich.name));

		// Refused without a session: an error line, whose tap sends it again.
		CookieManager.getInstance().setCookie("http://localhost", "PHPSESSID=abgelaufen");
		senden(chat, "Bist du da?");
		warte(() -> chat.getListAdapter().getCount() == 4);
		assertTrue(nachricht(chat, 3).getError());
		// The failed line is shown but not stored, so three lines remain.
		assertEquals(3, db.getNachrichten(ich.name, du.name).size());
		CookieManager.getInstance().setCookie("http://localhost", "PHPSESSID=" + ich.cookie);
		// With the valid cookie back, tapping the error row sends the text again as a new, fifth
		// row.
		zeile(chat, 3).performClick();
		warte(() -> chat.getListAdapter().getCount() == 5);
		assertEquals("Bist du da?", nachricht(chat, 4).getMessage());
		assertEquals("Bist du da?", pushes(du.gcmid).getJSONObject(0).getString("message"));

		chat.findViewById(R.id.buttonHeader).performClick();
		Intent profil = naechste(UserdataActivity.class);
		assertEquals(du.name, profil.getStringExtra("chatpartner"));
		// Opened from a private chat, kommeVon carries the partner's name.
		assertEquals(du.name, profil.getStringExtra("kommeVon"));

		// A back key press goes to the chat list by default, and to the game when kommeVon is "2".
		starte(MessageActivity.class, "chatpartner", du.name).onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		naechste(ChatauswahlActivity.class);
		starte(MessageActivity.class, "chatpartner", du.name, "kommeVon", "2").onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		naechste(NextGameActivity.class);
	}

	@Test
	public void oeffentlicherRaum() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer du = anderer("1.1.1992", "Weiblich");
		MessageActivity raum = starte(MessageActivity.class, "chatpartner", "Gruppenchat3");
		senden(raum, "Hallo Raum");
		warte(() -> raum.getListAdapter().getCount() == 1);
		assertTrue(nachricht(raum, 0).isMine());
		JSONObject push = pushes(du.gcmid).getJSONObject(0);
		assertEquals("Hallo Raum", push.getString("message"));
		// A room message reaches the partner with the room as von and the sender in gruppevon.
		assertEquals("Gruppenchat3", push.getString("von"));
		assertEquals(ich.name, push.getString("gruppevon"));

		du.post("smartphone/sendMessage.php", "chatpartner", "Gruppenchat3", "message", "Hallo du");
		pushesZustellen();
		warte(() -> raum.getListAdapter().getCount() == 2);
		assertEquals(du.name, nachricht(raum, 1).getGruppenChatVon());
		assertEquals("Hallo du", zeile(raum, 1).getText().toString());
		// Writing in the room does not make it a friend entry.
		assertFalse(new Sqlite(app).isFreund(ich.name, "Gruppenchat3"));

		// Tapping another user's row in the room opens that user's profile, with the room as help.
		zeile(raum, 1).performClick();
		Intent profil = naechste(UserdataActivity.class);
		assertEquals(du.name, profil.getStringExtra("chatpartner"));
		assertEquals("Gruppenchat3", profil.getStringExtra("help"));

		starte(MessageActivity.class, "chatpartner", "Gruppenchat3").findViewById(R.id.buttonHeader).performClick();
		OnlineActivity online = weiter(OnlineActivity.class);
		// Two users are online; the first row must be the partner, and tapping it opens the
		// profile with kommeVon "3".
		warte(() -> online.getListAdapter().getCount() == 2);
		ListView liste = online.getListView();
		View zeile = online.getListAdapter().getView(0, null, liste);
		assertEquals(du.name, ((TextView) zeile.findViewById(R.id.onlineName)).getText().toString());
		zeile.performClick();
		profil = naechste(UserdataActivity.class);
		assertEquals(du.name, profil.getStringExtra("chatpartner"));
		assertEquals("3", profil.getStringExtra("kommeVon"));
	}

	static String gruppenname() {
		// A "#" and ten random lowercase letters, so each run gets new groups.
		StringBuilder name = new StringBuilder("#");
		for (int i = 0; i < 10; i++) {
			name.append((char) ('a' + ZUFALL.nextInt(26)));
		}
		return name.toString();
	}

	static View mitglied(GruppenAdminActivity admin, int i) {
		return admin.getListAdapter().getView(i, null, admin.getListView());
	}

	/** Types a name into the add dialog of the admin screen and confirms it. */
	static void hinzufuegen(GruppenAdminActivity admin, String name) {
		admin.addButton(null);
		// addButton opens a dialog whose view is the name field.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the looper lets the add request start before the caller waits for its answer.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eigeneGruppe() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer du = anderer("1.1.1992", "Weiblich");
		Nutzer fremd = anderer("1.1.1993", "Weiblich");
		String gruppe = gruppenname();
		// The server answers with the group's name as chatpartner.
		assertEquals(gruppe, ich.post("smartphone/addGruppe.php", "username", gruppe).getString("chatpartner"));
		// du writes to this user first; fremd never does, and the two adds below have different
		// results.
		du.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "Hallo");
		pushesZustellen();

		starte(MessageActivity.class, "chatpartner", gruppe).findViewById(R.id.buttonHeader).performClick();
		GruppenAdminActivity admin = weiter(GruppenAdminActivity.class);
		// Waits for both the member list and the admin check to arrive.
		warte(() -> admin.getListAdapter() != null && admin.isGruppenAdmin);
		assertEquals(1, admin.getListAdapter().getCount());

		hinzufuegen(admin, fremd.name);
		// Adding fremd gives a dialog whose message contains the gruppenadmin4P2 text, and fremd
		// is not added.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(
				app.getString(R.string.gruppenadmin4P2)));
		hinzufuegen(admin, du.name);
		warte(() -> admin.getListAdapter().getCount() == 2);
		assertEquals(2, ich.post("smartphone/getGruppenMitglieder.php", "chatpartner", gruppe).length());

		// Messages to and from the group.
		MessageActivity chat = starte(MessageActivity.class, "chatpartner", gruppe);
		senden(chat, "Hallo Gruppe");
		warte(() -> chat.getListAdapter().getCount() == 1);
		JSONArray pushes = pushes(du.gcmid);
		// A group push may carry more than the text, so only its end is compared.
		assertTrue(pushes.getJSONObject(pushes.length() - 1).getString("message").endsWith("Hallo Gruppe"));
		du.post("smartphone/sendMessage.php", "chatpartner", gruppe, "message", "Hallo ihr");
		pushesZustellen();
		warte(() -> chat.getListAdapter().getCount() == 2);
		assertTrue(nachricht(chat, 1).getMessage().toString().endsWith("Hallo ihr"));
		assertEquals(2, new Sqlite(app).getNachrichten(ich.name, gruppe).size());

		// Removing a member.
		mitglied(admin, 1).performLongClick();
		warte(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& (app.getString(R.string.gruppenadmin7)).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		warte(() -> (du.name + " " + app.getString(R.string.gruppenadmin8)).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, ich.post("smartphone/getGruppenMitglieder.php", "chatpartner", gruppe).length());
	}

	@Test
	public void bildZeile() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer du = anderer("1.1.1992", "Weiblich");
		String url = "http://localhost/smartphone/Profilbild/" + du.name + ".jpg";
		MessageActivity chat = starte(MessageActivity.class, "chatpartner", du.name);
		// A push with an image extra, built by hand and handed straight to GCMIntentService.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("message", "Bild");
		push.putExtra("meinTitle", du.name);
		push.putExtra("von", du.name);
		push.putExtra("an", ich.name);
		push.putExtra("image", url);
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		warte(() -> chat.getListAdapter().getCount() == 1);
		// A picture row shows R.drawable.anhang, and the URL is stored with the message.
		assertEquals(R.drawable.anhang, bildVon(zeile(chat, 0)));
		assertEquals(url, new Sqlite(app).getNachrichten(ich.name, du.name).get(0).getImage());

		zeile(chat, 0).performClick();
		Intent bild = naechste(ShowBildActivity.class);
		assertEquals(url, bild.getStringExtra("openimage"));
		ShowBildActivity zeigen = Robolectric.buildActivity(ShowBildActivity.class, bild).setup().get();
		WebView web = (WebView) zeigen.findViewById(R.id.webView1);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The web view is visible while the finger is down and gone once it lifts.
		zeigen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.VISIBLE, web.getVisibility());
		zeigen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(View.GONE, web.getVisibility());

		// Back starts MessageActivity again, and its row still has the picture URL from the stored
		// messages.
		zeigen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MessageActivity zurueck = weiter(MessageActivity.class);
		assertEquals(url, nachricht(zurueck, 0).getImage());
	}
	@Test
	public void spaetesProfilbildInWiederverwendeterZeile() throws Exception {
		Nutzer du = anderer("1.1.1992", "Weiblich");
		// The file from ChatlisteTest.bild is uploaded as du's profile picture, so du's row must
		// load it from the server.
		File jpeg = ChatlisteTest.bild(new File(app.getCacheDir(), "du.jpg"), 40, 40);
		du.post("smartphone/uploadProfilbild2.php", "image", Base64.getEncoder().encodeToString(Files.readAllBytes(jpeg.toPath())));
		Message vonDu = new Message("Hallo", false, null, null, false, du.name);
		Message vonIhm = new Message("Hi", false, null, null, false, "er");
		Bitmap seins = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		// The second message has its bitmap already, so its row needs no download.
		vonIhm.setBitmap(seins);
		AwesomeAdapter adapter = new AwesomeAdapter(app, new ArrayList<>(Arrays.asList(vonDu, vonIhm)), null);
		ListView liste = new ListView(app);
		View zeile = adapter.getView(0, null, liste);
		// The same row is reused for the second message before du's picture has arrived.
		adapter.getView(1, zeile, liste); // scrolled on before du's picture arrived
		warte(() -> vonDu.getBitmap() != null);
		// When du's picture arrives late it must not land in the reused row, which has to keep
		// showing the second message's bitmap.
		assertSame(seins, ((BitmapDrawable) ((ImageView) zeile.findViewById(R.id.ImageView01)).getDrawable()).getBitmap());
	}

	@Test
	public void sendefehlerUndOhneNutzer() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer du = anderer("1.1.1992", "Weiblich");
		// du bans this user, so sending is refused: the row shows the nachrichtFehler text
		// followed by the message in triple quotes.
		du.post("smartphone/addban.php", "chatpartner", ich.name);
		MessageActivity chat = starte(MessageActivity.class, "chatpartner", du.name);
		senden(chat, "Hallo");
		warte(() -> chat.getListAdapter().getCount() == 1);
		assertEquals(app.getString(R.string.nachrichtFehler) + " '''Hallo'''", nachricht(chat, 0).getMessage());
		// A path on the server that answers nothing useful gives an error row instead.
		Conf.servername = "localhost/weg";
		senden(chat, "Hallo?");
		warte(() -> chat.getListAdapter().getCount() == 2);
		assertTrue(nachricht(chat, 1).getError());
		// Neither refused message is stored, nor does any push reach du.
		assertEquals(0, new Sqlite(app).getNachrichten(ich.name, du.name).size());
		assertEquals(0, pushes(du.gcmid).length());

		// Without a username in prefs the chat screen sends the user to MainActivityNew with
		// activityfinish "true".
		prefs().edit().remove("username").commit();
		starte(MessageActivity.class, "chatpartner", du.name);
		assertEquals("true", naechste(MainActivityNew.class).getStringExtra("activityfinish"));
	}

	@Test
	public void gruppenRechteUndGrenzen() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer du = anderer("1.1.1992", "Weiblich");
		du.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "Hallo");
		pushesZustellen();
		String fremde = gruppenname(), eigene = gruppenname();
		// du makes a group, adds this user and then bans them, so here the user is a member but
		// not the admin.
		du.post("smartphone/addGruppe.php", "username", fremde);
		du.post("smartphone/addUserToGruppe.php", "username", ich.name, "gruppenname", fremde);
		du.post("smartphone/addban.php", "chatpartner", ich.name);
		ich.post("smartphone/addGruppe.php", "username", eigene);

		GruppenAdminActivity nichtAdmin = starte(GruppenAdminActivity.class, "gruppenname", fremde);
		int[] runden = { 0 }; // the admin check too has answered by then
		// Waits more than 100 rounds of at least 10 ms each after the list arrived, so the admin
		// check has answered too.
		warte(() -> nichtAdmin.getListAdapter() != null && ++runden[0] > 100);
		nichtAdmin.addButton(null);
		// Someone who is not the admin gets the gruppenadmin1 toast on adding and the
		// gruppenadmin9 toast on removing.
		assertEquals(app.getString(R.string.gruppenadmin1), ShadowToast.getTextOfLatestToast());
		mitglied(nichtAdmin, 1).performLongClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.gruppenadmin9), ShadowToast.getTextOfLatestToast());

		GruppenAdminActivity admin = starte(GruppenAdminActivity.class, "gruppenname", eigene);
		warte(() -> admin.getListAdapter() != null && admin.isGruppenAdmin);
		hinzufuegen(admin, du.name);
		// Adding a user who banned this one ends in a toast with that user's name.
		warte(() -> (du.name + " möchte nicht mit dir schreiben").equals(ShadowToast.getTextOfLatestToast()));
		// 49 more registered users join the own group, which then has 50 members with its admin.
		for (int i = 1; i < 50; i++) {
			String name = neuerName();
			post(null, "smartphone/registerNew.php", "username", name, "password", PASSWORT, "password2", PASSWORT,
					"gcmid", "g" + name, "deviceid", "d" + name);
			ich.post("smartphone/addUserToGruppe.php", "username", name, "gruppenname", eigene);
		}
		// After on2 the list must show all 50 members.
		admin.on2();
		warte(() -> admin.getListAdapter().getCount() == 50);
		admin.addButton(null);
		// At 50 members adding is refused with the gruppenadmin6 toast.
		assertEquals(app.getString(R.string.gruppenadmin6), ShadowToast.getTextOfLatestToast());
	}
}
