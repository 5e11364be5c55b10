/*
 * Admin screen for checking profile pictures one user at a time. onCreate ends the process unless
 * the "isadmin" preference is "true". nextbutton asks pbildadmin.php for the next user, stores the
 * name in chatpartner, shows it, and loads that user's picture into the WebView; a horizontal
 * swipe of more than 200 pixels also calls nextbutton. jabutton posts chatpartner to
 * pbildloeschen.php and then moves on to the next user. open shows a menu of actions on
 * chatpartner: a 24-hour ban, the "Überprüftes Mitglied" mark, and permban for "superadmin". Each
 * ban runs only after the "Ja" entry of a confirmation list is picked.
 */
package zenrero.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PBildAdminActivity extends Activity {
	
	Activity _activity;
	/**
	 * The user under review. It is null until the first successful nextbutton call, and the
	 * actions in open and jabutton all act on it.
	 */
	public String chatpartner=null;
	/**
	 * Holds the user who was shown before the current one; nextbutton updates it just before
	 * replacing chatpartner.
	 */
	public String lastchatpartner =null;
	WebView webview;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        //Entferne den Activity Titel
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
     
        // Die App laeuft ausschliesslich im Portrait Modus
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        setContentView(R.layout.pbildadmin);
	
		 _activity = this;
		 webview = (WebView)findViewById(R.id.webView1);
		 SharedPreferences prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
		    // A missing preference returns null, and "true".equals(null) is false, so a missing
		    // value is treated as not admin. The toast is created, then the whole process exits.
		    String help  = prefs.getString("isadmin",null);
	    	if(!"true".equals(help))
	    	{
	    		make("kein Admin");
	    		System.exit(0);
	    	}
     }
	float touch;
	/**
	 * x position of the last ACTION_DOWN, compared with the x position at ACTION_UP to detect a
	 * swipe.
	 */
	float lasttouch;
	/**
	 * A swipe counts when the finger moves more than 200 pixels sideways in either direction.
	 * Example: down at x=100 and up at x=350 gives 300 > 200, so nextbutton runs; up at x=250
	 * gives only 150 and nothing happens. The event is still passed to super, so buttons and the
	 * WebView get their touches as usual.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
	    if(event.getAction() == MotionEvent.ACTION_DOWN) {
	           lasttouch = event.getX();
	    }
	    else if(event.getAction() == MotionEvent.ACTION_UP) {            
	              if(lasttouch+200<event.getX()) 
	              {
	            	  // The content view is passed only to match the View parameter that
	            	  // nextbutton takes.
	            	  nextbutton(getWindow().getDecorView().findViewById(android.R.id.content));
	              }
	              else if(lasttouch-200>event.getX()) 
	              {
	            	  nextbutton(getWindow().getDecorView().findViewById(android.R.id.content));
	              }
	    }
	     boolean ret = super.dispatchTouchEvent(event);
	     return ret;
	}
	public void open(View v)
    {	
    	//Bei Admin erscheint ein Dialog Feld mit allen Funktionen
    	SharedPreferences prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
    	// The admin flag is checked again, so for other users the menu button does nothing.
    	String isadmin  = prefs.getString("isadmin",null);
    	if("true".equals(isadmin))
    	{
    		make("Hallo Admin");
        	String help  = prefs.getString("username",null);
        	final CharSequence[] colors;
        	// The menu depends on the stored username. Only "superadmin" gets the fourth entry, so
        	// the which==3 branch can be reached only by that user.
        	if(help != null && help.equals("superadmin")){
        	colors = new CharSequence[] {"Profilbilder überprüfen","24 Stunden Bannen", "Überprüftes Mitglied", "permban"};
    		}
    		else{
    	        colors = new CharSequence[] {"Profilbilder überprüfen", "24 Stunden Bannen","Überprüftes Mitglied"}; 		
    		}
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		// Twenty entries, and only index 17 is "Ja". The ban and permban requests run only
    		// when that exact row is tapped, so the index checks below must change along with this
    		// array.
    		final CharSequence[] colors2 = new CharSequence[] {"Nein","Nein","Nein","Nein","Nein","Nein","Nein","Nein","Nein","Nein","Nein","Nein","Nein","Nein","Nein","Nein","Nein","Ja","Nein","Nein"}; 
    		// Index 0 sends isecht "1" and index 1 sends "0" to the member-mark request.
    		final CharSequence[] colors3 = new CharSequence[] {"Haken hinzufügen", "Haken entfernen"};
    		// builder2 serves both the ban and the permban confirmation. setItems is called again
    		// in each branch, so only the chosen branch's listener is attached when the list is
    		// shown.
    		final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
    		final AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
    		builder.setItems(colors, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, final int which) {  	  
    		         if(which==0)
    		         {	
       						 Intent myIntent = new Intent(_activity.getBaseContext(), PBildAdmin2Activity.class);
       						 startActivityForResult(myIntent, 0);
       						 System.gc();
       						 finish();
    		         }
    		         if(which==1)
    		         {
    	             	 builder2.setItems(colors2, new DialogInterface.OnClickListener() {
              		     public void onClick(DialogInterface dialog, int indexPressed) {  	  
       		         			if(indexPressed==17) //Ja
       		         			{
       		         			    AsyncHttpClient client = new AsyncHttpClient();
       		         		        client.addHeader("Accept", "application/json");
       		         		        client.addHeader("Content-type", "application/json");
       		         				        
       		         		        String cookies = android.webkit.CookieManager.getInstance().getCookie("http://"+Conf.servername);
       		         		        client.addHeader("Cookie", cookies);
       		         				
       		         		        RequestParams params = new RequestParams();
       		         		        params.put("chatpartner", chatpartner);    
       		         		     // The progress dialog opens before the request and can be
       		         		     // dismissed with back. Both callbacks hide it.
       		         		     AlertDialog.Builder alert = new AlertDialog.Builder(PBildAdminActivity.this);final ProgressDialog progressBarBan=ProgressDialog.show(PBildAdminActivity.this,"Please wait...","Blockieren..");alert.setNegativeButton( "Abbrechen" , new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {progressBarBan.hide();}});alert.setCancelable(true);
       	        		        progressBarBan.setCancelable(true);
       	        		     progressBarBan.show();

       		         		        // Sends only the chatpartner name. The success toast names the
       		         		        // same user.
       		         		        client.post("https://"+Conf.servername+"/smartphone/gban.php", params ,new AsyncHttpResponseHandler() {
       		         					@Override
       		         			    	public void onSuccess(String response) 
           		         				{
       		         						make(chatpartner+" wurde für 24 Stunden blockiert");
       	           		         			progressBarBan.hide();
       		         					}
       		         					@Override
       		         					public void onFailure(Throwable e, String response) {
       	           		         		progressBarBan.hide();
       		         						make("Verbindungsfehler");
       		       							}
       		       						});	
       		         			}

       		       				
       		         	}});
    		            builder2.show();
    		         }
	
    		         if(which==2)
        		         {
        	             	 // The list of add and remove choices opens; any pick sends a request,
        	             	 // and the index decides the isecht value.
        	             	 builder3.setItems(colors3, new DialogInterface.OnClickListener() {
                  		     public void onClick(DialogInterface dialog, int indexPressed) {  	  
           		         			if(indexPressed==0 || indexPressed==1) 
           		         			{
           		         			    AsyncHttpClient client = new AsyncHttpClient();
           		         		        client.addHeader("Accept", "application/json");
           		         		        client.addHeader("Content-type", "application/json");
           		         				        
           		         		        String cookies = android.webkit.CookieManager.getInstance().getCookie("http://"+Conf.servername);
           		         		        client.addHeader("Cookie", cookies);
           		         				
           		         		        RequestParams params = new RequestParams();
           		         		        params.put("chatpartner", chatpartner);    
           		         		        String isecht="1";
           		         		        // Example: tapping "Haken entfernen" (index 1) sends
           		         		        // isecht "0".
           		         		        if(indexPressed==1) isecht="0";
           		         		        params.put("isecht", isecht);
           		         		     AlertDialog.Builder alert = new AlertDialog.Builder(PBildAdminActivity.this);final ProgressDialog progressBarBan=ProgressDialog.show(PBildAdminActivity.this,"Please wait...","loading..");alert.setNegativeButton( "Abbrechen" , new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {progressBarBan.hide();}});alert.setCancelable(true);
           	        		        progressBarBan.setCancelable(true);
           	        		     progressBarBan.show();

           		         		        // On success the server response and a confirmation are
           		         		        // shown, then this screen is replaced by UserdataActivity
           		         		        // for the edited user, with the same name also passed as
           		         		        // "kommeVon".
           		         		        client.post("https://"+Conf.servername+"/smartphone/adduberpruftesMitglied.php", params ,new AsyncHttpResponseHandler() {
           		         				 @Override
           		         			public void onSuccess(String response) 
           		         			{
       		         						make(response);
           		         				    make(chatpartner+" wurrde erfolgreich bearbeitet");
           	           		         	    progressBarBan.dismiss();
           	           		         		
		         							Intent myIntent = new Intent(_activity.getBaseContext(), UserdataActivity.class);
		     								myIntent.putExtra("chatpartner", chatpartner);
		     								myIntent.putExtra("kommeVon", chatpartner);
		     								startActivityForResult(myIntent, 0);
		     								System.gc();
		     								finish();
           		         			}
           		         			@Override
           		         			public void onFailure(Throwable e, String response) 
           		         			{
           	           		         progressBarBan.hide();
           		         				  make("Verbindungsfehler");
           		       				}
           		       				});	
           		         			}
           		         	}});
        		            builder3.show();
         		         }
    		         
    		         if(which==3)
    		         {

    	             	 builder2.setItems(colors2, new DialogInterface.OnClickListener() {
              		     public void onClick(DialogInterface dialog, int indexPressed) {  	  
       		         			if(indexPressed==17) //Ja
       		         			{
       		         			    AsyncHttpClient client = new AsyncHttpClient();
       		         		        client.addHeader("Accept", "application/json");
       		         		        client.addHeader("Content-type", "application/json");  				        
       		         		        String cookies = android.webkit.CookieManager.getInstance().getCookie("http://"+Conf.servername);
       		         		        client.addHeader("Cookie", cookies);
       		         				
       		         		        RequestParams params = new RequestParams();
       		         		        params.put("chatpartner", chatpartner);    
       		         		     AlertDialog.Builder alert = new AlertDialog.Builder(PBildAdminActivity.this);final ProgressDialog progressBarBan=ProgressDialog.show(PBildAdminActivity.this,"Please wait...","permban..");alert.setNegativeButton( "Abbrechen" , new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {progressBarBan.hide();}});alert.setCancelable(true);
       	        		        progressBarBan.setCancelable(true);
       	        		     progressBarBan.show();

       		         		        // Same flow as the 24-hour ban, posted to permban.php instead.
       		         		        client.post("https://"+Conf.servername+"/smartphone/permban.php", params ,new AsyncHttpResponseHandler() {
       		         					@Override
       		         			    	public void onSuccess(String response) 
       		         					{
       		         						make(chatpartner+" perman erfolgreich");
       	           		         			progressBarBan.hide();
       		         					}
       		         					@Override
       		         						public void onFailure(Throwable e, String response) 
       		         						{
       	           		         		progressBarBan.hide();
       		         						make("Verbindungsfehler");
       		       							}
       		       						});	
       		         			}
       		         	}});
    		            builder2.show();

    		         }
    		  }});
    		builder.show();
    	}
    }
	public void jabutton(View v)
    {
		// Nothing happens until nextbutton has loaded a user, because chatpartner is null before
		// that.
		if(chatpartner!=null)
		{
			//Profilbild des aktuellen Nutzers loeschen
			 AsyncHttpClient client = new AsyncHttpClient();
		     client.addHeader("Accept", "application/json");
		     client.addHeader("Content-type", "application/json");	
		     // The CookieSyncManager instance is created before the WebView cookie store is read
		     // for the request header.
		     CookieSyncManager.createInstance(this);
		     String cookies = android.webkit.CookieManager.getInstance().getCookie("http://"+Conf.servername);
		     client.addHeader("Cookie", cookies);
			 RequestParams params = new RequestParams();
			 params.add("chatpartner", chatpartner);
			 
			 
		    AlertDialog ad = new AlertDialog.Builder(PBildAdminActivity.this).create();
			// The dialog cannot be dismissed by back or by an outside touch. Its Cancel button is
			// the only way out while the request runs: it opens ClickNotiActivity with
			// "restartMain" set to "yes" and closes this screen.
			final ProgressDialog progressBar = new ProgressDialog(PBildAdminActivity.this);
			progressBar.setMessage("Lade...");
			progressBar.setTitle("Bitte warten..");
			progressBar.setCancelable(false);
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {	       
					@Override
					public void onClick(DialogInterface dialog, int which) {
								
						Intent myIntent = new Intent(_activity.getBaseContext(), ClickNotiActivity.class);
						myIntent.putExtra("restartMain", "yes");
						startActivityForResult(myIntent, 0);
						System.gc();
						finish();
				}							    		
			});	  
			progressBar.show();

		     // After a successful delete the next user is loaded right away. On failure the same
		     // user stays shown.
		     client.post("https://"+Conf.servername+"/smartphone/pbildloeschen.php", params ,new AsyncHttpResponseHandler() {
					@Override
			    	public void onSuccess(String response) {
						progressBar.hide();

						make("gelöscht");
						nextbutton(getWindow().getDecorView().findViewById(android.R.id.content));
					}
					@Override
					public void onFailure(Throwable e, String response) {
						progressBar.hide();
						make("Verbindungsfehler");
					}
				});		 
		}

    }
	/**
	 * Loads the next user to check; it sends no parameters, so the server picks the user. The View
	 * argument is not read, which lets the swipe handler and jabutton call it directly.
	 */
	public void nextbutton(View v)
	{
		//Naechstes zu pruefendes Profilbild laden
		 AsyncHttpClient client = new AsyncHttpClient();
	     client.addHeader("Accept", "application/json");
	     client.addHeader("Content-type", "application/json");	
	     CookieSyncManager.createInstance(this);
	     String cookies = android.webkit.CookieManager.getInstance().getCookie("http://"+Conf.servername);
	     client.addHeader("Cookie", cookies);
		 RequestParams params = new RequestParams();
					 
		    AlertDialog ad = new AlertDialog.Builder(PBildAdminActivity.this).create();
			final ProgressDialog progressBar = new ProgressDialog(PBildAdminActivity.this);
			progressBar.setMessage("Lade...");
			progressBar.setTitle("Bitte warten..");
			progressBar.setCancelable(false);
			progressBar.setCanceledOnTouchOutside(false);
			// Cancel leaves through ClickNotiActivity, in the same way as in jabutton.
			progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {	       
					@Override
					public void onClick(DialogInterface dialog, int which) {
								
						Intent myIntent = new Intent(_activity.getBaseContext(), ClickNotiActivity.class);
						myIntent.putExtra("restartMain", "yes");
						startActivityForResult(myIntent, 0);
						System.gc();
						finish();
				}							    		
			});	  
			progressBar.show();

		     client.post("https://"+Conf.servername+"/smartphone/pbildadmin.php", params ,new AsyncHttpResponseHandler() {
					@Override
			    	public void onSuccess(String response) {
						progressBar.hide();
						try {
							JSONObject myObject = new JSONObject(response);
							// The previous name is saved before it is overwritten. If the response
							// has no "chatpartner" key, getString throws first, so chatpartner
							// keeps the old user and a toast appears.
							lastchatpartner= chatpartner;
							chatpartner=myObject.getString("chatpartner");		
							TextView t1 = (TextView) findViewById(R.id.text_message);
							t1.setText(chatpartner);
							// The picture is loaded straight into the WebView, with the user name
							// passed as the "user" query parameter.
							webview.loadUrl("https://"+Conf.servername+"/smartphone/getProfilbild.php?user="+chatpartner);
						} catch (JSONException e) {
							e.printStackTrace();
							make("Verbindungsfehler");
						}
					}
					@Override
					public void onFailure(Throwable e, String response) {
						progressBar.hide();
						make("Verbindungsfehler");
					}
				});		 
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean eventProcessed = false; 
	  switch (keyCode) { 
	  
	  // The back key goes to ChatauswahlActivity and closes this screen. Every other key goes to
	  // the default handling.
	  case KeyEvent.KEYCODE_BACK: 
		  //Beim Druck auf die Back Taste zurueck zur Chatauswahl
		  Intent myIntent = new Intent(_activity.getBaseContext(), ChatauswahlActivity.class);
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
	
	public void make(String message)
    {
    	// As in OnlineActivity, a null message is shown as the text "null".
    	Toast.makeText(this, ""+message, Toast.LENGTH_LONG).show();
    }
}
