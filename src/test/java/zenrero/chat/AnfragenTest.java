/*
 * Drives the app's request screens against the local server that AppTest starts: other users act
 * through its endpoints (chat requests, Next Game likes, profile wishes), then each test opens a
 * screen, waits on the main looper for the server's answer and presses buttons or dialog buttons.
 * Every flow is checked from both sides: which activity the app starts next, the info line it
 * stores in Sqlite, and the pushes the server queued for the partner. The helpers read
 * Robolectric's global dialog and toast state, so they only see what the latest step opened.
 * Accounts get random names, and the 98-year-old cards with matching wishes keep other tests'
 * users mostly out of the way.
 */
package zenrero.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Chat requests, the next game, its requests and the daily matches, each with two sides. */
public class AnfragenTest extends AppTest {

	/** A 7×5 JPEG as the user's profile picture. */
	static byte[] bild(Nutzer n) throws Exception {
		// Encodes an all-black 7×5 image as a JPEG and uploads it Base64-encoded as this user's
		// picture.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		n.post("smartphone/uploadProfilbild2.php", "image", Base64.getEncoder().encodeToString(jpeg.toByteArray()));
		// The very bytes that were uploaded are returned, so nextGame can compare them byte for
		// byte with what the picture URL serves.
		return jpeg.toByteArray();
	}

	/** Waits until the picture view shows the 7×5 picture of bild. */
	static void zeigtBild(android.app.Activity a) {
		// Width 7 is the mark of bild's picture; any other drawable or a bitmap of another width
		// keeps warte polling until its limit fails the test.
		ImageView bild = a.findViewById(R.id.imageView1);
		warte(() -> bild.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) bild.getDrawable()).getBitmap().getWidth() == 7);
	}

	/** A birth date 98 years back, which few other users have. */
	static String alt() {
		// The three extra days put the birthday just behind today, so the age in whole years is
		// 98, the value tagesMatches expects, inside wuenscheAlt's range of 97 to 99.
		LocalDate d = LocalDate.now().minusYears(98).minusDays(3);
		// Built as d.M.yyyy without leading zeros, the same form AppTest.nutzer sends, e.g. the
		// 5th of March gives "5.3." followed by the year.
		return d.getDayOfMonth() + "." + d.getMonthValue() + "." + d.getYear();
	}

	/** Narrows the user's wishes to women of 97 to 99. */
	static void wuenscheAlt(Nutzer n) throws Exception {
		// Overwrites the wishes that AppTest.nutzer set (both genders, 16 to 99); the other fields
		// are sent as nutzer sends them.
		n.post("smartphone/addprofilNewPart2.php", "aus", "3", "cpgeschlecht", "w", "minAlter", "97", "maxAlter",
				"99", "ubermich", "Hallo", "de3", "true");
	}

	/** A user on this device whose account starts with that many CP. */
	Nutzer mitCp(String geburtsdatum, String geschlecht, int cp) throws Exception {
		// The previous value is kept so that it can be put back once the account exists.
		String vorher = System.getProperty("chatserver.startcp");
		System.setProperty("chatserver.startcp", String.valueOf(cp));
		try {
			return angemeldet(geburtsdatum, geschlecht);
		} finally {
			// The finally block restores or clears the property even if registration fails, so
			// accounts made later in this JVM do not start with this test's CP.
			if (vorher == null) {
				System.clearProperty("chatserver.startcp");
			} else {
				System.setProperty("chatserver.startcp", vorher);
			}
		}
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The dialog on screen, if any (not a progress dialog). */
	static AlertDialog offen() {
		// getLatestAlertDialog still returns a dialog after it was dismissed, hence the isShowing
		// check.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it is excluded, or a loading spinner would be
		// taken for the message being waited for.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	static AlertDialog dialog(String nachricht) {
		// Waits until the showing dialog carries exactly this message; any other message keeps it
		// waiting until the limit.
		warte(() -> offen() != null && nachricht.equals(shadowOf(offen()).getMessage().toString()));
		return offen();
	}

	static void klick(AlertDialog d, int knopf) {
		d.getButton(knopf).performClick();
		// Idling the main looper lets the click's posted work, such as starting the next activity,
		// run before the test looks for it.
		ShadowLooper.idleMainLooper();
	}

	/** Does the step, waits for the next person and checks their picture page and the saved name. */
	String naechsteKarte(NextGameActivity spiel, Runnable schritt) {
		// Each step must bring a different person: if the same name came again, the wait below
		// would time out.
		String vorher = spiel.chatpartner;
		schritt.run();
		warte(() -> spiel.chatpartner != null && !spiel.chatpartner.equals(vorher));
		assertEquals("https://localhost/smartphone/getProfilbild.php?user=" + spiel.chatpartner,
				shadowOf((WebView) spiel.findViewById(R.id.webView1)).getLastLoadedUrl());
		// The saved name is what lets the game show the same person again after a new login, as
		// the end of nextGame checks.
		assertEquals(spiel.chatpartner, prefs().getString("lastNextGame", null));
		return spiel.chatpartner;
	}

	/** A swipe as dispatchTouchEvent reads it: down at one x, up at another. */
	static void wisch(NextGameActivity spiel, float von, float bis) {
		// Both events share y = 300 and are 50 ms apart; only the x positions differ, so
		// wisch(spiel, 100, 400) moves right and wisch(spiel, 400, 100) moves left.
		spiel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, von, 300, 0));
		spiel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, bis, 300, 0));
	}

	String notiz(Nutzer ich, String partner) {
		ArrayList<Message> zeilen = new Sqlite(app).getNachrichten(ich.name, partner);
		// The newest stored line of this chat, which is the info line the app writes when it opens
		// the chat; throws if the chat has no lines.
		return zeilen.get(zeilen.size() - 1).getMessage().toString();
	}

	@Test
	public void chatanfragen() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer a = anderer("2.2.1992", "Weiblich");
		Nutzer b = anderer("3.3.1993", "Männlich");
		bild(a);
		// A fail value of "0" means the server accepted the request; both requests queue a push
		// for this device.
		assertEquals("0", a.post("smartphone/addChatanfrage.php", "chatpartner", ich.name).getString("fail"));
		assertEquals("0", b.post("smartphone/addChatanfrage.php", "chatpartner", ich.name).getString("fail"));
		// Both pushes go through GCMIntentService, which is what makes the counter on the list
		// button read "2".
		assertEquals(2, pushesZustellen());
		ChatauswahlActivity liste = starte(ChatauswahlActivity.class);
		warte(() -> "2".equals(text(liste, R.id.buttonChatanfrage)));
		// a tap on the request's notification opens the requests
		List<Notification> meldungen = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// The intent saved in the newest notification's PendingIntent is the one a tap would
		// start.
		Intent tippen = shadowOf(meldungen.get(meldungen.size() - 1).contentIntent).getSavedIntent();
		assertEquals(ChatanfragenActivity.class.getName(), tippen.getComponent().getClassName());

		// Starts the requests screen from that very intent, as a tap on the notification would.
		ChatanfragenActivity anfragen = Robolectric.buildActivity(ChatanfragenActivity.class, tippen).setup().get();
		warte(() -> a.name.equals(text(anfragen, R.id.TextView01)));
		// The age is counted in whole years, e.g. one day before the 2nd of February the expected
		// value is one lower than the difference of the years.
		assertEquals(String.valueOf(Period.between(LocalDate.of(1992, 2, 2), LocalDate.now()).getYears()),
				text(anfragen, R.id.textView1));
		assertEquals("3XXXX", text(anfragen, R.id.TextView02));
		zeigtBild(anfragen);
		// Refusing a's request moves the screen on to the next request, which weiter starts.
		anfragen.dislike(null);

		ChatanfragenActivity naechste = weiter(ChatanfragenActivity.class);
		warte(() -> b.name.equals(text(naechste, R.id.TextView01)));
		// Accepting b's request opens the chat with b.
		naechste.like(null);
		assertEquals(b.name, naechste(MessageActivity.class).getStringExtra("chatpartner"));
		assertEquals(app.getString(R.string.chatanfrage5), notiz(ich, b.name));
		JSONArray anB = pushes(b.gcmid);
		assertEquals(1, anB.length());
		assertEquals(ich.name, anB.getJSONObject(0).getString("von"));
		// Only the accepted side gets a push; the refused user gets none.
		assertEquals(0, pushes(a.gcmid).length());

		starte(ChatanfragenActivity.class);
		// With no requests left the screen asks with the chatanfrage4 message, and OK leads back
		// to the chat list.
		klick(dialog(app.getString(R.string.chatanfrage4)), DialogInterface.BUTTON_POSITIVE);
		naechste(ChatauswahlActivity.class);
	}

	@Test
	public void nextGame() throws Exception {
		// 20 CP at the start.
		Nutzer ich = mitCp("1.1.1990", "Männlich", 20);
		wuenscheAlt(ich);
		List<Nutzer> karten = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			karten.add(anderer(alt(), "Weiblich"));
		}
		// karten[0] likes this user before the game starts, so the counter on the requests button
		// reads "1".
		karten.get(0).post("smartphone/addnext.php", "chatpartner", ich.name);
		byte[] jpeg = bild(karten.get(0));
		NextGameActivity spiel = starte(NextGameActivity.class);
		warte(() -> "1".equals(text(spiel, R.id.buttonChatanfrage)));
		WebView web = spiel.findViewById(R.id.webView1);

		// other tests' users may come first: skip until this test's first one is shown
		while (!karten.get(0).name.equals(naechsteKarte(spiel, () -> spiel.nextbutton(null)))) {
		}
		// Opens the URL the web view loaded and reads what the server serves there, which must be
		// exactly the uploaded JPEG.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			assertArrayEquals(jpeg, in.readAllBytes());
		}
		// After karten[0] the test expects its other cards in the order they were created.
		assertEquals(karten.get(1).name, naechsteKarte(spiel, () -> spiel.jabutton(null)));
		// a swipe to the right likes, one to the left skips
		assertEquals(karten.get(2).name, naechsteKarte(spiel, () -> wisch(spiel, 100, 400)));
		assertEquals(karten.get(3).name, naechsteKarte(spiel, () -> wisch(spiel, 400, 100)));
		// The latest toast after the left swipe must be the nextgame1 text.
		assertEquals(app.getString(R.string.nextgame1), ShadowToast.getTextOfLatestToast());
		// the first two were liked, the third skipped
		for (int i = 0; i < 3; i++) {
			// points counts the likes each card received: karten[0] and karten[1] were liked, so
			// "1"; karten[2] was skipped, so "0".
			assertEquals(i < 2 ? "1" : "0", karten.get(i).post("smartphone/getMatchCount.php").getString("points"));
		}

		spiel.profilbutton(null);
		// Without pro status the profile button first asks with the nextgame2 message; confirming
		// opens the chat with the person shown.
		klick(dialog(app.getString(R.string.nextgame2)), DialogInterface.BUTTON_POSITIVE);
		Intent chat = naechste(MessageActivity.class);
		assertEquals(karten.get(3).name, chat.getStringExtra("chatpartner"));
		// kommeVon "2" marks a chat opened from the game.
		assertEquals("2", chat.getStringExtra("kommeVon"));
		assertEquals(app.getString(R.string.profil17), notiz(ich, karten.get(3).name));

		// after a logout and a new login the game shows its last person again, who can be bought
		ich.post("smartphone/logoutNew.php");
		// After logging out, a fresh login gives a new session cookie, which the app's cookie
		// store must carry.
		CookieManager.getInstance().setCookie("http://localhost", "PHPSESSID=" + new JSONObject(post(null,
				"smartphone/loginNew.php", "username", ich.name, "password", PASSWORT, "gcmid", ich.gcmid)).getString("cookie"));
		NextGameActivity wieder = starte(NextGameActivity.class);
		// The person is restored right when the screen is set up, from the name saved earlier
		// under lastNextGame.
		assertEquals(karten.get(3).name, wieder.chatpartner);
		assertEquals("https://localhost/smartphone/getProfilbild.php?user=" + karten.get(3).name,
				shadowOf((WebView) wieder.findViewById(R.id.webView1)).getLastLoadedUrl());
		wieder.profilbutton(null);
		klick(dialog(app.getString(R.string.nextgame2)), DialogInterface.BUTTON_POSITIVE);
		assertEquals(karten.get(3).name, naechste(MessageActivity.class).getStringExtra("chatpartner"));
		// With ispro set to "true" the same button opens the profile directly, with no dialog in
		// between.
		prefs().edit().putString("ispro", "true").commit();
		wieder.profilbutton(null);
		Intent profil = naechste(UserdataActivity.class);
		assertEquals(karten.get(3).name, profil.getStringExtra("chatpartner"));
		assertEquals("2", profil.getStringExtra("kommeVon"));
	}

	@Test
	public void nextGameAnfragen() throws Exception {
		// Exactly 10 CP, enough to buy one woman's match at 10 CP but not a second.
		Nutzer ich = mitCp("1.1.1990", "Weiblich", 10);
		// The order sets the cases: like the first, refuse the second, a free match with the man,
		// one bought match, then one with too little CP.
		String[] geschlechter = { "Weiblich", "Weiblich", "Männlich", "Weiblich", "Weiblich" };
		List<Nutzer> fans = new ArrayList<>();
		for (String g : geschlechter) {
			Nutzer f = anderer("4.4.1994", g);
			f.post("smartphone/addnext.php", "chatpartner", ich.name);
			fans.add(f);
		}

		NextGameAnfrageActivity seite = starte(NextGameAnfrageActivity.class);
		// The first request shows the name as its first letter followed by four asterisks.
		warte(() -> (fans.get(0).name.charAt(0) + "****").equals(text(seite, R.id.TextView01)));
		seite.like(null);
		Intent chat = naechste(MessageActivity.class);
		assertEquals(fans.get(0).name, chat.getStringExtra("chatpartner"));
		assertEquals(app.getString(R.string.chatanfrage5), notiz(ich, fans.get(0).name));
		assertEquals(ich.name, pushes(fans.get(0).gcmid).getJSONObject(0).getString("von"));

		NextGameAnfrageActivity zwei = starte(NextGameAnfrageActivity.class);
		// The shown user is read from the activity's static username field.
		warte(() -> fans.get(1).name.equals(NextGameAnfrageActivity.username));
		zwei.dislike(null);
		NextGameAnfrageActivity drei = weiter(NextGameAnfrageActivity.class);
		// a man: the match is free
		warte(() -> fans.get(2).name.equals(NextGameAnfrageActivity.username));
		drei.likebutton(null);
		chat = naechste(MessageActivity.class);
		assertEquals(fans.get(2).name, chat.getStringExtra("chatpartner"));
		assertEquals(app.getString(R.string.nextgame4), notiz(ich, fans.get(2).name));
		assertEquals(ich.name, pushes(fans.get(2).gcmid).getJSONObject(0).getString("von"));
		// The refused fan got no push.
		assertEquals(0, pushes(fans.get(1).gcmid).length());

		// women cost 10 CP: bought once, then not enough CP, then the user is gone
		NextGameAnfrageActivity vier = starte(NextGameAnfrageActivity.class);
		warte(() -> fans.get(3).name.equals(NextGameAnfrageActivity.username));
		vier.likebutton(null);
		// For a woman likebutton first asks with the nextgame5 message; confirming pays and opens
		// the chat.
		klick(dialog(app.getString(R.string.nextgame5)), DialogInterface.BUTTON_POSITIVE);
		chat = naechste(MessageActivity.class);
		assertEquals(fans.get(3).name, chat.getStringExtra("chatpartner"));
		assertEquals("Info: Next Game match", notiz(ich, fans.get(3).name));
		assertEquals(ich.name, pushes(fans.get(3).gcmid).getJSONObject(0).getString("von"));

		NextGameAnfrageActivity fuenf = starte(NextGameAnfrageActivity.class);
		warte(() -> fans.get(4).name.equals(NextGameAnfrageActivity.username));
		fuenf.likebutton(null);
		// The second woman finds the CP used up: after nextgame5 comes the profil12 message, whose
		// OK leads to SponsorPayActivity.
		klick(dialog(app.getString(R.string.nextgame5)), DialogInterface.BUTTON_POSITIVE);
		klick(dialog(app.getString(R.string.profil12)), DialogInterface.BUTTON_POSITIVE);
		naechste(SponsorPayActivity.class);
		// Once this fan's account is deleted, a new attempt at the match ends in the profil14
		// toast.
		fans.get(4).post("smartphone/accloeschen.php");
		fuenf.likebutton(null);
		klick(dialog(app.getString(R.string.nextgame5)), DialogInterface.BUTTON_POSITIVE);
		warte(() -> app.getString(R.string.profil14).equals(ShadowToast.getTextOfLatestToast()));

		starte(NextGameAnfrageActivity.class);
		// With no requests left the screen asks with chatanfrage4, and OK leads to the game.
		klick(dialog(app.getString(R.string.chatanfrage4)), DialogInterface.BUTTON_POSITIVE);
		naechste(NextGameActivity.class);
	}

	@Test
	public void tagesMatches() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		wuenscheAlt(ich);
		Nutzer gern = anderer(alt(), "Weiblich"), schon = anderer(alt(), "Weiblich"), nein = anderer(alt(), "Weiblich");
		bild(gern);
		// the free requests of the day are used up: a daily match asks all the same
		assertEquals("0", ich.post("smartphone/addChatanfrage.php", "chatpartner", schon.name).getString("fail"));
		for (int i = 0; i < 5; i++) {
			// Four more are accepted ("0"), five in all, and the sixth is refused with "3".
			assertEquals(i < 4 ? "0" : "3", ich.post("smartphone/addChatanfrage.php", "chatpartner",
					anderer("4.4.1994", "Männlich").name).getString("fail"));
		}
		// Drains schon's outbox so the later check of zero pushes counts only what the daily
		// matches caused.
		pushes(schon.gcmid);

		DailyMatchesActivity seite = starte(DailyMatchesActivity.class);
		List<String> gezeigt = new ArrayList<>();
		while (true) {
			// A fresh effectively final copy for the lambdas of this round, since seite changes at
			// the end of each round.
			DailyMatchesActivity s = seite;
			// Each page shows either a name or the closing dialog; the loop ends at the dialog.
			warte(() -> offen() != null || !text(s, R.id.TextView01).isEmpty());
			if (offen() != null) {
				break;
			}
			String name = text(s, R.id.TextView01);
			gezeigt.add(name);
			if (name.equals(gern.name) || name.equals(schon.name)) {
				if (name.equals(gern.name)) {
					zeigtBild(s);
					assertEquals("98", text(s, R.id.textView1));
				}
				s.like(null);
				// Liking shows a different message for gern (profil15) than for schon (profil9),
				// who already had a request.
				klick(dialog(app.getString(name.equals(gern.name) ? R.string.profil15 : R.string.profil9)),
						DialogInterface.BUTTON_POSITIVE);
			} else {
				s.dislike(null);
			}
			seite = weiter(DailyMatchesActivity.class);
		}
		assertTrue(gezeigt.contains(gern.name) && gezeigt.contains(schon.name) && gezeigt.contains(nein.name));
		// The closing dm1 dialog leads back to the chat list.
		klick(dialog(app.getString(R.string.dm1)), DialogInterface.BUTTON_POSITIVE);
		naechste(ChatauswahlActivity.class);

		assertEquals(ich.name, gern.post("smartphone/getChatanfragen.php").getString("username"));
		JSONArray anGern = pushes(gern.gcmid);
		assertEquals(1, anGern.length());
		// The push to gern carries "1" as von.
		assertEquals("1", anGern.getJSONObject(0).getString("von"));
		assertEquals(0, pushes(schon.gcmid).length());
		// The refused user has no request, so username comes back as the string "null".
		assertEquals("null", nein.post("smartphone/getChatanfragen.php").getString("username"));
	}
}
