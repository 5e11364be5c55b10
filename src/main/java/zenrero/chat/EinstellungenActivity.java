/*
 * Keeps two notification switches as small files, setNotiPN.txt and setNotiG.txt, in the Chatro
 * folder on external storage, and shows them as checkBox1 and checkBox2. onCreate makes sure both
 * files exist, reads them into the fields and ticks the boxes to match. save writes the current
 * box states back and returns to ChatauswahlActivity. exit and the back key return to the same
 * screen without writing. GCMIntentService reads these files with the same '''x''' parsing, so
 * both sides depend on that format.
 */
package zenrero.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class EinstellungenActivity extends Activity {

	/**
	 * Set to this in onCreate and used as the context for toasts and intents.
	 */
	Activity _activity;
	// As in GCMIntentService, a file that can't be read counts as enabled.
	boolean getNotiG = true;
	/**
	 * Filled only by onCreate to tick the boxes; save reads the checkboxes directly, not these
	 * fields.
	 */
	boolean getNotiPN = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu);
		_activity = this;
		
		// mkdir creates only the last folder level and its result is not checked, so a missing
		// folder surfaces later as an exception.
		File imageStorageDir = new File(
				Environment
						.getExternalStorageDirectory(),
				"Chatro");

		if (!imageStorageDir.exists()) {
			imageStorageDir.mkdir();
		}
		String fName = imageStorageDir + File.separator + "setNotiPN.txt";
		String fName2 = imageStorageDir + File.separator + "setNotiG.txt";
		
		File get = new File(fName);
		File get2 = new File(fName2);
		if(!get.exists() || !get2.exists()){
			try {
				// Only the file that is missing gets the default; the other keeps its choice.
				if(get.createNewFile()){
					FileOutputStream fos = new FileOutputStream(get);
					OutputStreamWriter out = new OutputStreamWriter(fos);
					out.write("'''1'''");
					out.close();
					fos.close();
				}
				
				if(get2.createNewFile()){
					FileOutputStream fos2 = new FileOutputStream(get2);
					OutputStreamWriter out2 = new OutputStreamWriter(fos2);
					out2.write("'''1'''");
					out2.close();
					fos2.close();
				}
			} catch (Exception e) {
				Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
		// A stored "'''1'''" is read back as "'''1'''\n" and split on ''' into "", "1" and "\n",
		// so split[1] holds the flag.
		try {
			String activated = getStringFromFile(fName);
			String[] split = activated.split("'''");
			// An empty file yields only one element, so this throws and the catch keeps the
			// defaults; a failure on the first file also skips reading the second.
			activated = split[1];
			if(activated.equals("1")){
				getNotiPN = true;
			}else{
				getNotiPN = false;
			}
			
			String activated2 = getStringFromFile(fName2);
			String[] split2 = activated2.split("'''");
			activated2 = split2[1];
			if(activated2.equals("1")){
				getNotiG = true;
			}else{
				getNotiG = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		CheckBox cbNotiPN = (CheckBox)findViewById(R.id.checkBox1);
		CheckBox cbNotiG = (CheckBox)findViewById(R.id.checkBox2);
		if(getNotiPN){
			cbNotiPN.setChecked(true);
		}else{
			cbNotiPN.setChecked(false);
		}
		if(getNotiG){
			cbNotiG.setChecked(true);
		}else{
			cbNotiG.setChecked(false);
		}
	}
	/**
	 * Leaves without writing, so box changes made on this screen are dropped.
	 */
	public void exit(View v){
		Intent myIntent = new Intent(_activity.getBaseContext(), ChatauswahlActivity.class);
		startActivityForResult(myIntent, 0);
		System.gc();
		finish();
	}
	public void save(View v){

		CheckBox cbNotiPN = (CheckBox)findViewById(R.id.checkBox1);
		CheckBox cbNotiG = (CheckBox)findViewById(R.id.checkBox2);
		
		File imageStorageDir = new File(
				Environment
						.getExternalStorageDirectory(),
				"Chatro");

		if (!imageStorageDir.exists()) {
			imageStorageDir.mkdir();
		}
		String fName = imageStorageDir + File.separator + "setNotiPN.txt";
		String fName2 = imageStorageDir + File.separator + "setNotiG.txt";
		
		File get = new File(fName);
		File get2 = new File(fName2);
		// createNewFile returns false for existing files, but FileOutputStream truncates them
		// anyway, so each file ends up holding exactly one value.
		try {
			get.createNewFile();
			get2.createNewFile();
			
			
			FileOutputStream fos = new FileOutputStream(get);
			OutputStreamWriter out = new OutputStreamWriter(fos);
			FileOutputStream fos2 = new FileOutputStream(get2);
			OutputStreamWriter out2 = new OutputStreamWriter(fos2);
			
			// A ticked box stores '''1''', anything else '''0''', the only values the readers
			// compare against.
			if(cbNotiPN.isChecked()){
				out.write("'''1'''");
				out.close();
				fos.close();
			}else{
				out.write("'''0'''");
				out.close();
				fos.close();
			}
			
			if(cbNotiG.isChecked()){
				out2.write("'''1'''");
				out2.close();
				fos2.close();
			}else{
				out2.write("'''0'''");
				out2.close();
				fos2.close();
			}
			
			make("Einstellungen gespeichert");
			
			Intent myIntent = new Intent(_activity.getBaseContext(), ChatauswahlActivity.class);
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();
		} catch (Exception e) {
			Toast.makeText(_activity, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Back behaves like exit: it opens ChatauswahlActivity, finishes this screen and consumes the
	 * key by returning true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK)
		{
			Intent myIntent = new Intent(
				_activity.getBaseContext(), ChatauswahlActivity.class);
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	public void make(String str){
		Toast.makeText(this, ""+str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws if the file is missing or unreadable, and callers rely on that to fall back to their
	 * defaults.
	 */
	public static String getStringFromFile (String filePath) throws Exception 
	{
	    File fl = new File(filePath);
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    fin.close();        
	    return ret;
	}
	            
	/**
	 * Every line, the last one too, gets "\n" appended, and the platform default charset is used;
	 * closing the reader also closes the stream passed in.
	 */
	public static String convertStreamToString(InputStream is) throws Exception 
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;

	    while ((line = reader.readLine()) != null) 
	      sb.append(line).append("\n");

	    reader.close();
	    return sb.toString();
	}
}
