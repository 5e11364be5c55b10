/*
 * Checks the local chat store. Open chats must come newest first for one owner only, each marked
 * new when it has unread lines, followed by an "add" entry. The test also covers the partner list,
 * the unread count, marking a chat read, friendship, deletion, and one chat's messages listed
 * oldest first. The fourth argument of add decides both ownership and unread state: 1 marks the
 * owner's own line, 0 a received line that counts as unread.
 */
package zenrero.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SqliteTest extends AppTest {

	@Test
	public void offeneChatsNeuesteZuerstMitUngelesenenUndAdd() {
		// An activity that was built but never created is enough as the context for the database
		// and string resources.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Sqlite db = new Sqlite(activity);
		// A group chat line with empty text still shows among the open chats, but it is missing
		// from getChatpartners and getNachrichten.
		db.add("ich", "Gruppenchat", "", 1, null);
		db.add("ich", "anna", "Hallo", 0, null);
		db.add("ich", "bert", "Servus", 1, null);
		db.add("ich", "anna", "Bist du da?", 0, null);
		// A line stored for another owner must not show up for "ich".
		db.add("du", "carl", "fremd", 0, null);

		ArrayList<Chat> chats = db.getOpenChats("ich", activity);
		// The three partners of "ich" plus the trailing "add" entry make 4.
		assertEquals(4, chats.size());
		assertEquals("anna", chats.get(0).getChatpartner());
		assertTrue(chats.get(0).isNeu());
		assertEquals("Bist du da?", chats.get(0).getLastMessage());
		assertEquals("bert", chats.get(1).getChatpartner());
		assertFalse(chats.get(1).isNeu());
		assertEquals("Gruppenchat", chats.get(2).getChatpartner());
		assertEquals("add", chats.get(3).getChatpartner());
		assertEquals(activity.getString(R.string.neuerChat), chats.get(3).getText().toString());
		assertArrayEquals(new String[] { "anna", "bert" }, db.getChatpartners("ich"));

		// Both of anna's lines were received (flag 0). bert's line has flag 1, so it does not
		// count.
		assertEquals(2, db.anzahlNeueNachrichten("ich"));
		db.markAsGelesen("ich", "anna");
		assertEquals(0, db.anzahlNeueNachrichten("ich"));
		assertFalse(db.getOpenChats("ich", activity).get(0).isNeu());

		assertTrue(db.isFreund("ich", "anna"));
		assertFalse(db.isFreund("ich", "carl"));
		// After the chat with anna is deleted, she is no longer a friend and bert becomes the
		// newest chat.
		db.deleteChat("ich", "anna");
		assertFalse(db.isFreund("ich", "anna"));
		assertEquals("bert", db.getOpenChats("ich", activity).get(0).getChatpartner());
	}

	@Test
	public void nachrichtenEinesChatsAeltesteZuerstOhneLeereZeilen() {
		Sqlite db = new Sqlite(app);
		db.add("ich", "Gruppenchat", "", 1, null);
		db.add("ich", "anna", "Hallo", 0, null);
		// A line with empty text and an image is kept, so anna's chat has 3 messages.
		db.add("ich", "anna", "", 0, "http://localhost/bild.jpg");
		db.add("ich", "anna", "Hi Anna", 1, null);

		assertTrue(db.getNachrichten("ich", "Gruppenchat").isEmpty());
		ArrayList<Message> zeilen = db.getNachrichten("ich", "anna");
		assertEquals(3, zeilen.size());
		assertEquals("Hallo", zeilen.get(0).getMessage().toString());
		assertFalse(zeilen.get(0).isMine());
		assertEquals("anna", zeilen.get(0).getVon());
		assertEquals("http://localhost/bild.jpg", zeilen.get(1).getImage());
		assertTrue(zeilen.get(2).isMine());
	}
}
