/*
 * Robolectric tests that log a user in through the AppTest helpers, open ChatauswahlActivity, and
 * drive its rows, dialogs and buttons, checking the intents it starts, the toasts, the preferences
 * and what the server then holds. The static helpers act on whichever AlertDialog was shown last
 * and idle the main looper after each click, so work posted by a click has run before the next
 * step or assertion. Rows are read through the list adapter, where "add" comes last in every list
 * checked here. Calling pause().resume() on the controller runs the resume-time check again.
 */
package zenrero.chat;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The chat list and all it offers: rows, the check on resume, the menus, row actions, rating, Back. */
public class ChatlisteTest extends AppTest {

	/** The app from its start to the chat list; the controller drives later resumes. */
	ActivityController<ChatauswahlActivity> liste() {
		starte(MainActivityNew.class);
		// The intent that the start screen launched is reused, so the list gets the same extras it
		// would on a device; setup() takes it through create, start and resume.
		return Robolectric.buildActivity(ChatauswahlActivity.class, naechste(ChatauswahlActivity.class)).setup();
	}

	static AlertDialog dialog() {
		// Every helper below goes through this, so a click must come after the dialog it targets
		// has appeared, or it lands on the previous one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks the items of the menus shown one after another. */
	static void waehle(int... items) {
		for (int item : items) {
			// Idling after each click lets the next menu open before the next item is clicked:
			// neu(l, 3, 4) clicks item 3 of the new-chat menu, then item 4 of the room menu it
			// opens.
			shadowOf(dialog()).clickOnItem(item);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The new-chat menu (addButton), then items as above. */
	static void neu(ChatauswahlActivity l, int... items) {
		l.addButton(null);
		waehle(items);
	}

	/** The main menu (backButton), then items as above. */
	static void menue(ChatauswahlActivity l, int... items) {
		l.backButton(null);
		waehle(items);
	}

	static void knopf(int welcher) {
		// Idles after the click so the dialog's follow-up has run before the caller asserts.
		dialog().getButton(welcher).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void eingabe(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		knopf(BUTTON_POSITIVE);
	}

	static void toast(String text) {
		// Goes through warte, as other results in these tests do, because a toast can follow a
		// server reply rather than the click itself.
		warte(() -> ShadowToast.showedToast(text));
	}

	Sqlite db() {
		// Opens a new Sqlite on the app for each call, so a test sees what the activity has
		// written to the same database.
		return new Sqlite(app);
	}

	String text(int id) {
		return app.getString(id);
	}

	static List<String> partner(ChatauswahlActivity l) {
		List<String> p = new ArrayList<>();
		// Partners come back in adapter order, the order shown, with "add" as the last row in
		// these tests.
		for (int i = 0; i < l.getListAdapter().getCount(); i++) {
			p.add(((Chat) l.getListAdapter().getItem(i)).getChatpartner());
		}
		return p;
	}

	/** The row of that partner, as the list's adapter makes it. */
	static View zeile(ChatauswahlActivity l, String partner) {
		// The partner must be in the list. getView with a null convertView builds a new row from
		// the adapter's current data, not the one on screen.
		return l.getListAdapter().getView(partner(l).indexOf(partner), null, l.getListView());
	}

	/** A tap or a long press on the row of that partner. */
	static void tippe(ChatauswahlActivity l, String partner, boolean lang) {
		if (lang) {
			zeile(l, partner).performLongClick();
		} else {
			zeile(l, partner).performClick();
		}
		// Lets the menu or activity start that the click triggers take place before the caller
		// looks for it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void neuesteZuerstUngelesenMarkiertPushZeileUndNeu() throws Exception {
		// Checks that the newest chat comes first, unread rows are bold, a push updates the open
		// list, reading clears the bold, and taps on the rows.
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer a = anderer("1.1.1991", "Weiblich");
		Nutzer b = anderer("1.1.1992", "Weiblich");
		a.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "Hallo von a");
		pushesZustellen();
		ActivityController<ChatauswahlActivity> c = liste();
		ChatauswahlActivity l = c.get();
		// a's message arrived before the list opened, so a is the one chat row, ahead of "add".
		assertEquals(List.of(a.name, "add"), partner(l));

		b.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "Hallo von b");
		pushesZustellen();
		// b's message arrives by push while the list is open; the test waits until b has moved
		// above a.
		warte(() -> partner(l).equals(List.of(b.name, a.name, "add")));
		TextView name = (TextView) zeile(l, b.name).findViewById(R.id.chatName);
		assertEquals(Typeface.BOLD, name.getTypeface().getStyle());
		assertEquals("Hallo von b", ((TextView) zeile(l, b.name).findViewById(R.id.chatLetzte)).getText().toString());
		db().markAsGelesen(ich.name, a.name); // as the chat screen does
		// The pause and resume make the list reload, so a's row now comes from the row marked as
		// read.
		c.pause().resume();
		name = (TextView) zeile(l, a.name).findViewById(R.id.chatName);
		assertTrue(name.getTypeface() == null || name.getTypeface().getStyle() == Typeface.NORMAL);

		tippe(l, "add", false);
		// Tapping "add" opens the new-chat menu rather than a chat.
		assertEquals(text(R.string.chatauswahlL1), shadowOf(dialog()).getItems()[0]);
		tippe(l, b.name, false);
		assertEquals(b.name, naechste(MessageActivity.class).getStringExtra("chatpartner"));
	}

	@Test
	public void zaehlerUndShopBeimFortsetzen() throws Exception {
		// Set only around angemeldet and cleared in finally, so later tests never see it, even if
		// the login throws.
		System.setProperty("chatserver.startcp", "200");
		Nutzer ich;
		try {
			ich = angemeldet("1.1.1990", "Männlich");
		} finally {
			System.clearProperty("chatserver.startcp");
		}
		Nutzer a = anderer("1.1.1991", "Weiblich");
		// One request and one "next" from a, which the two counter buttons must each show as "1".
		a.post("smartphone/addChatanfrage.php", "chatpartner", ich.name);
		a.post("smartphone/addnext.php", "chatpartner", ich.name);
		ich.post("smartphone/addShopBuys.php", "itemid", "1");
		ich.post("smartphone/addShopBuys.php", "itemid", "2");
		ActivityController<ChatauswahlActivity> c = liste();
		Button anfragen = (Button) c.get().findViewById(R.id.buttonChatanfrage);
		warte(() -> "1".equals(anfragen.getText().toString()));
		assertEquals("1", ((Button) c.get().findViewById(R.id.ButtonMatch)).getText().toString());
		// Shop items 1 and 2 set smileypaket and noads; ispro stays unset until item 3 is bought.
		assertEquals("true", prefs().getString("smileypaket", null));
		assertEquals("true", prefs().getString("noads", null));
		assertEquals(null, prefs().getString("ispro", null));

		ich.post("smartphone/addShopBuys.php", "itemid", "3");
		// Item 3 is bought while the list is open; on resume the list hands over to the start
		// screen with activityfinish and stores ispro.
		c.pause().resume();
		assertEquals("true", naechste(MainActivityNew.class).getStringExtra("activityfinish"));
		assertEquals("true", prefs().getString("ispro", null));
	}

	@Test
	public void sitzungWegZurueckZumStart() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		ActivityController<ChatauswahlActivity> c = liste();
		// Another account logs in on this device: the registration id is no longer this user's.
		post(null, "smartphone/loginNew.php", "username", anderer("1.1.1991", "Weiblich").name,
				"password", PASSWORT, "gcmid", ich.gcmid);
		// The resume check now finds the session gone and sends the user back to the start screen
		// with both toasts.
		c.pause().resume();
		assertEquals("true", naechste(MainActivityNew.class).getStringExtra("activityfinish"));
		assertTrue(ShadowToast.showedToast(text(R.string.chatauswahl1)));
		assertTrue(ShadowToast.showedToast("gcmerror"));

		// Cleared so that the toasts of the second case are judged alone.
		ShadowToast.reset();
		ich.post("smartphone/logoutNew.php");
		// Built without an intent after logout: only gcmerror is shown, not chatauswahl1, and the
		// list finishes itself.
		ChatauswahlActivity l = Robolectric.buildActivity(ChatauswahlActivity.class).setup().get();
		naechste(MainActivityNew.class);
		assertTrue(ShadowToast.showedToast("gcmerror"));
		assertFalse(ShadowToast.showedToast(text(R.string.chatauswahl1)));
		assertTrue(l.isFinishing());
	}

	@Test
	public void nutzerPerNameUndSuche() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer a = anderer("1.1.1991", "Weiblich");
		Nutzer b = anderer("1.1.1992", "Weiblich");
		b.post("smartphone/addban.php", "chatpartner", ich.name);
		ChatauswahlActivity l = liste().get();
		// Item 0 asks for a name: a user who has banned me gives AF1, an unknown name AF2, an
		// existing one opens that profile.
		neu(l, 0);
		eingabe(b.name);
		toast(b.name + " " + text(R.string.chatauswahlAF1));
		String niemand = neuerName();
		neu(l, 0);
		eingabe(niemand);
		toast(niemand + " " + text(R.string.chatauswahlAF2));
		neu(l, 0);
		eingabe(a.name);
		assertEquals(a.name, naechste(UserdataActivity.class).getStringExtra("chatpartner"));
		// Item 5 opens the search screen instead.
		neu(l, 5);
		naechste(SearchActivity.class);
	}

	@Test
	public void zufallspartner() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer p = anderer("1.1.1991", "Weiblich");
		ChatauswahlActivity l = liste().get();
		// Makes p the most recently active user, whom item 1 offers as random partner.
		p.post("smartphone/ichbinda.php"); // the most recently active
		neu(l, 1);
		knopf(BUTTON_POSITIVE);
		assertEquals(p.name, naechste(MessageActivity.class).getStringExtra("chatpartner"));
		assertTrue(db().isFreund(ich.name, p.name));
		// Status 1 from p's message, the value the ordinary case in the row-actions test also
		// gets.
		assertEquals(1, p.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "Hi").getInt("status"));
	}

	static String buchstaben(int n) {
		// Three names are joined and stripped of all but lowercase letters before the first n are
		// taken; with fewer than n letters left, substring throws.
		return (neuerName() + neuerName() + neuerName()).replaceAll("[^a-z]", "").substring(0, n);
	}

	static String wuensche(Nutzer n, String geschlecht, String min, String max) throws Exception {
		// Posts the partner wishes: gender, minimum and maximum age.
		return n.post("smartphone/addprofilNewPart2.php", "aus", "3", "cpgeschlecht", geschlecht, "minAlter", min,
				"maxAlter", max, "ubermich", "Hallo").toString();
	}

	@Test
	public void partnerNachWunschOhneEigenePartner() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		// Wants women from 16 to 99.
		wuensche(ich, "w", "16", "99");
		Nutzer w1 = anderer("1.1.1991", "Weiblich");
		Nutzer w2 = anderer("1.1.1992", "Weiblich");
		w1.post("smartphone/ichbinda.php");
		anderer("1.1.1993", "Männlich");
		// w1 is more active, but the local chat row makes her an existing partner; the man is
		// outside the wish, so item 2 picks w2.
		db().add(ich.name, w1.name, "Hallo", 1, null);
		ChatauswahlActivity l = liste().get();
		neu(l, 2);
		assertEquals(w2.name, naechste(MessageActivity.class).getStringExtra("chatpartner"));
		assertTrue(db().isFreund(ich.name, w2.name));

		// No woman here is 98 or older, so the search finds no one and shows PCP3.
		wuensche(ich, "w", "98", "99");
		neu(l, 2);
		toast(text(R.string.chatauswahlPCP3));
	}

	@Test
	public void raeumeMitZahlenNachAlterUndGeschlecht() throws Exception {
		// Born on 1 January twenty years ago, so the user is 20 now, which falls in the 18-25
		// range.
		Nutzer ich = angemeldet("1.1." + (LocalDate.now().getYear() - 20), "Männlich");
		wuensche(ich, "m", "18", "30");
		// Loads the profile from the server into the preferences; the wait makes sure the wish is
		// stored before the list opens.
		Userdata.getDataFromServer(Robolectric.buildActivity(Activity.class).get(), app);
		warte(() -> "m".equals(prefs().getString("cpgeschlecht", null)));
		Nutzer a = anderer("1.1.1991", "Weiblich");
		// Messages in the two rooms make their counts greater than zero.
		a.post("smartphone/sendMessage.php", "chatpartner", "Gruppenchat", "message", "Hallo Raum");
		a.post("smartphone/sendMessage.php", "chatpartner", "Gruppenchat6", "message", "Hallo Raum");
		ChatauswahlActivity l = liste().get();
		// The reply n holds the counts under keys anzahlG plus the room number.
		JSONObject n = ich.post("smartphone/checkGcmId.php");
		// Waits until the list has a count for room 1, so the menu labels carry counts.
		warte(() -> !l.anzahlG1.equals("0"));
		neu(l, 3);
		String[] raeume = { "Hauptchat 1", "Herzklopfen 2", "Chiller Lounge 3", "18-25 6", "Gay 8", "International 11" };
		for (int i = 0; i < raeume.length; i++) {
			// The lookahead splits at the space before the number: "18-25 6" gives "18-25" and
			// "6", so the label must read "18-25 (" plus anzahlG6 plus ")".
			String[] r = raeume[i].split(" (?=\\d)");
			assertEquals(r[0] + " (" + n.get("anzahlG" + r[1]) + ")", shadowOf(dialog()).getItems()[i].toString());
		}
		assertFalse(n.get("anzahlG6").equals("0"));
		// Index 3 is the fourth label, 18-25, which opens Gruppenchat6.
		waehle(3);
		assertEquals("Gruppenchat6", naechste(MessageActivity.class).getStringExtra("chatpartner"));
		// Index 4 of the room menu, Gay, opens Gruppenchat8.
		neu(l, 3, 4);
		assertEquals("Gruppenchat8", naechste(MessageActivity.class).getStringExtra("chatpartner"));
	}

	/** A device set to English: profil2_int's wishes, the English partner search, one room. */
	@Test
	@Config(qualifiers = "en")
	public void internationaleFassung() throws Exception {
		angemeldet("1.1.1990", "Männlich");
		EditProfilActivity edit = starte(EditProfilActivity.class, "newaccount", "false");
		((RadioGroup) edit.findViewById(R.id.radioGroup1)).check(R.id.radio1);
		((EditText) edit.findViewById(R.id.minAlter)).setText("20");
		((EditText) edit.findViewById(R.id.maxAlter)).setText("40");
		edit.login(null);
		ChatauswahlActivity l = Robolectric.buildActivity(ChatauswahlActivity.class, naechste(ChatauswahlActivity.class)).setup().get();
		// The English profile screen stores 99 for aus.
		assertEquals("99", prefs().getString("aus", null));
		Nutzer w = anderer("1.1." + (LocalDate.now().getYear() - 30), "Weiblich");
		w.post("smartphone/ichbinda.php");
		anderer("1.1." + (LocalDate.now().getYear() - 30), "Männlich").post("smartphone/ichbinda.php");
		// Both users are 30 and active; item 2 picks only the woman.
		neu(l, 2);
		assertEquals(w.name, naechste(MessageActivity.class).getStringExtra("chatpartner"));
		// Here item 3 starts the chat in Gruppenchat11 at once, with no room menu in between.
		neu(l, 3);
		assertEquals("Gruppenchat11", naechste(MessageActivity.class).getStringExtra("chatpartner"));
	}

	@Test
	public void eigeneGruppeMitNamensregel() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		String name = buchstaben(10);
		ChatauswahlActivity l = liste().get();
		neu(l, 4);
		// "abc" is refused with CGC3.
		eingabe("abc");
		toast(text(R.string.chatauswahlCGC3));
		// Reset so that a CGC3 still counted from "abc" cannot pass the next check.
		ShadowToast.reset();
		neu(l, 4);
		// "ab1d" gets CGC6 alone, not CGC3.
		eingabe("ab1d");
		toast(text(R.string.chatauswahlCGC6));
		assertFalse(ShadowToast.showedToast(text(R.string.chatauswahlCGC3)));
		neu(l, 4);
		// Ten letters are accepted: the group is named with a leading "#", becomes a local
		// partner, and the user is its admin.
		eingabe(name);
		assertEquals("#" + name, naechste(MessageActivity.class).getStringExtra("chatpartner"));
		assertTrue(db().isFreund(ich.name, "#" + name));
		assertEquals("1", ich.post("smartphone/checkGruppenAdmin.php", "chatpartner", "#" + name).getString("check"));
		neu(l, 4);
		// The same name a second time gives CGC5, prefixed with the name.
		eingabe(name);
		toast(name + ": " + text(R.string.chatauswahlCGC5));
	}

	@Test
	public void hauptmenue() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		ChatauswahlActivity l = liste().get();
		// Item 0 opens a submenu: 0 is the own profile, 1 the profile editor, 4 the settings.
		menue(l, 0, 0);
		assertEquals(ich.name, naechste(UserdataActivity.class).getStringExtra("chatpartner"));
		menue(l, 0, 1);
		assertEquals("false", naechste(EditProfilActivity.class).getStringExtra("newaccount"));
		menue(l, 0, 4);
		naechste(EinstellungenActivity.class);
		// Items 2 and 3 of the main menu act directly, with no submenu.
		menue(l, 2);
		naechste(ChatroShopActivity.class);
		menue(l, 3);
		WebView about = (WebView) shadowOf(dialog()).getView();
		assertEquals("file:///android_asset/www/smartphone/kontackt.html", shadowOf(about).getLastLoadedUrl());
		// open throws if the asset is absent, so this checks that the page the WebView loads
		// exists.
		app.getAssets().open("www/smartphone/kontackt.html").close();
	}

	/** A JPEG of that size, as a gallery or camera would leave it. */
	static File bild(File datei, int breite, int hoehe) throws Exception {
		// The picture is a blank RGB image; only its size matters.
		ImageIO.write(new BufferedImage(breite, hoehe, BufferedImage.TYPE_INT_RGB), "jpg", datei);
		return datei;
	}

	/** The size of the picture that the server serves for the user, or null without one. */
	static String serviert(Nutzer n) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/smartphone/Profilbild/" + n.name + ".jpg").openConnection();
		// Any answer other than 200 counts as no picture.
		BufferedImage b = c.getResponseCode() == 200 ? ImageIO.read(c.getInputStream()) : null;
		return b == null ? null : b.getWidth() + "x" + b.getHeight();
	}

	void hochladen(ChatauswahlActivity l, Intent daten, String groesse, boolean drehen) {
		// Answers the activity's last startActivityForResult with RESULT_OK and the given data.
		shadowOf(l).receiveResult(shadowOf(l).getNextStartedActivityForResult().intent, Activity.RESULT_OK, daten);
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		Bitmap gezeigt = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		// The preview dialog must show the picture at the expected size before it is sent.
		assertEquals(groesse, gezeigt.getWidth() + "x" + gezeigt.getHeight());
		if (drehen) {
			d.findViewById(R.id.laden3).performClick();
		}
		// Reset so that only the upload's own toast satisfies the wait below.
		ShadowToast.reset();
		d.findViewById(R.id.button1).performClick();
		toast(text(R.string.chatauswahlBildUpdload2));
	}

	@Test
	public void profilbildAusGalerieUndKameraGedrehtGesendetGeloescht() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		ChatauswahlActivity l = liste().get();
		menue(l, 0, 2);
		// Positive then neutral takes the gallery path.
		knopf(BUTTON_POSITIVE);
		knopf(BUTTON_NEUTRAL);
		File galerie = bild(new File(app.getCacheDir(), "galerie.jpg"), 400, 200);
		hochladen(l, new Intent().setData(Uri.fromFile(galerie)), "400x200", true);
		// The 400x200 picture was rotated once, so the server holds it as 200x400.
		assertEquals("200x400", serviert(ich));

		ResolveInfo kamera = new ResolveInfo();
		kamera.activityInfo = new ActivityInfo();
		kamera.activityInfo.packageName = kamera.activityInfo.name = "kamera";
		// Registers an app for ACTION_IMAGE_CAPTURE so the camera choice has a target to resolve.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), kamera);
		menue(l, 0, 2);
		knopf(BUTTON_POSITIVE);
		knopf(BUTTON_POSITIVE);
		// The camera result carries no data; the activity reads the file it chose, l.photoFile.
		bild(l.photoFile, 1200, 640);
		// 1200x640 is shown and served at half size, 600x320.
		hochladen(l, null, "600x320", false);
		assertEquals("600x320", serviert(ich));
		// After the upload the request parameters no longer hold an image entry.
		assertFalse(l.params.toString().contains("image"));

		menue(l, 0, 2);
		knopf(BUTTON_POSITIVE);
		// Negative deletes the picture; the server then answers without one.
		knopf(BUTTON_NEGATIVE);
		toast(text(R.string.chatauswahlListAPB5));
		assertEquals(null, serviert(ich));
	}

	@Test
	public void instagramVerbindenUndEntfernen() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		String konto = "foto" + ich.name;
		ChatauswahlActivity l = liste().get();
		menue(l, 0, 3);
		knopf(BUTTON_POSITIVE);
		WebView wv = weiter(ConnectInstagramActivity.class).findViewById(R.id.webView1);
		// The sign-in page is not rebuilt: its redirect goes to connectInstagram.php, whose answer
		// the WebView hands to its client.
		HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/smartphone/connectInstagram.php?code=" + konto).openConnection();
		// Redirects are not followed so the Location header can be read; the cookie lets the
		// server see the same session as the app.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("http://localhost"));
		// The client must take over the redirect, which ends in the confirmation dialog naming the
		// account.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, c.getHeaderField("Location")));
		ShadowLooper.idleMainLooper();
		assertEquals(text(R.string.insta1) + " " + konto + " " + text(R.string.insta2), shadowOf(dialog()).getMessage().toString());
		knopf(BUTTON_POSITIVE);
		// Confirming returns to the chat list, and the profile then names the account.
		naechste(ChatauswahlActivity.class);
		String profil = "smartphone/getProfil.php?user=" + ich.name;
		assertEquals(konto, ich.post(profil).getString("instagram"));

		menue(l, 0, 3);
		// Neutral removes the link; the profile then gives the string "null".
		knopf(BUTTON_NEUTRAL);
		toast(text(R.string.chatauswahlInsta5));
		assertEquals("null", ich.post(profil).getString("instagram"));
	}

	@Test
	public void bewertungHochZumStoreNiedrigZumFeedback() throws Exception {
		angemeldet("1.1.1990", "Männlich");
		// With askRateCount at 99, opening the list brings up the rating question.
		prefs().edit().putString("askRateCount", "99").commit();
		liste();
		knopf(BUTTON_POSITIVE);
		((RatingBar) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setRating(5);
		knopf(BUTTON_POSITIVE);
		// Five stars open the store page and set the count to 9999999.
		assertEquals("market://details?id=zenrero.chat", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals("9999999", prefs().getString("askRateCount", null));

		// At 149 the question appears again; two stars lead to the feedback screen instead.
		prefs().edit().putString("askRateCount", "149").commit();
		liste();
		knopf(BUTTON_POSITIVE);
		((RatingBar) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setRating(2);
		knopf(BUTTON_POSITIVE);
		FeedbackActivity f = weiter(FeedbackActivity.class);
		((EditText) f.findViewById(R.id.feedbackText)).setText("Mehr Räume bitte");
		// Sending shows feedback2 and closes the feedback screen.
		f.senden(null);
		toast(text(R.string.feedback2));
		assertTrue(f.isFinishing());
	}

	@Test
	public void zeilenAktionen() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer a = anderer("1.1.1991", "Weiblich");
		Nutzer b = anderer("1.1.1992", "Weiblich");
		String gruppe = "#" + buchstaben(8);
		// A group of the user's own with a as member; the local rows give the list one row for
		// each of the four partners.
		ich.post("smartphone/addGruppe.php", "username", gruppe);
		ich.post("smartphone/addUserToGruppe.php", "username", a.name, "gruppenname", gruppe);
		Sqlite db = db();
		db.add(ich.name, "Gruppenchat", "", 1, null);
		db.add(ich.name, gruppe, text(R.string.chatauswahlCGC4), 0, null);
		db.add(ich.name, a.name, "Hallo a", 1, null);
		db.add(ich.name, b.name, "Hallo b", 1, null);
		ChatauswahlActivity l = liste().get();

		tippe(l, "Gruppenchat", true);
		// Long press and positive on a room removes its row.
		knopf(BUTTON_POSITIVE);
		assertFalse(partner(l).contains("Gruppenchat"));

		tippe(l, gruppe, true);
		knopf(BUTTON_POSITIVE);
		// Leaving the own group shows broadcast5, drops the row and leaves a as its one member.
		toast(gruppe + " " + text(R.string.chatauswahlbroadcast5));
		assertFalse(partner(l).contains(gruppe));
		assertEquals("{\"0\":\"" + a.name + "\"}", a.post("smartphone/getGruppenMitglieder.php", "chatpartner", gruppe).toString());

		tippe(l, a.name, true);
		// Item 0 of the row menu opens the partner's profile.
		waehle(0);
		assertEquals(a.name, naechste(UserdataActivity.class).getStringExtra("chatpartner"));

		tippe(l, b.name, true);
		waehle(1);
		// Item 1 with positive removes b's row.
		knopf(BUTTON_POSITIVE);
		assertFalse(partner(l).contains(b.name));

		tippe(l, a.name, true);
		waehle(2);
		knopf(BUTTON_POSITIVE);
		// Item 2 with positive shows broadcast12 and removes a's row too, leaving only "add".
		toast(a.name + " " + text(R.string.chatauswahlbroadcast12));
		assertEquals(List.of("add"), partner(l));
		// Afterwards a's message gets status 2 and b's gets 1, so only item 2 changed how the
		// server treats a's messages.
		assertEquals(2, a.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "Hallo?").getInt("status"));
		assertEquals(1, b.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "Hallo!").getInt("status"));
	}

	@Test
	public void neustartUndZurueck() throws Exception {
		angemeldet("1.1.1990", "Männlich");
		ChatauswahlActivity l = liste().get();
		// Back is handled: the task moves to the background and the list stays open.
		assertTrue(l.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(l).isTaskMovedToBack());
		assertFalse(l.isFinishing());
		// newButton returns to the start screen with activityfinish and finishes the list.
		l.newButton(l.findViewById(android.R.id.content));
		assertEquals("true", naechste(MainActivityNew.class).getStringExtra("activityfinish"));
		assertTrue(l.isFinishing());
	}
}
