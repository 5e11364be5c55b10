/*
 * Routes to another screen and then finishes. Each time it resumes, it reads intent extras, starts
 * the matching activity and closes itself. A chatpartner extra leads to the conversation screen or
 * the chat list, or to MainActivityNew with activityfinish set when no username is stored.
 * Non-empty restartChatauswahl or restartMain extras lead to the chat list or to MainActivityNew.
 * onPause and onDestroy unregister the receiver field only while isReceiverRegistered is true.
 */
package zenrero.chat;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class ClickNotiActivity extends ListActivity {
	
	Sqlite db = new Sqlite(this);
	public static String username = null;
	public static String chatpartner = null;
	static Random rand = new Random();
	EditText text;
	AwesomeAdapter adapter;   
	ArrayList<Message> messages = new ArrayList<Message>();
	private BroadcastReceiver receiver;
	
	static String sender;
	private boolean isReceiverRegistered = false;
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat);
      
	}
	
    @Override
	protected void onDestroy() {
		
	    super.onDestroy();
	    
	    if(isReceiverRegistered) {
	        try {
	        	unregisterReceiver(receiver);
	        } catch (IllegalArgumentException e) {
	            // Do nothing
	        }   
	        isReceiverRegistered = false;
	    }
	}
    
    @Override
	protected void onPause() {
	    super.onPause();
	    if(isReceiverRegistered) {
	        try {
	        	unregisterReceiver(receiver);
	        } catch (IllegalArgumentException e) {
	            // Do nothing
	        }   
	        isReceiverRegistered = false;
	    }
	}
	@Override
	public void onResume() {

	    super.onResume(); 
	    on2();
	}
	
	public void on2() {
		
		// This local chatpartner shadows the static field of the same name, and this method leaves
		// the static field unchanged.
		String chatpartner = getIntent().getStringExtra("chatpartner");
		// chatpartner wurde ausgelesen, daher jetzt entfernen, damit beim ertneuten Aufruf nicht mehr der Chatpartner vorhanden ist weil route Funktion aufgerufen wird
		getIntent().removeExtra("chatpartner");
		
		
		
		String restartchatauswahl = getIntent().getStringExtra("restartChatauswahl");
		String restartMain = getIntent().getStringExtra("restartMain");
		String vnNachrichten = getIntent().getStringExtra("vieleNeueNachrichten");
		
		// Values of three characters or fewer are ignored. For example, "abc" skips this branch
		// while "abcd" enters it.
		if(chatpartner != null && chatpartner.length() > 3) {
			final SharedPreferences prefs = getSharedPreferences("Chatro", MODE_PRIVATE);
			String username = null;
			username = prefs.getString("username", null);
			// Without a stored username, the user is sent to MainActivityNew instead of any chat
			// screen.
			if(username == null) {
				Intent myIntent = new Intent(getListView().getContext(), MainActivityNew.class);
				myIntent.putExtra("activityfinish","true");
				startActivityForResult(myIntent, 0);
				System.gc();
				finish();
	       	} else {
    			// Only the exact string "true" sends the user to the chat list instead of a single
    			// conversation.
    			if(vnNachrichten != null && vnNachrichten.equals("true")) {
    				Intent myIntent = new Intent(getListView().getContext(), ChatauswahlActivity.class);
					startActivityForResult(myIntent, 0);
					System.gc();
					finish();
    			} else {
    				Intent myIntent = new Intent(getListView().getContext(), MessageActivity.class);
    				myIntent.putExtra("chatpartner", chatpartner);
    				startActivityForResult(myIntent, 0);
    				System.gc();
    				finish();

    			}
	       	}
			
		}
		
		// These checks are independent of the branch above. finish only schedules closing, so
		// every matching extra starts its own activity.
		if(restartchatauswahl != null) {
			if(restartchatauswahl.length() > 0) {
				Intent myIntent = new Intent(getListView().getContext(), ChatauswahlActivity.class);
				startActivityForResult(myIntent, 0);
				System.gc();
				finish();
			}
	    }
		
		if(restartMain != null) {
			if(restartMain.length() > 0) {
				Intent myIntent = new Intent(getListView().getContext(), MainActivityNew.class);
				myIntent.putExtra("activityfinish","true");
				startActivityForResult(myIntent, 0);
				System.gc();
				finish();
			}
	    }
		
		
		
		// Reached in every case, so the activity closes even when no extra matched.
		System.gc();
		finish();
		
	}
	
	
	public void make(String e){
		Toast.makeText(this, ""+e, Toast.LENGTH_SHORT).show();
	}
	
}
