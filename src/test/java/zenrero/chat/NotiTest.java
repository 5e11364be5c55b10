/*
 * Tests push handling: message notifications, the switch to a count when a second message arrives,
 * chat requests, the settings that silence private or group chats, a presence query that must
 * answer without notifying, and where ClickNotiActivity routes a tap. noti() reads the shadow
 * NotificationManager, and beantwortet scans the main looper's queue by reflection to see when
 * loopj's answer has arrived.
 */
package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

public class NotiTest extends AppTest {

	ShadowNotificationManager notis() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The one notification shown, or null. */
	Notification noti() {
		// More than one notification at a time fails the test, so each step can inspect a single
		// notification.
		assertFalse(notis().size() > 1);
		return notis().size() == 0 ? null : notis().getAllNotifications().get(0);
	}

	static Intent ziel(Notification n) {
		// The intent saved in the PendingIntent decides which screen a tap on the notification
		// opens.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	void einstellungen(boolean privat, boolean gruppen) {
		// This uses the same save path as the settings screen, so the push handling reads the
		// choices the user would make.
		EinstellungenActivity e = starte(EinstellungenActivity.class);
		((CheckBox) e.findViewById(R.id.checkBox1)).setChecked(privat);
		((CheckBox) e.findViewById(R.id.checkBox2)).setChecked(gruppen);
		e.save(null);
	}

	@Test
	public void benachrichtigungen() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer du = anderer("1.1.1992", "Weiblich");
		Sqlite db = new Sqlite(app);
		du.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "#smi?5");
		pushesZustellen();
		assertEquals("#smi?5", db.getNachrichten(ich.name, du.name).get(0).getMessage());
		// The message is stored exactly as sent, while the notification shows the traurig drawable
		// as its icon.
		assertEquals(R.drawable.traurig, noti().icon);
		assertEquals(du.name, noti().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MessageActivity.class.getName(), ziel(noti()).getComponent().getClassName());
		assertEquals(du.name, ziel(noti()).getStringExtra("chatpartner"));

		du.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "Noch da?");
		pushesZustellen();
		// A second message from the same sender replaces the text with a count (here 2, placed
		// between two strings) and sends a tap to the chat list, flagged vieleNeueNachrichten.
		assertEquals(app.getString(R.string.gcm1P1) + " 2 " + app.getString(R.string.gcm1P2),
				noti().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ChatauswahlActivity.class.getName(), ziel(noti()).getComponent().getClassName());
		assertEquals("true", ziel(noti()).getStringExtra("vieleNeueNachrichten"));

		assertEquals("0", anderer("1.1.1993", "Weiblich").post("smartphone/addChatanfrage.php", "chatpartner", ich.name)
				.getString("fail"));
		pushesZustellen();
		assertEquals(ChatanfragenActivity.class.getName(), ziel(noti()).getComponent().getClassName());

		// Private notifications off: the line is kept, nothing is shown; groups still are.
		einstellungen(false, true);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		du.post("smartphone/sendMessage.php", "chatpartner", ich.name, "message", "Leise");
		pushesZustellen();
		assertEquals(3, db.getNachrichten(ich.name, du.name).size());
		assertNull(noti());
		String gruppe = ChatTest.gruppenname();
		du.post("smartphone/addGruppe.php", "username", gruppe);
		du.post("smartphone/addUserToGruppe.php", "username", ich.name, "gruppenname", gruppe);
		pushesZustellen();
		// Group notifications stay on, so the group invitation still shows a notification whose
		// target names the group as chat partner.
		assertEquals(gruppe, ziel(noti()).getStringExtra("chatpartner"));
		einstellungen(false, false);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		du.post("smartphone/sendMessage.php", "chatpartner", gruppe, "message", "Auch leise");
		pushesZustellen();
		// With both settings off, the group message is stored but still nothing is shown.
		assertEquals(2, db.getNachrichten(ich.name, gruppe).size());
		assertNull(noti());
	}

	/** Whether loopj's FINISH_MESSAGE (3), which follows the server's answer, waits on the main looper. */
	static boolean beantwortet() {
		MessageQueue queue = Looper.getMainLooper().getQueue();
		// The queue is locked while it is read, because loopj's worker thread enqueues onto it;
		// the pending messages form a list linked through mMessages and next.
		synchronized (queue) {
			for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
				if (m.what == 3) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void anwesenheitsabfrage() throws Exception {
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		Nutzer frager = anderer("1.1.1992", "Weiblich");
		Nutzer zuletzt = anderer("1.1.1993", "Weiblich");
		// A GCM receive intent is built by hand, with the presence query "?" and noNoti set.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("message", "?");
		push.putExtra("von", zuletzt.name);
		push.putExtra("an", ich.name);
		push.putExtra("noNoti", "1");
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		// The test polls every 10 ms and gives up after about 2000 rounds (roughly 20 seconds);
		// only once the answer is queued does idleMainLooper deliver it.
		for (int i = 0; !beantwortet(); i++) {
			if (i > 2000) {
				fail("no answer");
			}
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertNull(noti());
		// Answering the query must not make the last sender a friend.
		assertFalse(new Sqlite(app).isFreund(ich.name, zuletzt.name));
		// ichbinda.php made this device's user the one seen last.
		assertEquals(ich.name, frager.post("smartphone/findchatv2.php").getString("chatpartner"));
	}

	@Test
	public void klickAufBenachrichtigung() throws Exception {
		// Without a login, the tap restarts MainActivityNew with activityfinish; once logged in,
		// it opens the chat, or the chat list when vieleNeueNachrichten is set.
		starte(ClickNotiActivity.class, "chatpartner", "jemand");
		assertEquals("true", naechste(MainActivityNew.class).getStringExtra("activityfinish"));
		Nutzer ich = angemeldet("1.1.1990", "Männlich");
		starte(ClickNotiActivity.class, "chatpartner", "jemand");
		assertEquals("jemand", naechste(MessageActivity.class).getStringExtra("chatpartner"));
		starte(ClickNotiActivity.class, "chatpartner", "jemand", "vieleNeueNachrichten", "true");
		naechste(ChatauswahlActivity.class);
		// restartMain goes back to MainActivityNew even while a user is logged in.
		starte(ClickNotiActivity.class, "restartMain", "yes");
		assertEquals("true", naechste(MainActivityNew.class).getStringExtra("activityfinish"));
	}
}
