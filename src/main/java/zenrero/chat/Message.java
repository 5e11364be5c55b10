/*
 * Holds one chat list entry: either a normal message with its text, sender, image reference, group
 * sender and send-error flag, or a status message built by the second constructor. Both
 * constructors bump a shared static counter, and the bitmap and firstload flag are set later
 * through their setters.
 */
package zenrero.chat;

import android.graphics.Bitmap;

public class Message {
	/**
	 * Static, so it counts constructions across all messages since the last setMessageid, not an
	 * id of any one message.
	 */
	static int messageid;
	CharSequence message;
	Bitmap bitmap;
	boolean firstload;
	String von = null;
	boolean isMine;
	boolean isStatusMessage;
	boolean senderror = false;
	String image, gruppenChatVon = null;

	public Message(CharSequence message, boolean isMine, String image,
			String GruppenChat_von, Boolean senderror, String von) {
		super();
		this.message = message;
		this.isMine = isMine;
		this.image = image;
		// The Boolean argument is unboxed here, so passing null throws a NullPointerException.
		this.senderror = senderror;
		this.isStatusMessage = false;
		this.von = von;
		this.gruppenChatVon = GruppenChat_von;
		firstload = true;
		messageid++;
	}

	/**
	 * Leaves image, von and gruppenChatVon null and firstload and senderror false.
	 */
	public Message(boolean isStatusMessage, CharSequence message) {
		super();
		this.message = message;
		this.isMine = false;
		this.isStatusMessage = isStatusMessage;
		messageid++;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isFirstload() {
		return firstload;
	}

	public void setFirstload(boolean firstload) {
		this.firstload = firstload;
	}

	public CharSequence getMessage() {
		return message;
	}

	public CharSequence getVon() {
		return von;
	}

	public boolean getError() {
		return senderror;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
	}

	public boolean isMine() {
		return isMine;
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	public boolean isStatusMessage() {
		return isStatusMessage;
	}

	public void setStatusMessage(boolean isStatusMessage) {
		this.isStatusMessage = isStatusMessage;
	}

	public static int getMessageid() {
		return messageid;
	}

	public static void setMessageid(int messageid) {
		Message.messageid = messageid;
	}

	public String getImage() {
		return image;
	}

	public String getGruppenChatVon() {
		return gruppenChatVon;
	}
}
