/*
 * Tests the CP shop: three items with prices, purchases that reopen the shop, purchase flags
 * stored in preferences once the chat list runs, smileys unlocked by the package, the pro item,
 * too few CP, and failures. mitCp sets the starting balance only while the signed-in account is
 * created. The field offen holds the one shop open at a time: oeffne destroys the previous shop
 * before building the next, and laden waits for the list straight after onCreate. A bought row
 * shows a check mark instead of its price.
 */
package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopTest extends AppTest {

	@After
	public void startcpZurueck() {
		System.clearProperty("chatserver.startcp");
	}

	Nutzer mitCp(int cp) throws Exception {
		// The property is cleared right after sign-up, so accounts created later in the test start
		// with the default balance.
		System.setProperty("chatserver.startcp", "" + cp);
		Nutzer n = angemeldet("1.1.1990", "Männlich");
		System.clearProperty("chatserver.startcp");
		return n;
	}

	/**
	 * The controller of the last shop opened, or null before the first one.
	 */
	ActivityController<ChatroShopActivity> offen;

	/**
	 * Creates the shop, closing the one before as Android would. loopj 1.4.4 holds the answer's
	 * handler only weakly once its request is done, so a garbage collection in the rest of
	 * setup() may drop the answer: the caller takes it right after onCreate.
	 */
	ChatroShopActivity oeffne(Intent intent) {
		if (offen != null) {
			// Takes the old shop through pause, stop and destroy in Android's order before the new
			// one is created.
			offen.pause().stop().destroy();
		}
		offen = Robolectric.buildActivity(ChatroShopActivity.class, intent).create();
		return offen.get();
	}

	/** Opens the shop and waits for its list. */
	ChatroShopActivity laden(Intent intent) {
		ChatroShopActivity shop = oeffne(intent);
		warte(() -> shop.getListAdapter().getCount() == 3);
		// The rest of the lifecycle runs only after the three rows have arrived.
		offen.start().postCreate(null).resume().visible();
		return shop;
	}

	/** The chat list up to its check (resumed, not yet drawn; see laden). */
	void chatliste() {
		// Tests call this and then wait for the noads, smileypaket or ispro preference, which are
		// stored as the string "true".
		Robolectric.buildActivity(ChatauswahlActivity.class).create().start().postCreate(null).resume();
	}

	ChatroShopActivity laden() {
		return laden(new Intent(app, ChatroShopActivity.class));
	}

	static String zeile(ChatroShopActivity shop, int i) {
		ListView liste = shop.getListView();
		// populateItems creates the row views so getChildAt can find them. The result reads
		// "name|price".
		shadowOf(liste).populateItems();
		View row = liste.getChildAt(i);
		return ((TextView) row.findViewById(R.id.shopName)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.shopPreis)).getText();
	}

	static String cp(ChatroShopActivity shop) {
		return ((TextView) shop.findViewById(R.id.text_message2)).getText().toString();
	}

	/** Taps row i and returns the question that asks to buy it. */
	static AlertDialog tippe(ChatroShopActivity shop, int i) {
		ListView liste = shop.getListView();
		shadowOf(liste).populateItems();
		// Keeps the current dialog so the wait below notices a new one instead of returning an
		// older one.
		AlertDialog vorher = ShadowAlertDialog.getLatestAlertDialog();
		liste.getChildAt(i).performClick();
		warte(() -> ShadowAlertDialog.getLatestAlertDialog() != vorher);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Buys row i, answered "bought": the shop reopens. */
	ChatroShopActivity kaufe(ChatroShopActivity shop, int i) {
		tippe(shop, i).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The purchase starts a new shop. Its intent is loaded like the first, and the old shop
		// must be finishing with the profil11 toast shown.
		ChatroShopActivity neu = laden(naechste(ChatroShopActivity.class));
		assertEquals(shop.getString(R.string.profil11), ShadowToast.getTextOfLatestToast());
		assertTrue(shop.isFinishing());
		return neu;
	}

	@Test
	public void kaufenUndFlaggeBeiDerChatliste() throws Exception {
		// 80 CP covers the 30 CP package and then the 50 CP ad-free item, so the balance goes from
		// 80 to 50 to exactly 0.
		mitCp(80);
		ChatroShopActivity shop = laden();
		assertEquals("CP: 80", cp(shop));
		assertEquals("Smiley-Paket|30 CP", zeile(shop, 0));
		assertEquals("Werbefrei|50 CP", zeile(shop, 1));
		assertEquals("Premium|100 CP", zeile(shop, 2));

		shop = kaufe(shop, 0);
		assertEquals("CP: 50", cp(shop));
		assertEquals("Smiley-Paket|\u2713", zeile(shop, 0));
		shop = kaufe(shop, 1);
		assertEquals("CP: 0", cp(shop));
		assertEquals("Werbefrei|\u2713", zeile(shop, 1));

		chatliste();
		warte(() -> "true".equals(prefs().getString("noads", null)));
		assertEquals("true", prefs().getString("smileypaket", null));
		// Premium was not bought, so no pro flag is stored.
		assertNull(prefs().getString("ispro", null));
	}

	/** Opens the chat's smiley choice and checks the picture of each smiley it offers. */
	static AlertDialog smileys(MessageActivity chat, int anzahl) {
		chat.findViewById(R.id.buttonSmiley).performClick();
		AlertDialog wahl = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter bilder = wahl.getListView().getAdapter();
		// The count shows whether the package is active: 9 smileys without it, 20 with it.
		assertEquals(anzahl, bilder.getCount());
		for (int i = 0; i < anzahl; i++) {
			assertEquals(MessageActivity.SMILEYS[i], ChatTest.bildVon((TextView) bilder.getView(i, null, wahl.getListView())));
		}
		return wahl;
	}

	@Test
	public void smileysImChatUndMitDemPaket() throws Exception {
		mitCp(30);
		Nutzer du = anderer("1.1.1992", "Weiblich");
		MessageActivity chat = starte(MessageActivity.class, "chatpartner", du.name);
		// Item index 1 is sent as "#smi?2" and shown with R.drawable.love, so the sent number is
		// the index plus one; index 19 becomes "#smi?20" below.
		shadowOf(smileys(chat, 9)).clickOnItem(1);
		warte(() -> chat.getListAdapter().getCount() == 1);
		assertEquals(R.drawable.love, ChatTest.bildVon(ChatTest.zeile(chat, 0)));
		assertEquals("#smi?2", pushes(du.gcmid).getJSONObject(0).getString("message"));

		// 30 CP buys exactly the smiley package.
		kaufe(laden(), 0);
		chatliste();
		warte(() -> "true".equals(prefs().getString("smileypaket", null)));
		MessageActivity mitPaket = starte(MessageActivity.class, "chatpartner", du.name);
		// without a connection: the error line, which a tap sends again
		Conf.servername = "nichtda.invalid";
		shadowOf(smileys(mitPaket, 20)).clickOnItem(19);
		warte(() -> mitPaket.getListAdapter().getCount() == 2);
		assertTrue(ChatTest.zeile(mitPaket, 1).getText().toString().startsWith(app.getString(R.string.nachrichtFehler)));
		Conf.servername = "localhost";
		ChatTest.zeile(mitPaket, 1).performClick();
		// The resend adds a third row, and the push carries the same smiley number as the failed
		// try.
		warte(() -> mitPaket.getListAdapter().getCount() == 3);
		assertEquals("#smi?20", pushes(du.gcmid).getJSONObject(0).getString("message"));
	}

	@Test
	public void proKaufenMitAngebotDerProApp() throws Exception {
		// 100 CP pays for Premium.
		mitCp(100);
		ChatroShopActivity shop = laden();
		AlertDialog frage = tippe(shop, 2);
		// the pro app's store page is offered beside the purchase (not clicked: it exits the app)
		assertEquals("14,99 Euro", frage.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertTrue(shadowOf(frage).getMessage().toString().contains(shop.getString(R.string.shop15P3V2)));
		frage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		laden(naechste(ChatroShopActivity.class));

		chatliste();
		warte(() -> "true".equals(prefs().getString("ispro", null)));
		// Once the pro flag is stored, the start screen is launched, and afterwards every row
		// shows as owned.
		naechste(MainActivityNew.class);
		shop = laden();
		assertEquals("Smiley-Paket|\u2713", zeile(shop, 0));
		assertEquals("Werbefrei|\u2713", zeile(shop, 1));
		assertEquals("Premium|\u2713", zeile(shop, 2));
	}

	@Test
	public void zuWenigCpZumAngebotDasNichtsGutschreibt() throws Exception {
		// 40 CP is short of the 50 CP ad-free item. The question profil12 leads to the offers
		// screen; backing out of it leaves the shop open and the balance unchanged.
		Nutzer n = mitCp(40);
		ChatroShopActivity shop = laden();
		tippe(shop, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AnfragenTest.dialog(shop.getString(R.string.profil12)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		SponsorPayActivity angebote = weiter(SponsorPayActivity.class);
		TextView text = (TextView) ((ViewGroup) angebote.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(angebote.getString(R.string.sponsorpay1), text.getText().toString());
		angebote.onBackPressed();
		assertTrue(angebote.isFinishing());
		assertFalse(shop.isFinishing());
		assertEquals("40", n.post("smartphone/getShop.php").getString("cp"));
	}

	@Test
	public void schonGekauftUndOhneVerbindung() throws Exception {
		// bought meanwhile on another device: the stale shop's purchase is refused, not charged twice
		Nutzer n = mitCp(60);
		ChatroShopActivity shop = laden();
		// Item 1 is bought straight on the server, taking 60 down to 30. The shop's own purchase
		// then shows profil14, and the balance stays at 30.
		assertEquals("1", n.post("smartphone/addShopBuys.php", "itemid", "1").getString("success"));
		tippe(shop, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		warte(() -> shop.getString(R.string.profil14).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("30", n.post("smartphone/getShop.php").getString("cp"));

		// no connection: the shop says so and closes
		Conf.servername = "nichtda.invalid";
		// Uses oeffne rather than laden, because no list ever arrives without a connection.
		ChatroShopActivity ohne = oeffne(new Intent(app, ChatroShopActivity.class));
		AnfragenTest.dialog(ohne.getString(R.string.verbindungsfehler)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		warte(() -> ohne.isFinishing());
	}
}
