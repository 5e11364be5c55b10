/*
 * Holds one entry with the string fields chatpartner, alter, geschlecht and aus. It also carries a
 * Bitmap that stays null until setBitmap is called, and a firstload flag that the constructor sets
 * to true.
 */
package zenrero.chat;

import android.graphics.Bitmap;

public class Online {
	String chatpartner,alter,geschlecht,aus;
	Bitmap bitmap;
	/**
	 * Starts true for every new instance and changes only through setFirstload.
	 */
	boolean firstload;
	public Online(String chatpartner,String alter,String geschlecht,String aus){
		  this.chatpartner = chatpartner;
		  this.alter = alter;
		  this.geschlecht = geschlecht;
		  this.aus = aus;
		  this.firstload = true;
	}
	public String getAlter() {
		return alter;
	}
	public void setAlter(String alter) {
		this.alter = alter;
	}
	
	public String getChatpartner() {
		return chatpartner;
	}
	public void setChatpartner(String chatpartner) {
		this.chatpartner = chatpartner;
	}
	public String getGeschlecht() {
		return geschlecht;
	}
	public void setGeschlecht(String geschlecht) {
		this.geschlecht = geschlecht;
	}
	public String getAus() {
		return aus;
	}
	public void setAus(String aus) {
		this.aus = aus;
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
	
}
