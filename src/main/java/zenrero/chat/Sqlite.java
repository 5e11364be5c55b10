package zenrero.chat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The chat lines kept on the device, one table for all users of the device. A line's flag is 1
 * when it was written or made here, so it is read at once, and 0 when it was received: it stays
 * unread until markAsGelesen. Activities create this in field initialisers, before they have a
 * context of their own, so the constructor only keeps the context.
 */
public class Sqlite extends SQLiteOpenHelper {
	private static final String TABELLE = "nachrichten";

	public Sqlite(Context context) {
		super(context, "chatro.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABELLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "owner TEXT, chatpartner TEXT, text TEXT, flag INTEGER, gelesen INTEGER, "
				+ "image TEXT, zeit INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void add(String owner, String chatpartner, String text, int flag, String image) {
		ContentValues values = new ContentValues();
		values.put("owner", owner);
		values.put("chatpartner", chatpartner);
		values.put("text", text);
		values.put("flag", flag);
		values.put("gelesen", flag);
		values.put("image", image);
		values.put("zeit", System.currentTimeMillis());
		getWritableDatabase().insert(TABELLE, null, values);
	}

	/**
	 * One Chat per partner, the newest first, then the entry "add" that opens a new chat.
	 */
	public ArrayList<Chat> getOpenChats(String owner, Activity activity) {
		ArrayList<Chat> chats = new ArrayList<Chat>();
		Cursor c = getReadableDatabase().rawQuery("SELECT chatpartner, SUM(gelesen = 0), "
				+ "(SELECT text FROM " + TABELLE + " l WHERE l.owner = n.owner AND l.chatpartner = n.chatpartner "
				+ "AND text <> '' ORDER BY _id DESC LIMIT 1) FROM " + TABELLE + " n WHERE owner = ? "
				+ "GROUP BY chatpartner ORDER BY MAX(_id) DESC", new String[] { "" + owner });
		while (c.moveToNext()) {
			String lastMessage = c.isNull(2) ? "" : c.getString(2);
			chats.add(new Chat(c.getString(0), c.getString(0), c.getInt(1) > 0, lastMessage, null));
		}
		c.close();
		chats.add(new Chat(activity.getResources().getString(R.string.neuerChat), "add", false, "", null));
		return chats;
	}

	/** The partners that are users, not rooms or own groups. */
	public String[] getChatpartners(String owner) {
		Cursor c = getReadableDatabase().rawQuery("SELECT chatpartner FROM " + TABELLE
				+ " WHERE owner = ? AND chatpartner NOT LIKE 'Gruppenchat%' AND chatpartner NOT LIKE '#%' "
				+ "GROUP BY chatpartner ORDER BY MAX(_id) DESC", new String[] { "" + owner });
		String[] chatpartners = new String[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			chatpartners[i] = c.getString(0);
		}
		c.close();
		return chatpartners;
	}

	/**
	 * The lines of one chat, the oldest first. Lines without text or picture, such as the seeded
	 * rooms, are left out. A line made here is the owner's own.
	 */
	public ArrayList<Message> getNachrichten(String owner, String chatpartner) {
		ArrayList<Message> messages = new ArrayList<Message>();
		Cursor c = getReadableDatabase().rawQuery("SELECT text, flag, image FROM " + TABELLE
				+ " WHERE owner = ? AND chatpartner = ? AND (text <> '' OR image IS NOT NULL) ORDER BY _id",
				new String[] { "" + owner, "" + chatpartner });
		while (c.moveToNext()) {
			boolean isMine = c.getInt(1) == 1;
			String text = c.isNull(0) ? "" : c.getString(0);
			messages.add(new Message(text, isMine, c.getString(2), null, false, isMine ? owner : chatpartner));
		}
		c.close();
		return messages;
	}

	public void markAsGelesen(String owner, String chatpartner) {
		ContentValues values = new ContentValues();
		values.put("gelesen", 1);
		getWritableDatabase().update(TABELLE, values, "owner = ? AND chatpartner = ?",
				new String[] { "" + owner, "" + chatpartner });
	}

	public void deleteChat(String owner, String chatpartner) {
		getWritableDatabase().delete(TABELLE, "owner = ? AND chatpartner = ?",
				new String[] { "" + owner, "" + chatpartner });
	}

	/** True when a chat with that user exists. */
	public boolean isFreund(String owner, String chatpartner) {
		Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + TABELLE
				+ " WHERE owner = ? AND chatpartner = ? LIMIT 1", new String[] { "" + owner, "" + chatpartner });
		boolean freund = c.moveToFirst();
		c.close();
		return freund;
	}

	/** The unread lines of all the owner's chats. */
	public int anzahlNeueNachrichten(String owner) {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABELLE
				+ " WHERE owner = ? AND gelesen = 0", new String[] { "" + owner });
		c.moveToFirst();
		int anzahl = c.getInt(0);
		c.close();
		return anzahl;
	}
}
