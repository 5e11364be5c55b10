package zenrero.chat;

import android.graphics.Bitmap;

/**
 * One row of a chat list: the shown text, the partner it stands for, whether it has unread lines,
 * its last line and the partner's picture once loaded.
 */
public class Chat {
	CharSequence text;
	String chatpartner;
	boolean neu;
	String lastMessage;
	Bitmap bitmap;

	public Chat(CharSequence text, String chatpartner, boolean neu, String lastMessage, Bitmap bitmap) {
		this.text = text;
		this.chatpartner = chatpartner;
		this.neu = neu;
		this.lastMessage = lastMessage;
		this.bitmap = bitmap;
	}

	public CharSequence getText() {
		return text;
	}

	public String getChatpartner() {
		return chatpartner;
	}

	public boolean isNeu() {
		return neu;
	}

	public String getLastMessage() {
		return lastMessage;
	}
}
