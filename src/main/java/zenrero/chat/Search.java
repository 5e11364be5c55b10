/*
 * Holds two parallel sets of data in one object, the second set suffixed with 2, each with a name,
 * a bild string, alter and aus ints, an online flag and a Bitmap. Plain getters and setters read
 * and write the fields, and bitmaprecycle frees both bitmaps.
 */
package zenrero.chat;

import android.graphics.Bitmap;

public class Search {
	String bild = null;
	String name = null;
	boolean online = false;
	int alter = 0;
	int aus = 0;
	Bitmap bitmap = null;
    String bild2 = null;
	String name2 = null;
	boolean online2 = false;
	int alter2 = 0;
	int aus2 = 0;
	Bitmap bitmap2 = null;

	/**
	 * The parameter order differs from the field order: name comes before bild in each set.
	 */
	public Search(String name, String bild, int alter, int aus,
			boolean online, Bitmap bitmap, String name2, String bild2, int alter2, int aus2, boolean online2, Bitmap bitmap2) {
		this.bild = bild;
		this.alter = alter;
		this.aus = aus;
		this.name = name;
		this.online = online;
		this.bitmap = bitmap;
		this.bild2 = bild2;
		this.alter2 = alter2;
		this.aus2 = aus2;
		this.name2 = name2;
		this.online2 = online2;
		this.bitmap2 = bitmap2;		
	}
	
	/**
	 * Each recycle sits in its own try, so a null first bitmap, whose call throws and is caught,
	 * does not skip the second; both fields are nulled afterwards, so the getters then return null
	 * rather than a recycled bitmap.
	 */
	public void bitmaprecycle(){
		try{bitmap.recycle();}catch(Exception e){}
		try{bitmap2.recycle();}catch(Exception e){}
		bitmap = null;
		bitmap2 = null;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public Bitmap getBitmap2() {
		return bitmap2;
	}

	public void setBitmap2(Bitmap bitmap2) {
		this.bitmap2 = bitmap2;
	}

	public String getBild2() {
		return bild2;
	}

	public void setBild2(String bild2) {
		this.bild2 = bild2;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public boolean isOnline2() {
		return online2;
	}

	public void setOnline2(boolean online2) {
		this.online2 = online2;
	}

	public int getAlter2() {
		return alter2;
	}

	public void setAlter2(int alter2) {
		this.alter2 = alter2;
	}

	public int getAus2() {
		return aus2;
	}

	public void setAus2(int aus2) {
		this.aus2 = aus2;
	}	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public String getBild() {
		return bild;
	}

	public void setBild(String bild) {
		this.bild = bild;
	}

	public int getAlter() {
		return alter;
	}

	public void setAlter(int alter) {
		this.alter = alter;
	}

	public int getAus() {
		return aus;
	}

	public void setAus(int aus) {
		this.aus = aus;
	}

}
