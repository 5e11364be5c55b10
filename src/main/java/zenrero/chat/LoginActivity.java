/*
 * Runs the login screen: a login request posts the trimmed credentials, the GCM registration id
 * and a device identifier to the server. On success it stores the returned session cookie and
 * polls Userdata on a background thread until prefs holds a username. Each step hands off through
 * "NEW_GCM" broadcasts caught by one receiver, which on2 registers on every resume and onPause or
 * onDestroy unregister, guarded by isReceiverRegistered. The receiver starts login when the
 * password field's enter action fires, and opens the chat selection or an error dialog when the
 * poll reports. Both progress dialogs are created in on2, so onResume must run before login.
 */
package zenrero.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity   { 
	
	/**
	 * Rebuilt on every login call, so values from an earlier attempt are not carried into a new
	 * request.
	 */
	RequestParams params = new RequestParams(); 
	
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor; 
	
    EditText textuser;  
    EditText textpass;
    
    /**
     * The telephony device id, or, when that is null or shorter than five characters, the last
     * account name matching an email pattern; posted with every login.
     */
    String deviceid;
    
    Activity _activity;
    /**
     * Read again on each resume in on2; it can be an empty string while registration is pending,
     * and it is posted as gcmid.
     */
    String regId;
    private BroadcastReceiver receiver;
    private boolean isReceiverRegistered =false;
    

	/**
	 * Shown during the profile poll after a status-1 login; the receiver dismisses it on success
	 * and hides it on failure.
	 */
	ProgressDialog progressBar;
	/**
	 * Shown while the login request is in flight; both response callbacks and the offline branch
	 * hide or dismiss it.
	 */
	ProgressDialog progressBar2;
	// The poll's result; on2 sends it again if it came while paused and the receiver was gone.
	Intent ergebnis;

	/**
	 * True only when the manufacturer string matches the checked name, ignoring case, on API
	 * levels 20 through 22; onCreate uses it to pick an alternate login layout.
	 */
	private static boolean isBrokenSonyDevice() {
	    return (Build.MANUFACTURER.equalsIgnoreCase("sony") && isBetweenAndroidVersions(
	        Build.VERSION_CODES.KITKAT_WATCH,
	        Build.VERSION_CODES.LOLLIPOP_MR1));
	}
	
	/**
	 * Inclusive at both ends: with min 20 and max 22, levels 20, 21 and 22 return true.
	 */
	private static boolean isBetweenAndroidVersions(int min, int max) {
	    return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
       	// The no-title feature has to be requested before any content view is set, so this must
       	// stay ahead of setContentView.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		_activity = this;
		
		prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
		editor = prefs.edit();

		if(isBrokenSonyDevice()){
			setContentView(R.layout.login_sony);
		}else{
			setContentView(R.layout.login);	
		}
		
		
		getWindow().setBackgroundDrawableResource(R.drawable.start2);
	    
		// Both checks run before on2 tries to register with GCM, which needs the device and
		// manifest to support it.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		
		// The sync manager instance has to exist before CookieSyncManager.getInstance().sync()
		// runs after a successful login.
		CookieSyncManager.createInstance(getBaseContext());

        textuser = (EditText) _activity.findViewById(R.id.benutzername);
        textpass = (EditText) _activity.findViewById(R.id.passwort);

        textpass.setOnEditorActionListener(new TextView.OnEditorActionListener(){
               	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               	boolean handled = false;
                   // Soft-keyboard search or done, or a hardware enter key-down, triggers login.
                   // It goes out as a broadcast, so login runs through the same receiver as the
                   // poll results; if no receiver is registered, nothing happens.
                   if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE  ||(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                   		Intent intent2 = new Intent();
                   		intent2.setAction("NEW_GCM");
                   	    intent2.putExtra("startlogin", "true");
                       _activity.sendBroadcast(intent2);  
                           handled = true;
                   }
						return handled;
			}
		});
		
    	//DeviceID
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if(tManager!=null){ 
        	deviceid = tManager.getDeviceId();
        }

        // When the telephony id is missing or shorter than five characters, each matching account
        // name overwrites deviceid, so the last match wins; any exception leaves deviceid as it
        // was.
        if(deviceid==null || deviceid.length()<5){
	  		try{
	  			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	  			Account[] accounts = AccountManager.get(getBaseContext()).getAccountsByType("com.google");
	  			for (Account account : accounts) {
	  			  if (emailPattern.matcher(account.name).matches()) {
	  			    String possibleEmail = account.name;
	  			    deviceid = possibleEmail;
	  			  }
	  			}
	  		}catch(Exception e){
	  		}
        }
    }

    @Override  
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. That exception is swallowed and the flag is reset, so on2 registers a fresh
		// receiver.
		if(isReceiverRegistered){
			try{
				unregisterReceiver(receiver);
			}catch(IllegalArgumentException e){
			}
			isReceiverRegistered = false;
		}
	}

	/**
	 * Unregistering here means the poll thread's result broadcast is lost if it arrives while
	 * paused, which is why on2 rebroadcasts ergebnis.
	 */
	protected void onPause(){
		super.onPause();
		if(isReceiverRegistered){
			try{
				unregisterReceiver(receiver);
			}catch(IllegalArgumentException e){
			}
			isReceiverRegistered = false;
		}
	}


	/**
	 * The view argument is never read, so the receiver can pass the content view. Requires
	 * progressBar2, which on2 creates. When offline, it shows the connection-error dialog, whose
	 * OK goes to the home screen and finishes.
	 */
	public void login(View v) {

		progressBar2.show();

		String username = textuser.getText().toString().trim();
		String password = textpass.getText().toString().trim();

	    if(checkInternetConnection(_activity)){
  
	    	// The arguments are the response-exception workaround flag, followed by the HTTP and
	    	// HTTPS ports.
	    	AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
	    	client.addHeader("Accept", "application/json");
        	client.addHeader("Content-type", "application/json");    
        
        	CookieSyncManager.createInstance(getBaseContext());
        	// The cookie stored for the http server address by an earlier login is sent back as
        	// the Cookie header.
        	String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
        	client.addHeader("Cookie", cookies);
        
        	                    params = new RequestParams();
                                params.add("username", username); 
                                params.add("password", password);  
                                params.add("gcmid", regId);  
                                params.add("deviceid", deviceid);  
    
        client.post("https://"+Conf.servername+"/smartphone/loginNew.php", params ,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                   
                                progressBar2.hide();
                    
                                try {
                                        // cookie is read before status is checked, so a reply
                                        // without it throws JSONException and ends in onFailure's
                                        // connection dialog, even for status 4.
                                        JSONObject myObject = new JSONObject(response);
                                        int status = myObject.getInt("status");
                                        String sessid = myObject.getString("cookie");
                                        // The codes are checked as separate ifs. Because status
                                        // holds one value, at most one branch runs, and an
                                        // unlisted code only hides progressBar2.
                                        if(status == 4){
                                            make2(getResources().getString(R.string.loginBenutzerOrPwWrong));  
                                        }
                                        if(status == 1){

					                        String urlForCookie = "http://"+Conf.servername;
					 						// max-age is 10 * 365 * 24 * 60 * 60 = 315,360,000
					 						// seconds, about ten years, so the session cookie
					 						// outlives app restarts.
					 						CookieManager.getInstance().setCookie(urlForCookie, "PHPSESSID="+sessid+";max-age=" + 10 * 365 * 24 * 60 * 60 + ";");
						 
						                    CookieSyncManager.getInstance().sync();
					
		                      				progressBar.show();
				
											// One fetch happens right away; the thread below
											// repeats it until the username pref appears.
											Userdata.getDataFromServer(_activity, getBaseContext());
											     
										    new Thread(new Runnable() {
										        public void run() {
										     
										     		// Each pass sleeps one second, then fetches again. i
										     		// reaches 16 on the sixteenth pass, which sets stop,
										     		// so the poll gives up after about 16 seconds.
										     		int i = 0;
										     		int stop = 0;
										        	try {
							  				        	while(prefs.getString("username", null)==null && stop < 1)
					  								{
					  									Thread.sleep(1000);
						 								Userdata.getDataFromServer(_activity, getBaseContext());
					  								    i++;
					  								    if(i>15){
					  								    	stop = 1;	
					  								    }
					  								}
													    // stop below 1 means the loop ended because prefs
													    // now holds a username. The outcome is stored in
													    // ergebnis before broadcasting, so a paused activity
													    // can still receive it on resume.
													    if(stop < 1){
										                    
										                		Intent intent2 = new Intent();
										                		intent2.setAction("NEW_GCM");
										                	    intent2.putExtra("profilfinish", "true");
										                    ergebnis = intent2;
										                    _activity.sendBroadcast(intent2);  
									
										                }else{

										                	//fehler weiterleiten
										                	Intent intent2 = new Intent();
										                	intent2.setAction("NEW_GCM");
											                intent2.putExtra("noprofil", "true");
											                ergebnis = intent2;
											                _activity.sendBroadcast(intent2);  
										                	
										                }
										        	}
										        	catch(Exception e){
										        	  e.printStackTrace();
										        	}
										        }
									    	}).start();
        
                                        } 
                                        if(status == 2){
                                            make2("Login for Samplechat disabled");  
                                        }    
                                        if(status == 3){
                                            make2(getResources().getString(R.string.loginGebannt));  
                                        }
                                        if(status == 5){
                                            make("no gcmid");  
                                        }
 
                                }catch (JSONException e){
                                	e.printStackTrace();
                                	// A reply that cannot be parsed is handled exactly like a
                                	// network failure.
                                	onFailure(e, response);
                                }   
                   
                }
                              
                                  @Override
                                  public void onFailure(Throwable e, String response) {
					       		 	// Any failure shows a non-cancelable dialog whose OK starts
					       		 	// MainActivityNew with activityfinish set and finishes this
					       		 	// screen.
					       		 	progressBar2.dismiss();
					                 	AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
						                builder.setMessage(getResources().getString(R.string.verbindungsfehler))
							               .setCancelable(false)
							               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							                    public void onClick(DialogInterface dialog, int id) {
					                  				Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
					                  				myIntent.putExtra("activityfinish", "true"); 
					                  				startActivityForResult(myIntent, 0);
					                  				System.gc();
					                  				finish();
							                        }
							                    });
						                AlertDialog alert = builder.create();
						                alert.show();
                                   
                                 
                                  }
                          });
	}else{
				progressBar2.dismiss();
		         	AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		              builder.setMessage(getResources().getString(R.string.verbindungsfehler))
		               .setCancelable(false)
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                          	// Offline, OK leaves for the home screen instead of moving to
		                          	// another app screen.
		                          	Intent intent = new Intent(Intent.ACTION_MAIN);
		               				intent.addCategory(Intent.CATEGORY_HOME);
		               				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		               				startActivity(intent);
		               			 	finish();
		                        }
		                    });
		                AlertDialog alert = builder.create();
		                alert.show();

			}
	}



   /**
    * on2 runs on every resume, re-registering the receiver that onPause removed.
    */
   public void onResume() {
   super.onResume();
   	on2();
    }
    
public void reg(View v) {
	// Replaces this screen with registration; finish() removes login from the back stack.
	Intent myIntent = new Intent(getBaseContext(), RegActivity.class);
  	startActivityForResult(myIntent, 0);
  	System.gc();
  	finish();
  }

public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back moves the whole task to the background instead of finishing, so the login
        	// screen stays as it was.
        	_activity.moveTaskToBack(true);
        	
           return true;
    }

    return super.onKeyDown(keyCode, event);
}


/**
 * Must run before login, because it sets regId, registers the receiver and creates the progress
 * dialogs.
 */
public void on2(){
//GCM      
    regId = GCMRegistrar.getRegistrationId(this);
         
    // An empty id means the device is not registered yet, so registration starts. regId stays
    // empty until a later resume reads it again.
    if (regId.equals("")) {
      GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
    }
        
    if(!isReceiverRegistered){
              IntentFilter filter = new IntentFilter();
            filter.addAction("NEW_GCM");
      receiver =  new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
		      try{
		        

		      // One broadcast can carry several extras; each is checked on its own, with
		      // startlogin first.
		      String profilfinish = intent.getStringExtra("profilfinish");
		      String noprofil = intent.getStringExtra("noprofil");
		      String startlogin = intent.getStringExtra("startlogin");
		      
		      if(startlogin != null){
		    	  login(getWindow().getDecorView().findViewById(android.R.id.content));
		      }
		      
			   if(profilfinish != null){
			  
					// Success clears ergebnis so a later resume doesn't resend it, then opens
					// ChatauswahlActivity and finishes.
					progressBar.dismiss();
					ergebnis = null;
			        Intent myIntent = new Intent(getBaseContext(), ChatauswahlActivity.class);
    				startActivityForResult(myIntent, 0);
    				System.gc();
    				finish();
			   }
			   
			   if(noprofil != null){
			  
					// Failure hides progressBar rather than dismissing it, and shows the
					// connection-error dialog that leads to MainActivityNew.
					progressBar.hide();
					ergebnis = null;
		         	AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		              builder.setMessage(getResources().getString(R.string.verbindungsfehler))
		               .setCancelable(false)
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                 				Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
		                  				myIntent.putExtra("activityfinish", "true"); 
		                  				startActivityForResult(myIntent, 0);
		                  				System.gc();
		                  				finish();
		                        }
		                    });
		                AlertDialog alert = builder.create();
		                alert.show();

			   }
		      }catch(Exception e){
		    	  
		      }
          }
      };
 
     // Only broadcasters holding the permission named by Manifest.permission.C2D_MESSAGE reach
     // this receiver, and the filter accepts only the NEW_GCM action.
     _activity.registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);  
     isReceiverRegistered =true;  
    }  

			// Made once, so a resume keeps the dialog that is showing.
			if (progressBar == null) {
				// show() followed by hide() leaves each dialog built but invisible, so later
				// callers only need show, hide or dismiss.
				progressBar = ProgressDialog.show(this, getResources().getString(R.string.bitteWarten),getResources().getString(R.string.laden));
				progressBar.setCancelable(false);
				progressBar.hide();
				 
				progressBar2 = ProgressDialog.show(this, getResources().getString(R.string.bitteWarten),getResources().getString(R.string.laden));
				progressBar2.setCancelable(false);
				progressBar2.hide();
			}
			// Rebroadcasts a poll result that arrived while paused; the receiver registered above
			// handles it.
			if (ergebnis != null) {
				sendBroadcast(ergebnis);
			}
}
  
/**
 * True only when an active network exists and reports both available and connected. The active
 * network info is fetched again for each check.
 */
public static boolean checkInternetConnection(Activity _activity) {
     ConnectivityManager conMgr = (ConnectivityManager) _activity.getSystemService(Activity.CONNECTIVITY_SERVICE);

     if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
           return true;
           } else {

                    return false;
  }
  }

public void make(String e){
     // Concatenating with an empty string turns a null message into the text "null" instead of
     // failing.
     Toast.makeText(this, ""+e, Toast.LENGTH_LONG).show();
}
/**
 * Shows e in a non-cancelable dialog whose OK only closes it; if building or showing the dialog
 * throws, the message falls back to a toast.
 */
public void make2(String e){
	try{
	AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
    builder.setMessage(e)
       .setCancelable(false)
       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
           
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
	}catch(Exception ex){
		  make(e);
		}
}

}
