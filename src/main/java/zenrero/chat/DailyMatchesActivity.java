/*
 * Shows one match fetched from the server and lets the user like it, which sends a chat request,
 * or dislike it, which relaunches this activity. On every resume, on2 posts to getDailyMatch.php
 * with the stored session cookie, copies the reply into the static fields, fills the views and
 * fetches the profile picture in a second request. The like handler then reads the username that
 * on2 last stored, so the two share state through those static fields. Server failures, the
 * progress dialog's cancel button and the back key all finish this activity and open another one.
 */
package zenrero.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyMatchesActivity extends Activity {
	
	/**
	 * These static fields hold the last match that on2 parsed and outlive the activity, so a
	 * relaunched instance still sees the previous match until its own on2 reply arrives.
	 */
	public static String username=null;
	public static String geschlecht=null;
	public static String aus=null;
	public static String alter=null;
	public static String chatpartner=null;
	public static String ubermich=null;
	/**
	 * Starts as "0" and is replaced by the "isEcht" value of each successful on2 reply.
	 */
	public static String isEcht="0"; 

	/**
	 * Kept so the anonymous handlers and dialog listeners can reach the activity, since inside
	 * them this refers to the handler.
	 */
	Activity _activity;
	
    ImageView imageOnline;
    ImageView imagePro;
    
    
    public SharedPreferences prefs;
    public Editor editor;
	
	Sqlite db = new Sqlite(this);
	
	private BroadcastReceiver receiver;
	/**
	 * onPause and onDestroy read this flag to unregister the receiver only once and then clear it.
	 */
	private boolean isReceiverRegistered = false;
	
	
	/**
	 * Sets up the window and layout and caches the two badge views; loading the match is left to
	 * onResume.
	 */
	public void onCreate(Bundle savedInstanceState)  
	{ 
		// The fullscreen flag is set before super.onCreate and the no-title feature before
		// setContentView; Android rejects a feature requested after the content is set.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		this.setContentView(R.layout.daily_matches2);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.getWindow().setBackgroundDrawableResource(R.drawable.test);
		_activity = this;

	
		prefs= this.getSharedPreferences("Chatro",Context.MODE_PRIVATE);
		editor=prefs.edit();
		
		imageOnline = (ImageView) findViewById(R.id.ImageView01);
		imagePro = (ImageView) findViewById(R.id.imageView3);
		
		// The badges stay hidden unless on2 shows them; on2 hides them again for a
		// match without them, so a badge from the previous match never carries over.
		imageOnline.setVisibility(View.GONE);
		imagePro.setVisibility(View.GONE);

		
	}
	
	
	
    /**
     * Sends a chat request for the match on screen and reports the server's "fail" code in a
     * dialog.
     */
    public void like(View v) {


  	
				
					 
		
				   // Nothing is sent before any match has been loaded (null), or when the server
				   // said there was none (the text "null").
				   if(username!=null)
				   {
				       if(!username.equals("null"))
				       {
				          
					      // The loopj constructor here takes the NoHttpResponse workaround switch
					      // (off) and the plain and TLS ports (80 and 443).
					      AsyncHttpClient client = new AsyncHttpClient(false,80,443);

						     client.addHeader("Accept", "application/json");
	                         client.addHeader("Content-type", "application/json");
						     
						     // The cookie is read for the plain http host, but it is attached to
						     // the https request below so the server sees the same session.
						     String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
							 client.addHeader("Cookie", cookies);
					          
								RequestParams params= new RequestParams();
					            params.put("chatpartner", username);
					            // The dailyMatch flag marks the request as coming from this screen
					            // rather than an ordinary chat request.
					            params.put("dailyMatch", "1");
								              
							   final ProgressDialog progressBarBan;
				               AlertDialog.Builder alert;
				               alert = new AlertDialog.Builder(this);
				               // Shown at once and hidden in both callbacks, so it stays up for
				               // the whole round trip.
				               progressBarBan=ProgressDialog.show(DailyMatchesActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden)); 
				 	           alert.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
				 			   public void onClick(DialogInterface dialog, int id) { 
				 				   progressBarBan.hide();
				           		      
				           	      }
				 		        }); 
				 		       
					           alert.setCancelable(true);
					           progressBarBan.setCancelable(true);
					           progressBarBan.show();
									  
					          
					          client.post("https://"+Conf.servername+"/smartphone/addChatanfrage.php",params, new AsyncHttpResponseHandler() { 
					            	                            	    

					              
					              @Override
								public void onSuccess(String response) {
									try {
										JSONObject myObject = new JSONObject(response); 
							            // getString throws JSONException when "fail" is absent,
							            // which leads to the connection-error toast below.
							            String fail=myObject.getString("fail"); 
									              
							           // Code "1" only informs the user; the same match stays on
							           // screen.
							           if(fail.equals("1"))
							           { 
							           AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
							           builder.setMessage(getResources().getString(R.string.profil8))
							           .setCancelable(false)
							           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							        	   public void onClick(DialogInterface dialog, int id) {
							           }});
							           
							           AlertDialog alert = builder.create();
							           alert.show();
							           
							           
							           
							           }
							              
									   // Code "2" shows profil9, and OK relaunches this activity
									   // so that on2 runs again in the new instance.
									   if(fail.equals("2"))
									   { 
										   AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
								           builder.setMessage(getResources().getString(R.string.profil9))
								           .setCancelable(false)
								           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
								        	   public void onClick(DialogInterface dialog, int id) {
								   	               Intent myIntent = new Intent(_activity.getBaseContext(), DailyMatchesActivity.class);
								   		           startActivityForResult(myIntent, 0);
								   		           System.gc();
								                   finish();

											   
								           }});
								           
								           AlertDialog alert = builder.create();
								           alert.show();
								           
								           
									   
									   }
									   
									   // Code "0" shows profil15 and, like "2", relaunches on OK;
									   // any other code shows no dialog at all.
									   if(fail.equals("0"))
									   { 
									   AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
							           builder.setMessage(getResources().getString(R.string.profil15))
							           .setCancelable(false)
							           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							        	   public void onClick(DialogInterface dialog, int id) {
							   	               Intent myIntent = new Intent(_activity.getBaseContext(), DailyMatchesActivity.class);
							   		           startActivityForResult(myIntent, 0);
							   		           System.gc();
							                   finish();

							           }});
							           
							           AlertDialog alert = builder.create();
							           alert.show();
							           
									   }
									
									
									} catch (JSONException e) {
										e.printStackTrace();
										make(getResources().getString(R.string.verbindungsfehler));
									} 
								
								   // Runs after the try/catch, so the spinner is hidden whether or
								   // not the reply parsed.
								   progressBarBan.hide();
					    	   }

								@Override
								public void onFailure(Throwable e, String response) {

									// A network or HTTP failure hides the spinner and shows a
									// toast; the current match stays.
									progressBarBan.hide();
							        make(getResources().getString(R.string.verbindungsfehler));
								}
					    	  
					      });
				          
					        
					      }
				      }
				  
					  
		
    
	}
	
    
    /**
     * Relaunches this activity and finishes the current one, so the new instance's onResume
     * fetches a match again; no request is sent for the disliked user.
     */
    public void dislike(View v) {

          Intent myIntent = new Intent(_activity.getBaseContext(), DailyMatchesActivity.class);
          startActivityForResult(myIntent, 0);
          System.gc();
          finish();

  	
        
    }
    
    
    /**
     * Unregisters the receiver only if the flag says it is registered. An
     * IllegalArgumentException, which Android throws for a receiver that is not registered, is
     * swallowed.
     */
    protected void onDestroy() {
   	    super.onDestroy();

   	    if (isReceiverRegistered) {
   	        try {
               unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
   	        isReceiverRegistered = false;
   	    }
   	}
   	
 
   	/**
   	 * Same guarded unregister as onDestroy, so after either one runs the flag is false and the
   	 * other does nothing.
   	 */
   	protected void onPause() {
   	    super.onPause();
  	        
  	    if (isReceiverRegistered) {
  	        try {
                   unregisterReceiver(receiver);
               } catch (IllegalArgumentException e) {
               }
  	        isReceiverRegistered = false;
  	    }
  	}
   	
    
    /**
     * Reloads the match every time the activity returns to the foreground, not only on first
     * start.
     */
    public void onResume() {
  	    super.onResume();

  	   
        on2();
        
     }
   	
 	/**
 	 * Fetches a match, stores it in the static fields and fills the views, or leaves for
 	 * ChatauswahlActivity when there is none or the request fails.
 	 */
 	public void on2()
	{
		
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
	     client.addHeader("Accept", "application/json");
	     client.addHeader("Content-type", "application/json");
	     
         // Creates the cookie sync singleton before the cookie store is read, as older Android
         // versions require.
         CookieSyncManager.createInstance(this); 
         
		 String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername); 
		 client.addHeader("Cookie", cookies);
		 
		  RequestParams params= new RequestParams();
		     
	       
	     new AlertDialog.Builder(this).create();
	           
	           final ProgressDialog progressBar2;
	            progressBar2 = new ProgressDialog(this);  
	            progressBar2.setMessage(getResources().getString(R.string.bitteWarten));
	            progressBar2.setTitle(getResources().getString(R.string.laden));
	            // Cancelling does not stop the request; it opens ClickNotiActivity with
	            // restartMain set to "yes" and finishes this screen.
	            progressBar2.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {


				         
				         Intent myIntent = new Intent(_activity.getBaseContext(), ClickNotiActivity.class);
						 myIntent.putExtra("restartMain", "yes");
						 startActivityForResult(myIntent, 0);
						 finish();
						     	     
				    }
			    });	 
				 
	           progressBar2.show();
	           
	           
	          
	           
	           
	           // The request carries no parameters; the server picks the match from the session
	           // cookie.
	           client.post("https://"+Conf.servername+"/smartphone/getDailyMatch.php", params, new AsyncHttpResponseHandler() { 
	             
				@Override
				public void onSuccess(String response) { 
	   				    
				     progressBar2.hide();

				     JSONObject myObject;
					try {
						myObject = new JSONObject(response);
						// getString throws if any of these keys is missing, so one absent field
						// sends the whole reply to the catch block and no view is updated.
						username= myObject.getString("username"); 
						geschlecht=myObject.getString("geschlecht");
						aus=myObject.getString("aus");
						alter=myObject.getString("alter");
						ubermich=myObject.getString("ubermich");
						String isPro=myObject.getString("isPro");
						isEcht=myObject.getString("isEcht");
						String online=myObject.getString("online");
						// Read only so that a reply lacking "adminmessage" is treated as
						// malformed; the value is discarded.
						myObject.getString("adminmessage");
											
					
						// org.json returns the text "null" for a JSON null, so this is the
						// no-match case: dm1/dm2 is shown and OK leads to ChatauswahlActivity.
						if(username.equals("null"))
						{
							
							 AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
					           builder.setMessage(getResources().getString(R.string.dm1)).setTitle(getResources().getString(R.string.dm2))
					           .setCancelable(false)
					           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					        	   public void onClick(DialogInterface dialog, int id) {
						   	           Intent myIntent = new Intent(_activity, ChatauswahlActivity.class);
									   startActivityForResult(myIntent, 0);
							           System.gc();
						               finish();
						
					           }});
					           
					           AlertDialog alert = builder.create();
					           alert.show();
							
						}
						else if(username.equals("3"))
						{
							
							 AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
					           builder.setMessage(getResources().getString(R.string.dm3)).setTitle(getResources().getString(R.string.dm4))
					           .setCancelable(false)
					           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					        	   public void onClick(DialogInterface dialog, int id) {
						   	           Intent myIntent = new Intent(_activity, ChatauswahlActivity.class);
									   startActivityForResult(myIntent, 0);
							           System.gc();
						               finish();
						
					           }});
					           
					           AlertDialog alert = builder.create();
					           alert.show();
							
						}
						else
						{
						
						
	                        // The picture is looked up by username, so a name is inserted into the
	                        // path as it comes from the server.
	                        String download_image = "http://"+Conf.servername+"/smartphone/Profilbild/"+username+".jpg";

							final ProportionalImageView profilbild = (ProportionalImageView) _activity.findViewById(R.id.imageView1);
	                        
	     					AsyncHttpClient client = new AsyncHttpClient(); 
	     					client.get(download_image, null, new AsyncHttpResponseHandler() {
	     						
	     						@Override
	     						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	     							try {
	     								

	     								// A failed download shows the placeholder; any exception
	     								// here is ignored so the rest of the profile still shows.
	     								profilbild.setImageResource(R.drawable.no);
	     								  
	     								 } catch (Exception ex) {
	     							}

	     						}

	     						@Override
	     						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	     							// decodeByteArray returns null for bytes that are not an
	     							// image, which leaves the view empty.
	     							Bitmap image2= BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
	                              profilbild.setImageBitmap(image2);

	                              
	     						}

	     					});
	     					
	     						
	     					TextView tvusername = (TextView) _activity.findViewById(R.id.TextView01);
						    TextView tvalter = (TextView) _activity.findViewById(R.id.textView1);
						    ImageView imggeschlecht = (ImageView) _activity.findViewById(R.id.imageView2);
						    TextView text4 = (TextView) _activity.findViewById(R.id.TextView02);
						    TextView tvubermich = (TextView) _activity.findViewById(R.id.TextView04);

						    // Each badge is set in both directions, so a "0" reply hides a badge
						    // the previous match had shown.
						    if(online.equals("1"))
						    {
						    	imageOnline.setVisibility(View.VISIBLE);
						    }
						    else
						    {
						    	imageOnline.setVisibility(View.GONE);
						    }
						   
						 
						    if(isPro.equals("1"))
						    {
						    	imagePro.setVisibility(View.VISIBLE);
						    }
						    else
						    {
						    	imagePro.setVisibility(View.GONE);
						    }
						    
						    
						    // Always true here, because getString never returns null.
						    if(username!=null)
	    					{
	    						tvusername.setText(username);
	    					}
						    
						    // Only a "geschlecht" value other than "m" or "w" clears this flag.
						    // When it is cleared, the location and age below both fall back to
						    // "Keine Angabe", and the gender image keeps whatever the layout had.
						    boolean data=true;
						    if(geschlecht!=null)
						    {
						       if(geschlecht.equals("m"))
						       {
						    	  imggeschlecht.setImageResource(R.drawable.male);
						       }
						       else if(geschlecht.equals("w"))
						       {
						    	  imggeschlecht.setImageResource(R.drawable.female);
						       }
						       else
						       {
						    	   data=false;
						       }

						   
						    }
						    
	
						    
	    					
	    					if(data)
						    {
						      
	    						// Values of aus below 10 are shown with "XXXX" appended, e.g. "3"
	    						// becomes "3XXXX". 10, 11 and 99 map to fixed names. Any other number
	    						// leaves the text from the layout unchanged; no number at all shows
	    						// "Keine Angabe".
	    						try {
	    						if(Integer.parseInt(aus)<10)
							    {
	    							// Negative numbers also take this branch: "-1" would be shown
	    							// as "-1XXXX".
	    							text4.setText(aus+"XXXX");
							    }
	    						else if(Integer.parseInt(aus)==10)
	    						{
	    							text4.setText("Österreich");
	    						}
	    						else if(Integer.parseInt(aus)==11)
	    						{
	    							text4.setText("Schweiz");
	    						}
	    						else if(Integer.parseInt(aus)==99)
	    						{
	    							text4.setText("International");
	    						}
	    						} catch (NumberFormatException e) {
	    							text4.setText("Keine Angabe");
	    						}
						    }
	    					else
	    					{
	    						text4.setText("Keine Angabe");
	    					}
	    					
						    // For example, geschlecht "x" with alter "25" shows "Keine Angabe"
						    // instead of 25.
						    if(data)
						    {
						    	tvalter.setText(alter);  
						    }
						    else
						    {
						    	tvalter.setText("Keine Angabe");  
						    }
						    
						    if(ubermich!=null)
	    					{
	    						tvubermich.setText(ubermich);
	    					}

						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						make(getResources().getString(R.string.verbindungsfehler));
					}
	    				
				}
	    				
				// Any failure dismisses the spinner, shows a toast and leaves for
				// ChatauswahlActivity, so the screen is never left without a match.
				@Override
				public void onFailure(Throwable e, String response) {

					progressBar2.dismiss();
					make(getResources().getString(R.string.verbindungsfehler));
		   	        Intent myIntent = new Intent(_activity, ChatauswahlActivity.class);
			        startActivityForResult(myIntent, 0);
		            System.gc();
		            finish();


				}
			});
	}
 	
 	
 	/**
 	 * Back opens ChatauswahlActivity and returns true, so the default back handling does not also
 	 * run; all other keys go to the superclass.
 	 */
 	public boolean onKeyDown(int keyCode, KeyEvent event) {

   	     if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
  		    Intent myIntent = new Intent(_activity, ChatauswahlActivity.class);
  			startActivityForResult(myIntent, 0);
  			System.gc();
            finish();

    	   return true;

    	 }
    	
  		 return super.onKeyDown(keyCode, event);
 	}
 	

    /**
     * Prepending "" turns a null message into the text "null", so the toast never receives a null.
     */
    public void make(String e)
    {
    	Toast.makeText(this, ""+e, Toast.LENGTH_LONG).show();      
    }  
       

}
