/*
 * Tests the profile screen of another user against the server. It covers the shown fields, picture
 * size and defaults, region texts, back navigation chosen by kommeVon, reporting, chat requests
 * with a bought higher limit, the paid first message, the Instagram link, and the admin menu.
 * profil opens the screen with extras and treats layoutButton1 becoming visible as the sign that
 * the profile has arrived. The static helpers oeffne, dialog and toast are also used by other test
 * classes. The startcp and admins properties set by tests are cleared after each test.
 */
package zenrero.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.CookieManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserdataTest extends AppTest {

	@After
	public void zuruecksetzen() {
		System.clearProperty("chatserver.startcp");
		System.clearProperty("chatserver.admins");
	}

	/**
	 * Starts an activity up to onResume, without the first layout pass of starte: loopj 1.4.4 holds
	 * its callback only weakly, so a GC while the main thread is busy drawing can drop an answer.
	 */
	static <T extends android.app.Activity> T oeffne(Class<T> klasse, Intent intent) {
		return Robolectric.buildActivity(klasse, intent).create().start().resume().get();
	}

	UserdataActivity profil(String partner, String... extras) {
		Intent i = new Intent(app, UserdataActivity.class).putExtra("chatpartner", partner);
		// Extras come as name/value pairs after the partner. An odd count throws.
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		UserdataActivity a = oeffne(UserdataActivity.class, i);
		warte(() -> a.layoutButton1.getVisibility() == View.VISIBLE);
		return a;
	}

	String text(UserdataActivity a, int id) {
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	String s(int id) {
		return app.getString(id);
	}

	/** Waits for a new AlertDialog with that message (the older ones are dismissed). */
	static AlertDialog dialog(String nachricht) {
		// Both a showing dialog and an exact message are required, so an older or already
		// dismissed dialog does not match.
		warte(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& nachricht.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissing the returned dialog keeps a later wait for the same message from matching it
		// again.
		d.dismiss();
		return d;
	}

	static void toast(String text) {
		warte(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	void zurueck(String kommeVon, String help, Class<?> ziel, String chatpartner) {
		// The target depends only on kommeVon and help, so the partner name can be fixed.
		Intent i = new Intent(app, UserdataActivity.class).putExtra("chatpartner", "x").putExtra("kommeVon", kommeVon)
				.putExtra("help", help);
		// The back key is sent to an activity that was only created, so no server answer is
		// needed.
		Robolectric.buildActivity(UserdataActivity.class, i).create().get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(chatpartner, naechste((Class) ziel).getStringExtra("chatpartner"));
	}

	@Test
	public void profilMitBildUndZurueck() throws Exception {
		System.setProperty("chatserver.startcp", "100");
		angemeldet("1.1.1990", "Männlich");
		Nutzer w = anderer("1.1.1980", "Weiblich");
		// Item 3 is expected to make the user show as pro, through imagePro below.
		w.post("smartphone/addShopBuys.php", "itemid", "3");
		// A 200 by 100 JPEG. Measured at an exact width of 400 with free height, it must come out
		// 200 high, keeping the 2:1 ratio.
		BufferedImage bild = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(bild, "jpg", jpeg);
		w.post("smartphone/uploadProfilbild2.php", "image", Base64.getMimeEncoder().encodeToString(jpeg.toByteArray()));

		UserdataActivity a = profil(w.name, "kommeVon", "1");
		assertEquals(w.name, text(a, R.id.TextView01));
		assertEquals("" + (java.time.Period.between(java.time.LocalDate.of(1980, 1, 1), java.time.LocalDate.now()).getYears()),
				text(a, R.id.textView1));
		assertEquals(R.drawable.female, shadowOf(((android.widget.ImageView) a.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId());
		assertEquals("3XXXX", text(a, R.id.TextView02));
		assertEquals("Hallo", text(a, R.id.TextView04));
		assertEquals(View.VISIBLE, a.imageOnline.getVisibility());
		assertEquals(View.VISIBLE, a.imagePro.getVisibility());
		assertEquals(View.GONE, a.instagram_button.getVisibility());
		ProportionalImageView pb = (ProportionalImageView) a.findViewById(R.id.imageView1);
		warte(() -> pb.getDrawable() instanceof BitmapDrawable);
		pb.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(200, pb.getMeasuredHeight());

		// the region of each aus range, and "no data" without a gender
		String[][] orte = { { "10", s(R.string.profil18) }, { "11", s(R.string.profil19) }, { "99", s(R.string.profil20) } };
		for (String[] ort : orte) {
			w.post("smartphone/addprofilNewPart2.php", "aus", ort[0], "cpgeschlecht", "b", "minAlter", "16", "maxAlter", "99", "ubermich", "x");
			a.on2();
			warte(() -> a.layoutButton1.getVisibility() == View.VISIBLE);
			assertEquals(ort[1], text(a, R.id.TextView02));
		}
		Nutzer ohne = new Nutzer();
		ohne.name = neuerName();
		// This account is only registered, with no profile part, so region and age both read
		// profil21 and the picture is R.drawable.no.
		post(null, "smartphone/registerNew.php", "username", ohne.name, "password", PASSWORT, "password2", PASSWORT, "gcmid", "g" + ohne.name);
		UserdataActivity b = profil(ohne.name, "kommeVon", "1");
		assertEquals(s(R.string.profil21), text(b, R.id.TextView02));
		assertEquals(s(R.string.profil21), text(b, R.id.textView1));
		ProportionalImageView keinBild = (ProportionalImageView) b.findViewById(R.id.imageView1);
		warte(() -> keinBild.getDrawable() != null);
		assertEquals(R.drawable.no, shadowOf(keinBild.getDrawable()).getCreatedFromResId());

		// kommeVon "1" leads to the chat list and "2" to NextGameActivity. "3" leads to the room
		// list with help as its chatpartner. Any other value is taken as a partner name and opens
		// that chat.
		zurueck("1", null, ChatauswahlActivity.class, null);
		zurueck("2", null, NextGameActivity.class, null);
		zurueck("3", "Gruppenchat2", OnlineActivity.class, "Gruppenchat2");
		zurueck(w.name, null, MessageActivity.class, w.name);
	}

	@Test
	public void meldenUndZurueckZurRaumliste() throws Exception {
		angemeldet("1.1.1990", "Männlich");
		Nutzer w = anderer("1.1.1995", "Weiblich");
		UserdataActivity a = profil(w.name, "kommeVon", "3", "help", "Gruppenchat2");
		// The report dialog sends the radio1 choice. After the profil7 toast the profile is
		// started again for the same user, and back from there still reaches room Gruppenchat2.
		a.vote(null);
		Dialog d = ShadowDialog.getLatestDialog();
		((RadioGroup) d.findViewById(R.id.radioGroup1)).check(R.id.radio1);
		d.findViewById(R.id.button1).performClick();
		toast(s(R.string.profil7));
		UserdataActivity neu = oeffne(UserdataActivity.class, naechste(UserdataActivity.class));
		assertEquals(w.name, neu.getIntent().getStringExtra("chatpartner"));
		neu.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Gruppenchat2", naechste(OnlineActivity.class).getStringExtra("chatpartner"));
	}

	@Test
	public void chatanfrageUndKaufDerGrenze() throws Exception {
		System.setProperty("chatserver.startcp", "5");
		Nutzer n = angemeldet("1.1.1990", "Männlich");
		Nutzer w = anderer("1.1.1995", "Weiblich");
		// The first request gives profil15. Asking the same user again gives profil9, and a user
		// who has blocked the sender gives profil8.
		profil(w.name).chatanfrage(null);
		dialog(s(R.string.profil15));
		assertEquals(n.name, w.post("smartphone/getChatanfragen.php").getString("username"));
		profil(w.name).chatanfrage(null);
		dialog(s(R.string.profil9));
		Nutzer sperrt = anderer("1.1.1995", "Weiblich");
		sperrt.post("smartphone/addban.php", "chatpartner", n.name);
		profil(sperrt.name).chatanfrage(null);
		dialog(s(R.string.profil8));
		// Four more successful requests, each answering fail "0", use up the allowance.
		for (int i = 0; i < 4; i++) {
			assertEquals("0", n.post("smartphone/addChatanfrage.php", "chatpartner", anderer("1.1.1995", "Weiblich").name).getString("fail"));
		}
		Nutzer x = anderer("1.1.1995", "Weiblich");
		UserdataActivity a = profil(x.name);
		a.chatanfrage(null);
		// Confirming profil10 buys a higher limit with the 5 CP (profil11), after which the
		// request to x goes through.
		dialog(s(R.string.profil10)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast(s(R.string.profil11));
		a.chatanfrage(null);
		dialog(s(R.string.profil15));
		assertEquals(n.name, x.post("smartphone/getChatanfragen.php").getString("username"));

		UserdataActivity b = profil(anderer("1.1.1995", "Weiblich").name);
		b.chatanfrage(null);
		dialog(s(R.string.profil10)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With no CP left, the second purchase leads through profil12 to the offers screen.
		dialog(s(R.string.profil12)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		naechste(SponsorPayActivity.class);
		b.chatanfrage(null);
		AlertDialog limit = dialog(s(R.string.profil10));
		// Replaces the session cookie before confirming, so this purchase fails with profil14.
		CookieManager.getInstance().setCookie("http://localhost", "PHPSESSID=abgelaufen");
		limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast(s(R.string.profil14));
	}

	@Test
	public void anschreibenFreiOderFuer10CP() throws Exception {
		System.setProperty("chatserver.startcp", "10");
		Nutzer n = angemeldet("1.1.1990", "Männlich");
		Nutzer w = anderer("1.1.1995", "Weiblich");
		// Coming from the chat list with 10 CP, the first message to a woman costs 10 CP after the
		// profil16 question. Afterwards a chat request to her answers fail "2".
		profil(w.name, "kommeVon", "1").anschreiben(null);
		dialog(s(R.string.profil16)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast(s(R.string.profil11));
		assertEquals(w.name, naechste(MessageActivity.class).getStringExtra("chatpartner"));
		assertEquals("0", n.post("smartphone/getShop.php").getString("cp"));
		assertEquals("2", n.post("smartphone/addChatanfrage.php", "chatpartner", w.name).getString("fail"));

		// free: a chat with her exists now, a male profile, or pro
		profil(w.name).anschreiben(null);
		naechste(MessageActivity.class);
		profil(anderer("1.1.1995", "Männlich").name).anschreiben(null);
		naechste(MessageActivity.class);
		// The pro flag is read from preferences, so setting it makes writing free.
		prefs().edit().putString("ispro", "true").commit();
		profil(anderer("1.1.1995", "Weiblich").name).anschreiben(null);
		naechste(MessageActivity.class);
	}

	@Test
	public void instagramSeite() throws Exception {
		angemeldet("1.1.1990", "Männlich");
		Nutzer w = anderer("1.1.1995", "Weiblich");
		// Links w's account with the code "insta" plus her name, which the profile turns into the
		// Instagram link.
		post(w.cookie, "smartphone/connectInstagram.php?code=insta" + w.name);
		UserdataActivity a = profil(w.name);
		assertEquals(View.VISIBLE, a.instagram_button.getVisibility());
		a.instagram_button.performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://instagram.com/insta" + w.name, "" + i.getData());
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.instagram.android";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(app.getPackageManager()).installPackage(pi);
		// Once the Instagram package is installed, the intent targets that package and uses the
		// /_u/ path.
		a.instagram_button.performClick();
		i = shadowOf(app).getNextStartedActivity();
		assertEquals("com.instagram.android", i.getPackage());
		assertEquals("http://instagram.com/_u/insta" + w.name, "" + i.getData());
	}

	/** Registers the site owner on this device, or logs it in when the name is taken. */
	Nutzer siteowner() throws Exception {
		GCMRegistrar.register(app);
		String[] daten = { "username", "siteowner", "password", PASSWORT, "password2", PASSWORT, "gcmid",
				GCMRegistrar.getRegistrationId(app), "deviceid", "devsiteowner" };
		JSONObject antwort = new JSONObject(post(null, "smartphone/registerNew.php", daten));
		if (antwort.getInt("status") != 1) {
			antwort = new JSONObject(post(null, "smartphone/loginNew.php", daten));
		}
		Nutzer n = new Nutzer();
		n.name = "siteowner";
		n.cookie = antwort.getString("cookie");
		CookieManager.getInstance().setCookie("http://localhost", "PHPSESSID=" + n.cookie);
		Userdata.getDataFromServer(Robolectric.buildActivity(android.app.Activity.class).get(), app);
		warte(() -> "siteowner".equals(prefs().getString("username", null)));
		return n;
	}

	static int registrieren(Nutzer n) throws Exception {
		// Registers a fresh name from n's device and returns the status. After a 24-hour ban it is
		// 4; after a permanent ban it is 3.
		return new JSONObject(post(null, "smartphone/registerNew.php", "username", neuerName(), "password", PASSWORT,
				"password2", PASSWORT, "gcmid", "g", "deviceid", "dev" + n.name)).getInt("status");
	}

	ShadowAlertDialog menue(UserdataActivity a, int punkt) {
		// For an admin, admin shows "Hallo Admin" and a menu; the wanted item is clicked.
		a.admin(null);
		toast("Hallo Admin");
		ShadowAlertDialog menue = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		menue.clickOnItem(punkt);
		return menue;
	}

	@Test
	public void adminMenue() throws Exception {
		Nutzer n = angemeldet("1.1.1990", "Männlich");
		Nutzer t = anderer("1.1.1995", "Weiblich");
		UserdataActivity a = profil(t.name, "kommeVon", "1");
		// Before the admin property is set, admin must show neither a toast nor a dialog.
		ShadowToast.reset();
		a.admin(null);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Lists this user and siteowner as admins. Reloading the profile data stores isadmin as
		// "true".
		System.setProperty("chatserver.admins", n.name + ",siteowner");
		Userdata.getDataFromServer(a, app);
		warte(() -> "true".equals(prefs().getString("isadmin", null)));
		// This admin's menu has 3 items. Item 2 opens the verify choice, whose first entry
		// verifies t and reopens t's profile.
		ShadowAlertDialog m = menue(a, 2);
		assertEquals(3, m.getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		warte(() -> ShadowToast.showedToast(t.name + " ist jetzt verifiziert"));
		assertEquals(t.name, naechste(UserdataActivity.class).getStringExtra("chatpartner"));
		// Item 1 opens a list in which entry 17 bans t for 24 hours, after which a new
		// registration from t's device returns 4.
		menue(a, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(17);
		toast(t.name + " wurde f\u00fcr 24 Stunden blockiert");
		assertEquals(4, registrieren(t));
		menue(a, 0);
		naechste(PBildAdmin2Activity.class);

		siteowner();
		Nutzer p = anderer("1.1.1995", "Weiblich");
		UserdataActivity b = profil(p.name, "kommeVon", "1");
		// siteowner's menu has a fourth item, permban. Its entry 17 bans p permanently, so
		// registering from p's device returns 3.
		assertArrayEquals(new CharSequence[] { "Profilbilder \u00fcberpr\u00fcfen", "24 Stunden Bannen", "\u00dcberpr\u00fcftes Mitglied", "permban" },
				menue(b, 3).getItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(17);
		toast(p.name + " perman erfolgreich");
		assertEquals(3, registrieren(p));
	}
}
