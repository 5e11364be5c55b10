/*
 * Lists the users who are online for the chat partner or group named by the "chatpartner" intent
 * extra. onCreate binds an adapter to the items list, then posts the partner name with the
 * WebView's cookies to getOnline.php and adds one Online entry for each JSON object under the keys
 * "i0", "i1", and so on. Each time the screen resumes, on2 sets the header label from the partner
 * name and registers a "NEW_GCM" receiver that jumps to UserdataActivity. onPause unregisters that
 * receiver, and isReceiverRegistered keeps the two calls in step. The back key and the back button
 * both return to MessageActivity with the same partner.
 */
package zenrero.chat;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineActivity extends ListActivity{
			
	Activity _activity;
	
	String chatpartner;
	
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	/**
	 * True only from the registration in on2 until the unregistration in onPause, so a second
	 * resume never registers a second receiver.
	 */
	private boolean isReceiverRegistered = false;
    private BroadcastReceiver receiver;
	
    AwesomeAdapterOnline adapter;
    /**
     * Backing list shared with the adapter; it changes only through addNewItem, which also
     * refreshes the list view.
     */
    ArrayList<Online> items = new ArrayList<Online>();
    RequestParams params = new RequestParams();
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE); 
        editor = prefs.edit();    
        
        // Hide the title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
     
        // Presently the app runs only in Portrait Mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        setContentView(R.layout.online);  
		this.getWindow().setBackgroundDrawableResource(R.drawable.test);	
		
        _activity = this;
        // The adapter holds the same items list, so entries added later show up once
        // notifyDataSetChanged is called.
        adapter= new AwesomeAdapterOnline(_activity, items, _activity);
        setListAdapter(adapter);
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-type", "application/json");
		
        // Session cookies that the WebView stored for the server are forwarded so that the request
        // is made as the logged-in user.
        String cookies = android.webkit.CookieManager.getInstance().getCookie("http://"+Conf.servername);
        client.addHeader("Cookie", cookies);
		
        String chatpartner = getIntent().getStringExtra("chatpartner");
        final RequestParams params = new RequestParams();
        // The partner name from the launching intent is the only request parameter.
        params.put("chatpartner", chatpartner);
			
        client.post("https://"+Conf.servername+"/smartphone/getOnline.php", params ,new AsyncHttpResponseHandler() {
			@Override
	    	public void onSuccess(String response) {
				try {	

					// If the response is not a JSON object, the outer catch logs the error and the
					// list stays empty.
					JSONObject myObject = new JSONObject(response);

					boolean stop=false;
					// Keys are read in order until the first lookup throws, with at most 1000
					// keys. Example: for {"i0":{...},"i1":{...}}, two users are added, then "i2"
					// is missing, stop becomes true and the loop ends. An entry that lacks any of
					// the four fields also ends the loop, so entries after it are not read.
					for(int i=0; stop==false && i<1000; i++)
					{
						try {
							JSONObject jsonhelp = myObject.getJSONObject("i"+i);
							addNewItem(new Online(jsonhelp.getString("username"), jsonhelp.getString("alter"), jsonhelp.getString("geschlecht"), jsonhelp.getString("aus")));
						} catch (Exception e) {
							stop=true;
						}
					}
							
						
					
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			@Override
			public void onFailure(Throwable e, String response) {				
				// On a network failure only a toast is shown and the list stays empty.
				make(getResources().getString(R.string.verbindungsfehler));
			}
		});	

    }
	
	
	 @Override
	    protected void onPause() {      
	          super.onPause();
	          // Pairs with the registration in on2, so broadcasts are handled only while the
	          // screen is in the foreground. An IllegalArgumentException from unregisterReceiver
	          // is ignored, and the flag is reset either way.
	          if(isReceiverRegistered) {
			            try {
			            	unregisterReceiver(receiver);
			            }
			            catch (IllegalArgumentException e)
			                {}
			            isReceiverRegistered = false;
	          }
	    }
	
	
	public void onResume() {
        super.onResume();
        // Runs on every resume, so the label and the receiver are restored after each pause.
        on2();
 }
	public void on2(){
        // The activity must be started with a "chatpartner" extra, because equals is called on it
        // below.
        final String partner=getIntent().getStringExtra("chatpartner");
        chatpartner=partner;
        TextView tvname = (TextView)_activity.findViewById(R.id.text_message);	
        // Maps group names to labels, for example "Gruppenchat5" shows "R4 - User". A name that is
        // not listed leaves the label from the layout unchanged.
        if(partner.equals("Gruppenchat"))
        {
        	tvname.setText("R1 - User");
        }
        else if(partner.equals("Gruppenchat2"))
        {
        	tvname.setText("R2 - User");
        }
        else if(partner.equals("Gruppenchat3"))
        {
        	tvname.setText("R3 - User");
        }
        else if(partner.equals("Gruppenchat4") || partner.equals("Gruppenchat5") || partner.equals("Gruppenchat6"))
        {
        	tvname.setText("R4 - User");
        }
        else if(partner.equals("Gruppenchat7") || partner.equals("Gruppenchat8") || partner.equals("Gruppenchat9") || partner.equals("Gruppenchat10"))
        {
        	tvname.setText("R5 - User");
        }
        else if(partner.equals("Gruppenchat11"))
        {
        	tvname.setText("R6 - User");
        }
        else if(partner.equals("Gruppenchat12"))
        {
        	tvname.setText("R7 - User");
        }
        else if(partner.equals("Gruppenchat13"))
        {
        	tvname.setText("R8 - User");
        }
        else if(partner.equals("Gruppenchat14"))
        {
        	tvname.setText("R9 - User");
        }
        if(!isReceiverRegistered) {
	        // Registriere GCM Receiver
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("NEW_GCM");
	        // A broadcast that carries a "gotochat" extra opens UserdataActivity for that user,
	        // passes "kommeVon" as "3" and the current partner as "help", then closes this screen.
	        // A broadcast without "gotochat" is ignored.
	        receiver = new BroadcastReceiver() {
	     
	             @Override
	             public void onReceive(Context context, Intent intent) {
	                  String gotochat = intent.getStringExtra("gotochat");
	                  if(gotochat!=null && partner!=null){
	                	  Intent myIntent = new Intent(_activity.getBaseContext(), UserdataActivity.class);
	          	          myIntent.putExtra("chatpartner", gotochat);
	          			  myIntent.putExtra("kommeVon", "3");
	          			  myIntent.putExtra("help", partner);
	          			  startActivityForResult(myIntent, 0);
	          			  System.gc();
	          			  finish();
	          		   }
	             }
	        };    
	        // Passing the permission means only broadcasters that hold C2D_MESSAGE can reach this
	        // receiver.
	        registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);    
	        isReceiverRegistered = true; 
        }
	}
	/**
	 * Called from the HTTP success callback, once for each parsed user.
	 */
	void addNewItem(Online m){
		items.add(m);
		adapter.notifyDataSetChanged();
	}
	//Bei Klick auf den Back Button wechseln wir wieder zur MessageActivity
	public void backButton(View v)
	 {     
		 // Does the same as the back key: reopens MessageActivity for the current partner and
		 // closes this screen.
		 Intent myIntent = new Intent(_activity, MessageActivity.class);
		 myIntent.putExtra("chatpartner", chatpartner);
		 startActivityForResult(myIntent, 0);
	   	 System.gc();
	   	 finish();
	 }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean eventProcessed = false; 
	  switch (keyCode) { 
	  
	  // The back key is consumed here. Every other key goes to the default handling.
	  case KeyEvent.KEYCODE_BACK: 
		  //Beim Druck auf die Back Taste zurueck zur MessageActivity
		  Intent myIntent = new Intent(_activity, MessageActivity.class);
		  myIntent.putExtra("chatpartner", chatpartner);
		  startActivityForResult(myIntent, 0);
		  System.gc();
		  finish();
		  eventProcessed = true;        		  
	  break; 
	      
	  default: 
	  eventProcessed = super.onKeyDown(keyCode, event); 
	  break; 
	  } 
	  return eventProcessed;     
	}
	public void startshop(View v)
	{
		 // Opens the shop on top of this screen without finishing it.
		 Intent myIntent = new Intent(_activity.getBaseContext(), SponsorPayActivity.class);
		 startActivityForResult(myIntent, 0);

	}
	//Es wird ein Toast-Objekt mit der Message erstellt
	public void make(String message)
    {
    	// Prefixing with "" turns a null message into the text "null" instead of failing.
    	Toast.makeText(this, ""+message, Toast.LENGTH_LONG).show();
    }
}
