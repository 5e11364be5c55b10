/*
 * Shows another user's profile, loaded from the server, and offers actions on that user: report,
 * chat request, Instagram link, opening a message thread (sometimes for CP) and admin moderation.
 * onResume calls on2, which reads the "chatpartner" intent extra, deletes the cached picture file
 * and posts to getProfil.php. The response fills the static profile fields and the views. The
 * button handlers later read those static fields, so they act on whatever profile response arrived
 * last. Each request sends the WebView's cookie for the server through a fresh AsyncHttpClient and
 * picks a toast or dialog from a JSON status field. Leaving the screen means starting another
 * activity and finishing this one, with the "kommeVon" extra choosing the back-key target.
 */
package zenrero.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserdataActivity
  extends Activity
{
	/**
	 * Hidden in onCreate and made visible by on2 only when the profile's "online" field is exactly
	 * "1"; imagePro follows the same pattern with "isPro".
	 */
	ImageView imageOnline;
	ImageView imagePro;
	/**
	 * Both buttons start hidden; on2 shows the report button on any successful response and the
	 * Instagram button only when the instagram value does not contain "null".
	 */
	Button instagram_button;
	Button report_button;
  public SharedPreferences.Editor editor;
  /**
   * The profile values are static, so every instance of this activity shares them. They keep the
   * last loaded profile's data until the next getProfil.php response overwrites them, even after
   * this screen is finished and reopened for another user.
   */
  public static String username = null;
  /**
   * Starts as the text "null" rather than a null reference, so anschreiben can call equals on it
   * before any profile has loaded without throwing.
   */
  public static String geschlecht = "null";
  public static String aus = null;
  public static String alter = null;
  /**
   * Set from the intent extra at every resume in on2; it is the target of report, ban, check-mark
   * and message requests. chatanfrage uses username instead.
   */
  public static String chatpartner = null;
  public static String ubermich = null;
  public static String isEcht = "0";
  public static String instagram = null;
  /**
   * Holds this activity so anonymous listeners and HTTP callbacks can build intents, dialogs and
   * view lookups against it.
   */
  private Activity _activity;
  private String filePath;
  private String fileName;
  private String filePathfolder;
  public WebView webview;
  /**
   * Created at field initialisation with this activity as its context; anschreiben uses it for the
   * local friendship lookup.
   */
  Sqlite db = new Sqlite(this);
  public SharedPreferences prefs;
  private BroadcastReceiver receiver;
  LinearLayout layoutButton1;
  /**
   * Guards unregisterReceiver in onPause and onDestroy so the call only runs while a registration
   * is recorded; it is reset to false after each attempt.
   */
  private boolean isReceiverRegistered = false;
  public boolean set = false;
  public UserdataActivity() {}
  
  /**
   * Sets up the title-less layout and hides the online and pro badges and both action buttons. on2
   * reveals them once the profile response says they apply.
   */
  public void onCreate(Bundle savedInstanceState)
  {
	  	prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
	    // requestWindowFeature must run before setContentView; Android throws if the content view
	    // is already set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userdata3); 
		getWindow().setBackgroundDrawableResource(R.drawable.test);
		
		_activity = this;
		layoutButton1 = (LinearLayout) findViewById(R.id.layoutButton1);
		imageOnline = (ImageView) findViewById(R.id.ImageView01);
		imagePro = (ImageView) findViewById(R.id.imageView3);
		instagram_button = (Button) findViewById(R.id.Button03);
		report_button = (Button) findViewById(R.id.button2);
		// Everything stays hidden here so nothing flashes before on2's response decides what to
		// show.
		imageOnline.setVisibility(View.GONE);
		imagePro.setVisibility(View.GONE);
		instagram_button.setVisibility(View.GONE);
		report_button.setVisibility(View.GONE);
	    super.onCreate(savedInstanceState);
  }
  
  /**
   * Opens a full-screen report dialog for the current chatpartner; when chatpartner is null the
   * method does nothing.
   */
  public void vote(View v){
	  if (chatpartner != null){
		// The anonymous Dialog builds its content in its own onCreate, which runs the first time
		// show is called, so findViewById here searches the report layout, not the activity's.
		final Dialog dialog = new Dialog(this){

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				requestWindowFeature(Window.FEATURE_NO_TITLE); 
				setContentView(R.layout.report);
				getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			      Button button1 = (Button) findViewById(R.id.button1);
			      button1.setOnClickListener(new View.OnClickListener(){
			          @Override
			          public void onClick(View v) {
			        		// Reason "0" is sent when no radio button is checked
			        		// (getCheckedRadioButtonId then returns -1); radio0, radio1 and radio2
			        		// map to "1", "2" and "3", e.g. checking radio1 posts reason "2".
			        		String reason = "0";
							RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
							int id = rg.getCheckedRadioButtonId();
							RadioButton button = (RadioButton) findViewById(id);
							if(id == R.id.radio0) reason = "1";
							if(id == R.id.radio1) reason = "2";
							if(id == R.id.radio2) reason = "3";
							
			           			  // The two numbers are the HTTP and HTTPS ports the client uses,
			           			  // 80 and 443.
			           			  final AsyncHttpClient client = new AsyncHttpClient(false,80,443);
			        			        	        	    client.addHeader("Accept", "application/json");
			        			        	        	    client.addHeader("Content-type", "application/json");
			        			        	        	    // The cookie is read from the WebView cookie store
			        			        	        	    // for the server host, so the request carries the
			        			        	        	    // same session as the app's web content.
			        			        	        	    String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
			        			        	        	    client.addHeader("Cookie", cookies); 
			        							        		final RequestParams params = new RequestParams();
			        							        		params.put("chatpartner", chatpartner);
			        							        		params.put("reason", reason+"");
			        	        								final ProgressDialog progressBar = ProgressDialog.show(UserdataActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
			        											progressBar.setCancelable(true);
			        											progressBar.show();		
			        					   // Posts chatpartner and reason to report.php; the
			        					   // progress dialog is hidden in both callbacks.
			        					   client.post("https://"+Conf.servername+"/smartphone/report.php",params, new AsyncHttpResponseHandler() {
			        					      @Override
			        					      public void onSuccess(String response) {	        			
			        		        	              try {
			        		        	            	final JSONObject myObject = new JSONObject(response);
			        									final String status = myObject.getString("status");   
			        									// Success is tested with contains, so any status
			        									// text that includes "true" shows profil7 and
			        									// everything else shows profil6.
			        									if (!status.contains("true")) make(getResources().getString(R.string.profil6));
			        									else make(getResources().getString(R.string.profil7));							
			        									Intent myIntent = null;
			        									// Whatever the status, the activity restarts itself
			        									// with the same chatpartner, kommeVon and help
			        									// extras and then finishes. This reloads the profile
			        									// and closes the report dialog along with the old
			        									// instance.
			        									myIntent = new Intent(_activity.getBaseContext(), UserdataActivity.class);				
			        									myIntent.putExtra("chatpartner", chatpartner);	
			        									final String kommeVon2 = getIntent().getStringExtra("kommeVon");				
			        									myIntent.putExtra("kommeVon", kommeVon2);
			        									myIntent.putExtra("help", getIntent().getStringExtra("help"));
			        									startActivityForResult(myIntent, 0);
			        									System.gc();
			        									finish();
			        		        	             } catch (JSONException e) {
			        		        	                 e.printStackTrace();
			        		        	             }
			        					    	  progressBar.hide();
			        					      }
			        			
			        					      public void onFailure(Throwable e, String response) {
			        					    	  progressBar.hide();
			        					    	  make(getResources().getString(R.string.verbindungsfehler));
			        					      }
			        					   	});
			          }
			      });
			}

		};
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// The listener returns true for every key, so back only hides the dialog and all other
		// keys are consumed while it is open.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

				  if(keyCode==KeyEvent.KEYCODE_BACK){
					   dialog.hide();
				  }
				  return true;
			}
		});
		dialog.show();	
	  }
  }
  /**
   * Opens the loaded profile's Instagram account; nothing happens when the value is null or
   * contains the text "null", which is also the rule on2 uses to show the button.
   */
  public void instagram(View v){
		 if (instagram != null && !instagram.contains("null")){
        // When the Instagram app is installed, the "_u/" profile URL is pinned to that package so
        // the app opens it; otherwise a plain profile URL goes to whatever handles ACTION_VIEW,
        // usually a browser.
        if(isPackageInstalled("com.instagram.android",getBaseContext())){
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setData(Uri.parse("http://instagram.com/_u/"+instagram)); 
               intent.setPackage("com.instagram.android");
               startActivity(intent);
        }
        else{
           Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse("http://instagram.com/"+instagram)); 
           startActivity(i);
        }
		 }
  }
  
  /**
   * Sends a chat request to the loaded profile's username, not to the chatpartner extra; it is
   * skipped when username is null or the text "null".
   */
  public void chatanfrage(View v){
	  if (username != null && !username.equals("null")){
		  final AsyncHttpClient client = new AsyncHttpClient(false,80,443);
				  client.addHeader("Accept", "application/json");
				  client.addHeader("Content-type", "application/json");
				  final String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
				  client.addHeader("Cookie", cookies); 
		  final RequestParams params = new RequestParams();
				params.put("chatpartner", username);
					final AlertDialog.Builder alert = new AlertDialog.Builder(this);
  					// The progress dialog is shown at once and hidden in both callbacks. The alert
  					// builder next to it is configured but never shown.
  					final ProgressDialog progressBarBan = ProgressDialog.show(this, "Please wait...", "Lade..");
  					alert.setNegativeButton("Abbrechen",
  					new DialogInterface.OnClickListener() {
  						public void onClick(DialogInterface dialog, int id) {
  							progressBarBan.hide();
  						}
  					});
  					alert.setCancelable(true);
  					progressBarBan.setCancelable(true);
  					progressBarBan.show();
  		  // Posts chatpartner=username to addChatanfrage.php; the "fail" field of the JSON answer
  		  // chooses the follow-up dialog.
  		  client.post("https://"+Conf.servername+"/smartphone/addChatanfrage.php",params, new AsyncHttpResponseHandler() {
  		      @Override
  		      public void onSuccess(String response) {
  		    	  try {
  		    		  	final JSONObject myObject = new JSONObject(response);
  						// Outcomes by "fail": "1" shows profil8, "2" shows profil9, "3" offers a 5
  						// CP purchase or premium, "0" shows profil15. Any other value, or a
  						// missing key, only hides the progress dialog.
  						final String status = myObject.getString("fail");	
  						if (status.equals("1")){
  							final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
   		 						     builder.setMessage(getResources().getString(R.string.profil8))
   		 						       .setCancelable(false)
   		 						       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
   		 						           public void onClick(final DialogInterface dialog, final int id) {
   		 						        	   
								           }
   		 						       });
   		 						  ;
   		 						final AlertDialog alert = builder.create();
   		 						alert.show(); 
  						}
  						if (status.equals("2")){
  							final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
   		 						     builder.setMessage(getResources().getString(R.string.profil9))
									       .setCancelable(false)
									       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
									           public void onClick(final DialogInterface dialog, final int id) {
									           }
									       });
   		 						  ;
   		 						final AlertDialog alert = builder.create();
   		 						alert.show();
  						}
  						// Code "3" opens a cancelable choice. "5 CP" posts to buy_anfrage.php with
  						// no parameters, and the answer is read from its "success" field.
  						if (status.equals("3")){
  							final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
   		 						     builder.setMessage(getResources().getString(R.string.profil10))
   		 							       .setCancelable(true)
   		 							       .setPositiveButton("5 CP", new DialogInterface.OnClickListener() {
   		 							           public void onClick(final DialogInterface dialog, final int id) {
   		           								  final AsyncHttpClient client = new AsyncHttpClient(false,80,443);
   		      			        	        	    client.addHeader("Accept", "application/json");
   		      			        	        	    client.addHeader("Content-type", "application/json");
   		      			        	        	    final String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
   		      			        	        	    client.addHeader("Cookie", cookies); 
   		      									 	final RequestParams params = new RequestParams();
   		       									  final AlertDialog.Builder alert = new AlertDialog.Builder(UserdataActivity.this);
   		       									  String alertTitle = getResources().getString(R.string.bitteWarten);
   		       									  String alertText = getResources().getString(R.string.laden);
   		      									  final ProgressDialog progressBarBan = ProgressDialog.show(UserdataActivity.this, alertTitle, alertText);
   		      									  alert.setNegativeButton(getResources().getString(R.string.cancel),
   		      								             new DialogInterface.OnClickListener() {
   		      								         public void onClick(final DialogInterface dialog, final int id) {
   		       												progressBarBan.hide();
   		      								         }
   		      								             });
   		      									  alert.setCancelable(true);
   		       									 	progressBarBan.setCancelable(true);
   		      									 	progressBarBan.show();
   		      					   client.post("https://"+Conf.servername+"/smartphone/buy_anfrage.php",params, new AsyncHttpResponseHandler() {
   		      					      @Override
   		      					      public void onSuccess(String response) {
   		      		        	              try {
   		       										final JSONObject myObject = new JSONObject(response);
   		      										final String status = myObject.getString("success");							
   		      			        	              		// Purchase outcomes: "1" toasts profil11, "2" offers
   		      			        	              		// to open SponsorPayActivity, "3" toasts profil14,
   		      			        	              		// and anything else toasts the literal "error".
   		      			        	              		if (status.equals("1")){
   		      			        	              			make(getResources().getString(R.string.profil11));
   		      			        	              		}			 
   		      			        	              		else if (status.equals("2")){
				  		       	               				final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				       		 						     builder.setMessage(getResources().getString(R.string.profil12))
				       		 						       .setCancelable(false)
				       		 						       .setPositiveButton(getResources().getString(R.string.profil13), new DialogInterface.OnClickListener() {
				       		 						           public void onClick(final DialogInterface dialog, final int id) {
														    	      Intent myIntent = null;
														    	      myIntent = new Intent(_activity.getBaseContext(), SponsorPayActivity.class);
														    	      startActivityForResult(myIntent, 0);
				       		 						           }
				       		 						       }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				       		 						           public void onClick(final DialogInterface dialog, final int id) {
				       		 						        	   
				       		 						           }
				       		 						       });
				       		 						  ;
				       		 						final AlertDialog alert = builder.create();
				       		 						alert.show();
		      			        	              		}
		      			        	              		else if (status.equals("3")){
		      			        	              			make(getResources().getString(R.string.profil14));
		      			        	              		}
		      			        	              		else make("error");							
		      		        	             } catch (JSONException e) {
		      		        	                 e.printStackTrace();
		      		        	             }
		      					    	  progressBarBan.hide();
		      					      }
		      			
		      					      public void onFailure(Throwable e, String response) {
		      					    	  progressBarBan.hide();
		      					    	  make(getResources().getString(R.string.verbindungsfehler));
		      					      }
		      					   	});
		          				
           								
           							   }
   		 							       })
   		 								.setNeutralButton("Premium kaufen",
   		 									      new DialogInterface.OnClickListener() {
   		 									          public void onClick(final DialogInterface dialog, final int id) {
   		 									              Intent intent = new Intent(Intent.ACTION_VIEW);
   		 									              // The market URI opens the store listing for the pro
   		 									              // package. System.exit(0) then ends the whole
   		 									              // process right after starting that intent, so no
   		 									              // state of this screen survives.
   		 									              intent.setData(Uri.parse("market://details?id=zenrero.chat.pro"));
   		 									              startActivity(intent);
   		 									              System.exit(0);

   		 									          }
   		 									      });
   		 							  ;
   		 							final AlertDialog alert = builder.create();
   		 							alert.show();
  						}
  						if (status.equals("0")){
  							final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		 						     builder.setMessage(getResources().getString(R.string.profil15))
								       .setCancelable(false)
								       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
								           public void onClick(final DialogInterface dialog, final int id) {
								           }
								       });
		 						  ;
		 						final AlertDialog alert = builder.create();
		 						alert.show();
  						}
  		             } catch (JSONException e) {
  		                 e.printStackTrace();
  		             }
		    	  // Runs after every parsed or failed-to-parse response, so the first progress
		    	  // dialog closes whichever dialog was chosen.
		    	  progressBarBan.hide();
  		      }

  		      public void onFailure(Throwable e, String response) {
  		    	  progressBarBan.hide();
  		    	  make(getResources().getString(R.string.verbindungsfehler));
  		      }
  		   	});
	  }
 }
  
  /**
   * Decides whether opening a message thread with chatpartner is free or must be paid with 10 CP,
   * then either opens MessageActivity or shows the purchase dialog.
   */
  public void anschreiben(View v){
	     prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
	     String myusername = prefs.getString("username", null);
	     
	     editor = prefs.edit();
	       boolean isfreund = false;
	       // Friendship is looked up in the local database only when the own username is stored;
	       // without one, isfreund stays false.
	       if (myusername != null) isfreund = db.isFreund(myusername, chatpartner);
	       // Free when the "ispro" preference is "true", the loaded profile's geschlecht is "m",
	       // or the two users are friends. For example, a non-pro user viewing a "w" profile who
	       // is not a friend gets the purchase dialog.
	       if (!(prefs.getString("ispro", "false").equals("true")) && !geschlecht.equals("m") && !isfreund){
		     final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			     builder.setMessage(getResources().getString(R.string.profil16))
			       .setCancelable(true)
			       .setPositiveButton("10 CP", new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
							  final AsyncHttpClient client = new AsyncHttpClient(false,80,443);
			        	        	    client.addHeader("Accept", "application/json");
			        	        	    client.addHeader("Content-type", "application/json");
			        	        	    final String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
			        	        	    client.addHeader("Cookie", cookies); 
						 	final RequestParams params = new RequestParams();
	  								  final AlertDialog.Builder alert = new AlertDialog.Builder(UserdataActivity.this);
	  								  final ProgressDialog progressBarBan = ProgressDialog.show(UserdataActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
	  								  alert.setNegativeButton("Abbrechen",
	  							             new DialogInterface.OnClickListener() {
	  							         public void onClick(final DialogInterface dialog, final int id) {
	  								progressBarBan.hide();
	  							         }
	  							             });
	  								  alert.setCancelable(true);
	  								 progressBarBan.setCancelable(true);
	  								progressBarBan.show();
			   // Posts to buy_write.php with no parameters; the "success" field decides the
			   // outcome with the same codes as the chat-request purchase.
			   client.post("https://"+Conf.servername+"/smartphone/buy_write.php",params, new AsyncHttpResponseHandler() {
			      @Override
			      public void onSuccess(String response) {	        			
		              try {
							final JSONObject myObject = new JSONObject(response);
							final String status = myObject.getString("success");							
		              		// On "1" a local message with the profil17 text is stored between the
		              		// own user and chatpartner. MessageActivity then opens with kommeVon
		              		// "2" and this screen finishes.
		              		if (status.equals("1")){
		              			make(getResources().getString(R.string.profil11));
		              			Sqlite db = new Sqlite(_activity);
		              			String username = prefs.getString("username", null);
		                    	db.add(username, chatpartner, getResources().getString(R.string.profil17), 1, null);
							    Intent myIntent = null;
							    myIntent = new Intent(_activity.getBaseContext(), MessageActivity.class);
							    myIntent.putExtra("chatpartner", chatpartner);
							    myIntent.putExtra("kommeVon", "2");
							    startActivityForResult(myIntent, 0);
							    System.gc();
							    finish();
		              		}			 
		              		else if (status.equals("2")){
		               				final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		 						     builder.setMessage(getResources().getString(R.string.profil12))
		 						       .setCancelable(false)
		 						       .setPositiveButton(getResources().getString(R.string.profil13), new DialogInterface.OnClickListener() {
		 						           public void onClick(final DialogInterface dialog, final int id) {
								    	      Intent myIntent = null;
								    	      myIntent = new Intent(_activity.getBaseContext(), SponsorPayActivity.class);
								    	      startActivityForResult(myIntent, 0);
		 						           }
		 						       }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		 						           public void onClick(final DialogInterface dialog, final int id) {
		 						        	   
		 						           }
		 						       });
		 						  ;
		 						final AlertDialog alert = builder.create();
		 						alert.show();
		              		}
		              		else if (status.equals("3")){
		              			make(getResources().getString(R.string.profil14));
		              		}
		              		else make("error");							
	             } catch (JSONException e) {
	                 e.printStackTrace();
	             }
			    // This path uses dismiss while the failure path uses hide; either way the progress
			    // dialog leaves the screen.
			    progressBarBan.dismiss();
			      }
	
			      public void onFailure(Throwable e, String response) {
			    	  progressBarBan.hide();
			    	  make(getResources().getString(R.string.verbindungsfehler));
			      }
			   	});
			   
			   }
			       })
			       .setNeutralButton("Premium kaufen",
						      new DialogInterface.OnClickListener() {
						          public void onClick(final DialogInterface dialog, final int id) {
						              Intent intent = new Intent(Intent.ACTION_VIEW);
						              intent.setData(Uri.parse("market://details?id=zenrero.chat.pro"));
						              startActivity(intent);
						              System.exit(0);

						          }
						      });
			  ;
			final AlertDialog alert = builder.create();
			alert.show();
	       }
	       else { 
			 // The free path opens MessageActivity without a kommeVon extra and finishes this
			 // activity.
			 Intent myIntent = null;
			 myIntent = new Intent(getBaseContext(), MessageActivity.class);
			 myIntent.putExtra("chatpartner", chatpartner);
			 startActivityForResult(myIntent, 0);
			 System.gc();
	         finish();
	      }
  
  }
  
  /**
   * Admin menu for moderating chatpartner; it only opens when the "isadmin" preference is exactly
   * "true".
   */
  public void admin(View v){
	   SharedPreferences prefs = getSharedPreferences("Chatro", Activity.MODE_PRIVATE);
  	  if ("true".equals(prefs.getString("isadmin", null))){
  		  
  		make("Hallo Admin");
  		
  		final String help = prefs.getString("username", null);
  		
  		CharSequence[] colorshelp;
  		
  		// The fourth entry, "permban", is added only when the stored username equals this literal,
  		// so the which == 3 branch is reachable only for that account.
  		if (help != null && help.equals("siteowner")){
			  colorshelp = new CharSequence[] {"Profilbilder \u00fcberpr\u00fcfen", "24 Stunden Bannen", "\u00dcberpr\u00fcftes Mitglied", "permban"};
  		}
  		else colorshelp = new CharSequence[] {"Profilbilder \u00fcberpr\u00fcfen", "24 Stunden Bannen", "\u00dcberpr\u00fcftes Mitglied"};

  		
  		  final CharSequence[] colors = colorshelp;
  		  
  		  // confirmation list: only the single "Ja" entry (index 17) triggers the action
  		  final CharSequence[] colors2= new CharSequence[] {"Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Nein", "Ja", "Nein", "Nein"};
  		  // Index 0 adds the check mark and index 1 removes it; the choice becomes the "isecht"
  		  // parameter below.
  		  final CharSequence[] colors3= new CharSequence[] {"Haken hinzuf\u00fcgen", "Haken entfernen"};

  			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
  			final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
  			final AlertDialog.Builder builder3 = new AlertDialog.Builder(this);



  			 		// The menu positions map to actions by index: 0 opens picture review, 1 is the
  			 		// 24-hour ban, 2 edits the check mark and 3 is the permanent ban.
  			 		builder.setItems(colors, new DialogInterface.OnClickListener() {
  				    public void onClick(DialogInterface dialog, int which) {
  				    	// Opens PBildAdmin2Activity and finishes this screen.
  				    	if (which == 0){
  	      			    	      Intent myIntent = null;
  							      myIntent = new Intent(_activity.getBaseContext(), PBildAdmin2Activity.class);
  							     	startActivityForResult(myIntent, 0);
  	      				    	  System.gc();
  	      				    	  finish();	  
  				    	}
  				    	if (which == 1){
  				    		 // builder2 is shared by the 24-hour ban and permban branches; each
  				    		 // call to setItems replaces the previous listener, so the list always
  				    		 // runs the action of the branch that just configured it.
  				    		 builder2.setItems(colors2, new DialogInterface.OnClickListener() {
  				    		    public void onClick(DialogInterface dialog, int which) {
  								    	if (which == 17){
  								    		// The ban requests use the default client constructor
  								    		// instead of the explicit ports used elsewhere.
  								    		final AsyncHttpClient client = new AsyncHttpClient();
  				    		    	  	    client.addHeader("Accept", "application/json");
  				    		    	  	    client.addHeader("Content-type", "application/json");
  				    		    	  	    final String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
  				    		    	  	    client.addHeader("Cookie", cookies); 
  				    		    	  	    RequestParams params = new RequestParams();
  							        		params.put("chatpartner", chatpartner);
  			    							  final AlertDialog.Builder alert = new AlertDialog.Builder(UserdataActivity.this);
  			    							  final ProgressDialog progressBarBan = ProgressDialog.show(UserdataActivity.this, "Please wait...", "Blockieren..");
  			    							  alert.setNegativeButton("Abbrechen",
  			    				             new DialogInterface.OnClickListener() {
  			    				         public void onClick(final DialogInterface dialog, final int id) {
  			    								progressBarBan.hide();
  			    				         }
  			    				             });
  			    							  alert.setCancelable(true);
  			    							  progressBarBan.setCancelable(true);
  			    							  progressBarBan.show();		
  							        		 // Posts chatpartner to gban.php. The success toast
  							        		 // names chatpartner for any response body, because
  							        		 // the body is not checked.
  							        		 client.post("https://"+Conf.servername+"/smartphone/gban.php",params, new AsyncHttpResponseHandler() {
  							        	      @Override
  							        	      public void onSuccess(String response) {	
  							        				make(chatpartner+" wurde f\u00fcr 24 Stunden blockiert");
  							        			progressBarBan.hide();
  							        	      }
  							        	
  							        	      public void onFailure(Throwable e, String response) {
  							        	    	  progressBarBan.hide();
  							        	    	  make(getResources().getString(R.string.verbindungsfehler));
  							        	      }
  							        		   	});	    			        	          				  
  	    							}
  				    		    }});
  				    		 builder2.show();
  				    	}
  				    	// Edits the profile's check mark; only the two real entries, 0 and 1, send
  				    	// a request.
  				    	if (which == 2){
 				    		 builder3.setItems(colors3, new DialogInterface.OnClickListener() {
  				    		    public void onClick(DialogInterface dialog, int which) {
  								    	if (which == 0 || which == 1){
  								    		final AsyncHttpClient client = new AsyncHttpClient();
  																    	    client.addHeader("Accept", "application/json");
  																    	    client.addHeader("Content-type", "application/json");
  																    	    final String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
  																    	    client.addHeader("Cookie", cookies); 
  																    	    RequestParams params = new RequestParams();
  															        		params.put("chatpartner", chatpartner);
  								        	                   				String isecht = "1";
  								        	                   				// Example: choosing "Haken entfernen" (index 1)
  								        	                   				// sends isecht "0", and index 0 sends "1".
  								        	                   				if (which == 1) isecht = "0";
  															        		params.put("isecht", isecht);
  			    							  final AlertDialog.Builder alert = new AlertDialog.Builder(UserdataActivity.this);
  			    							  final ProgressDialog progressBarBan = ProgressDialog.show(UserdataActivity.this, "Please wait...", "loading..");
  			    							  alert.setNegativeButton("Abbrechen",
  			    				             new DialogInterface.OnClickListener() {
  			    				         public void onClick(final DialogInterface dialog, final int id) {
  			    								progressBarBan.hide();
  			    				         }
  			    				             });
  			    							  alert.setCancelable(true);
  			    							  progressBarBan.setCancelable(true);
  			    							  progressBarBan.show();		
  							        		 client.post("https://"+Conf.servername+"/smartphone/adduberpruftesMitglied.php",params, new AsyncHttpResponseHandler() {
  							        	      @Override
  							        	      public void onSuccess(String response) {	
  							        	    	  	// The raw server body is toasted first, then the
  							        	    	  	// fixed confirmation text.
  							        	    	  	make(response);
  							        				make(chatpartner+" wurrde erfolgreich bearbeitet");
  							        			progressBarBan.hide();
  												Intent myIntent = null;	
  												// Restarts the screen to show the new state.
  												// kommeVon is set to the chatpartner name, so a
  												// later back press falls into onKeyDown's last
  												// branch and opens MessageActivity with that user.
  												myIntent = new Intent(_activity.getBaseContext(), UserdataActivity.class);		
  	  											myIntent.putExtra("chatpartner", chatpartner);	
  	  											myIntent.putExtra("kommeVon", chatpartner);
  	  								        	startActivityForResult(myIntent, 0);
  	  								        	System.gc();
  	  											finish();

  							        	      }
  							        	
  							        	      public void onFailure(Throwable e, String response) {
  							        	    	  progressBarBan.hide();
  							        	    	  make(getResources().getString(R.string.verbindungsfehler));
  							        	      }
  							        		   	});	    			        	          				  
  	    							}
  				    		    }});
  				    		 builder3.show();
  				    	}
  				    	// Permanent ban: the same confirmation list, where only index 17 posts
  				    	// chatpartner to permban.php, with a success toast that ignores the body.
  				    	if (which == 3){
 				    		 builder2.setItems(colors2, new DialogInterface.OnClickListener() {
			    		    public void onClick(DialogInterface dialog, int which) {
							    	if (which == 17){
							    		final AsyncHttpClient client = new AsyncHttpClient();
			    		    	  	    client.addHeader("Accept", "application/json");
			    		    	  	    client.addHeader("Content-type", "application/json");
			    		    	  	    final String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
			    		    	  	    client.addHeader("Cookie", cookies); 
			    		    	  	    RequestParams params = new RequestParams();
						        		params.put("chatpartner", chatpartner);
			    							  final AlertDialog.Builder alert = new AlertDialog.Builder(UserdataActivity.this);
			    							  final ProgressDialog progressBarBan = ProgressDialog.show(UserdataActivity.this, "Please wait...", "permban..");
			    							  alert.setNegativeButton("Abbrechen",
			    				             new DialogInterface.OnClickListener() {
			    				         public void onClick(final DialogInterface dialog, final int id) {
			    								progressBarBan.hide();
			    				         }
			    				             });
			    							  alert.setCancelable(true);
			    							  progressBarBan.setCancelable(true);
			    							  progressBarBan.show();		
							        		 client.post("https://"+Conf.servername+"/smartphone/permban.php",params, new AsyncHttpResponseHandler() {
							        	      @Override
							        	      public void onSuccess(String response) {	
							        				make(chatpartner+" perman erfolgreich");
							        			progressBarBan.hide();
							        	      }
							        	
							        	      public void onFailure(Throwable e, String response) {
							        	    	  progressBarBan.hide();
							        	    	  make(getResources().getString(R.string.verbindungsfehler));
							        	      }
							        		   	});	    			        	          				  
	    							}
			    		    }});
			    		 builder2.show();
  				    	}
  				    }
  				});
  		  			// Only the top-level menu is shown here; the nested lists are shown from
  		  			// inside its listener.
  		  			builder.show();
  	}
  }
  
  @Override
  protected void onDestroy() {
      super.onDestroy();
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
      // the catch swallows it and the flag reset makes a later call skip the attempt.
      if (isReceiverRegistered) {
          try {
              unregisterReceiver(receiver);
          } catch (IllegalArgumentException ex) {
              
          }
          isReceiverRegistered = false;
      }
  }

  @Override
  protected void onPause() {
      super.onPause();
      // Same guard as onDestroy, so pausing followed by destroying unregisters at most once.
      if (isReceiverRegistered) {
          try {
              unregisterReceiver(receiver);
          } catch (IllegalArgumentException ex) {
              
          }
          isReceiverRegistered = false;
      }
  }


  
  @Override
  public void onResume(){
      super.onResume();
      // The profile is refetched on every resume, including the first one after onCreate and every
      // return from a started activity.
      on2();
  }
  
  /**
   * Loads the profile named by the "chatpartner" extra and fills the static fields and views. It
   * first ensures the Chatro/pbild folder exists and removes that user's cached picture file.
   */
  public void on2(){
	  chatpartner = getIntent().getStringExtra("chatpartner");
	  File imageStorageDir = new File(Environment.getExternalStorageDirectory(), "Chatro");
	  if (!imageStorageDir.exists()){
	  // mkdir creates one level only, so Chatro must exist before pbild can be created below it;
	  // that is why the two checks run in this order.
	  imageStorageDir.mkdir();
	  }
	  File imageStorageDir2 = new File(Environment.getExternalStorageDirectory()+ File.separator + "Chatro", "pbild");
	  if (!imageStorageDir2.exists()){
		  imageStorageDir2.mkdir();
	  }
	  // Example: chatpartner "anna" gives <external storage>/Chatro/pbild/anna.jpg.
	  String filename = imageStorageDir2 + File.separator + chatpartner + ".jpg";		  
      File file = new File(filename);        
      		// Deletion happens only when the file's canonical path lies under pbild. A name with
      		// path segments such as "../x" resolves outside that folder and is skipped.
      		if (file.exists() && isInsideFolder(imageStorageDir2, file)) {
      			file.delete();
      		}
            final AsyncHttpClient client = new AsyncHttpClient();

            client.addHeader("Accept", "application/json");
        	client.addHeader("Content-type", "application/json");
        	// The CookieSyncManager singleton is created before CookieManager is read, which older
        	// Android versions require.
        	CookieSyncManager.createInstance(this);
        	String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
         	client.addHeader("Cookie", cookies); 
            final RequestParams params = new RequestParams();
            // The button row stays hidden until a successful response. With no onFailure handler
            // here, a failed request leaves it hidden and the views unchanged.
            layoutButton1.setVisibility(View.GONE);
      // chatpartner is URL-encoded into the query string, so spaces or '&' in the name cannot
      // break the user parameter.
      client.post("https://"+Conf.servername+"/smartphone/getProfil.php?user="+Uri.encode(chatpartner),params, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {	
        	layoutButton1.setVisibility(View.VISIBLE);
        	report_button.setVisibility(View.VISIBLE);
            try {
         	  JSONObject myObject = new JSONObject(response);
			   // getString throws JSONException for any missing key. The catch below then skips
			   // all remaining view updates, while static fields assigned before that key keep
			   // their new values.
			   username = myObject.getString("username");
			   geschlecht = myObject.getString("geschlecht");
               aus = myObject.getString("aus");
               alter = myObject.getString("alter");
               ubermich = myObject.getString("ubermich");
               instagram = myObject.getString("instagram");
               final String online = myObject.getString("online");
               final String isPro = myObject.getString("isPro");
               final String rateS = myObject.getString("rate");     
               if (!rateS.contains("null")) Float.parseFloat(rateS);
       	        ProportionalImageView profilbild = (ProportionalImageView) _activity.findViewById(R.id.imageView1);    
            AsyncHttpClient client = new AsyncHttpClient();    
            // The picture is fetched over plain HTTP by username. decodeByteArray returns null for
            // bytes that are not an image, and setImageBitmap(null) then leaves the view empty.
            client.get("http://"+Conf.servername+"/smartphone/Profilbild/"+username+".jpg", null, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
	                Bitmap image2 = BitmapFactory.decodeByteArray(
							responseBody, 0, responseBody.length);
					profilbild.setImageBitmap(image2);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					
					try{
					// Any failed picture request falls back to the "no" drawable.
					profilbild.setImageResource(R.drawable.no);
					}catch (Exception e){
						
					}
				}
			});
   		TextView tvusername = (TextView) _activity.findViewById(R.id.TextView01);     
   		TextView tvalter = (TextView) _activity.findViewById(R.id.textView1); 
   		ImageView imggeschlecht = (ImageView) _activity.findViewById(R.id.imageView2);
   		TextView text4 = (TextView) _activity.findViewById(R.id.TextView02);
   		TextView tvubermich = (TextView) _activity.findViewById(R.id.TextView04); 
 		   if (username != null) tvusername.setText(username);
 		   if (online.equals("1")) imageOnline.setVisibility(View.VISIBLE);
 		   // data becomes false when geschlecht is neither "m" nor "w"; the location and age views
 		   // then show profil21 instead of the server values.
 		   boolean data = true;
 		   if (geschlecht != null) { 
 			   if (geschlecht.equals("m")){
 				   imggeschlecht.setImageResource(R.drawable.male);
 			   }
 			   else if (geschlecht.equals("w")){
 				   imggeschlecht.setImageResource(R.drawable.female);
 			 }
 			   else data = false;
 		   }
 		   if (data){     
 			   try {
 			   // Example: aus "4" shows "4XXXX", while "10", "11" and "99" map to profil18,
 			   // profil19 and profil20. Other numbers, such as "12", leave the text unchanged, and
 			   // non-numeric text shows profil21.
 			   if (Integer.parseInt(aus) < 10) text4.setText(aus+"XXXX");
  		   else if (Integer.parseInt(aus) == 10) text4.setText(getResources().getString(R.string.profil18));
  		   else if (Integer.parseInt(aus) == 11) text4.setText(getResources().getString(R.string.profil19));
  		   else if (Integer.parseInt(aus) == 99) text4.setText(getResources().getString(R.string.profil20)); 
 			   } catch (NumberFormatException e) {
 				   text4.setText(getResources().getString(R.string.profil21));
 			   }
 		   }else {
 			   text4.setText(getResources().getString(R.string.profil21));
 		   }
   		   if (data){
   		   tvalter.setText(alter);
   		   }else {
   			   tvalter.setText(getResources().getString(R.string.profil21));
   		   }		   
   		   if (ubermich != null) tvubermich.setText(ubermich);
   		   // Same "null" rule as instagram(): the button appears only when the value does not
   		   // contain that text.
   		   if (!instagram.contains("null")) instagram_button.setVisibility(View.VISIBLE);
   		   if (isPro.equals("1")) imagePro.setVisibility(View.VISIBLE);
          } catch (JSONException e) {
              e.printStackTrace();
          }
      }
      
	   	});
  }
  
  
  
  /**
   * Handles back by starting a screen chosen from the "kommeVon" extra and finishing this one;
   * other keys go to the default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)  {
      boolean handled = false;
      if (keyCode == KeyEvent.KEYCODE_BACK) {
		  Intent myIntent = null;
    	  final String kommeVon = getIntent().getStringExtra("kommeVon");
    	  final String help = getIntent().getStringExtra("help");
    	    
    	  // "1" returns to ChatauswahlActivity and "2" to NextGameActivity. "3" goes to
    	  // OnlineActivity only when a help extra is present, and passes it on as chatpartner.
    	  if (kommeVon != null && kommeVon.equals("1")){
    	      myIntent = new Intent(_activity, ChatauswahlActivity.class);
    	       startActivityForResult(myIntent, 0);
    	       System.gc();
    	       finish();
    	  }
    	  else if ( kommeVon != null && kommeVon.equals("2")){
    	      myIntent = new Intent(_activity, NextGameActivity.class);   
    	       startActivityForResult(myIntent, 0);
    	       System.gc();
    	       finish();
    	  }
    	  else if ( kommeVon != null && kommeVon.equals("3") && help != null){
    	      myIntent = new Intent(_activity, OnlineActivity.class);   
              myIntent.putExtra("chatpartner",help);
    	       startActivityForResult(myIntent, 0);
    	       System.gc();
    	       finish();
    	  }
    	  else{ 
      	      // Everything else, including a null kommeVon or "3" without help, opens
      	      // MessageActivity with kommeVon passed as the chatpartner, so a user name stored in
      	      // kommeVon reopens that conversation.
      	      myIntent = new Intent(_activity, MessageActivity.class);
      	       myIntent.putExtra("chatpartner",kommeVon);
      	       startActivityForResult(myIntent, 0);
      	       System.gc();
      	       finish();
    	  }

          
          handled = true;
      } else {
          handled = super.onKeyDown(keyCode, event);
      }
      return handled;
  }
  /**
   * Appending the separator before the prefix test keeps a sibling like "pbild2" from matching
   * "pbild". If canonicalisation throws IOException, the answer is false and on2 deletes nothing.
   */
  private boolean isInsideFolder(File folder, File file) {
      try {
          String base = folder.getCanonicalPath() + File.separator;
          return file.getCanonicalPath().startsWith(base);
      } catch (IOException e) {
          return false;
      }
  }

  /**
   * getPackageInfo throws NameNotFoundException for an absent package, which is turned into false;
   * any returned info means the package is installed.
   */
  private boolean isPackageInstalled(String packagename, Context context) {
      PackageManager pm = context.getPackageManager();
      try {
          pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
          return true;
      } catch (PackageManager.NameNotFoundException e) {
          return false;
      }
  }

  /**
   * Concatenating with "" turns a null message into the text "null" instead of passing null to
   * makeText.
   */
  public void make(String e){
	Toast.makeText(UserdataActivity.this, ""+e, Toast.LENGTH_LONG).show();
  }
}
