/*
 * Loads one entry from getNextgameAnfragen.php, shows it as a partly masked profile, and lets the
 * user answer it or ask for a match. onResume calls on2, which posts the request, copies the JSON
 * fields into the static fields and fills the views. like, dislike and likebutton then read the
 * static username to post their answers. Successful answers store a line through Sqlite and open
 * MessageActivity for the partner, or restart this activity so on2 loads the next entry. Every
 * request forwards the WebView cookies for Conf.servername as its session, and the static fields
 * keep their values across instances until the next on2 response overwrites them.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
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

public class NextGameAnfrageActivity extends Activity {

	/**
	 * Written by on2's success handler. username holds the literal string "null" when the server
	 * has no entry, and like and dislike check for that value.
	 */
	public static String username = null,geschlecht=null,aus=null,alter=null,chatpartner = null,ubermich = null,isEcht="0";
	Activity _activity;
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	private BroadcastReceiver receiver;
	String test;
	private boolean isReceiverRegistered = false;
	
	ImageView imageOnline;
	ImageView imagePro;
	Sqlite db = new Sqlite(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nextgameanfrage);
		getWindow().setBackgroundDrawableResource(R.drawable.test);
		_activity = this;
		// The "Chatro" preferences supply the logged-in "username" and the "ispro" flag that the
		// handlers below read.
		prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
		editor = prefs.edit();
	
		imageOnline = (ImageView) findViewById(R.id.ImageView01);
		imagePro = (ImageView) findViewById(R.id.imageView3);
		// Both badges start hidden; on2 shows each one only when the server returns "1" for
		// "online" or "isPro".
		imageOnline.setVisibility(ImageView.GONE);
		imagePro.setVisibility(ImageView.GONE);
		
			
	}
	
	/**
	 * Posts chatpartner=username with status "1" to answerChatanfrage.php. With no username, or
	 * the string "null", it only shows a chatanfrage4 toast. On success it stores a chatanfrage5
	 * line for the pair, opens MessageActivity with the partner and finishes this screen.
	 */
	public void like(View v){
		if(username !=null && !username.equals("null")){
		AsyncHttpClient client = new AsyncHttpClient(false,80,443);
		client.addHeader("Accept", "application/json");
 		client.addHeader("Content-type", "application/json");
 		CookieManager cookieManager = CookieManager.getInstance();
 		// The cookie jar's cookies for the server host are sent as a raw Cookie header, so the PHP
 		// script sees the logged-in session.
 		String cookies = cookieManager.getCookie("http://"+Conf.servername);
		client.addHeader("Cookie", cookies);
		 
		RequestParams params = new RequestParams();
	    params.put("chatpartner", username);
	    params.put("status", "1");
	  
		AlertDialog.Builder alert = new AlertDialog.Builder(NextGameAnfrageActivity.this);
		// ProgressDialog.show already displays the dialog. Making it cancelable lets the back key
		// dismiss the spinner while the post is still running.
		final ProgressDialog  progressBarBan = ProgressDialog.show(NextGameAnfrageActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
		
		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
  		    public void onClick(DialogInterface dialog, int id) {
  		    	progressBarBan.hide();
  		    }});
  		 alert.setCancelable(true);
  		 progressBarBan.setCancelable(true);
  		 progressBarBan.show();  
		client.post("https://"+Conf.servername+"/smartphone/answerChatanfrage.php", params,new AsyncHttpResponseHandler() {
		 
			public void onSuccess(String response) {
				
				String clientUsername = prefs.getString("username", null);		
				Sqlite db = new Sqlite(_activity);
				// The logged-in user from prefs is the first participant and the static username
				// is the partner.
				db.add(clientUsername, NextGameAnfrageActivity.username, getResources().getString(R.string.chatanfrage5), 1, null);
				
					Intent myIntent = new Intent(_activity.getBaseContext(), MessageActivity.class);
			
					myIntent.putExtra("chatpartner", username);
			
					startActivityForResult(myIntent, 0);
					System.gc();
					finish();
					progressBarBan.dismiss();
					
				
			}
		 
			@Override
			public void onFailure(Throwable e, String response) {
				progressBarBan.hide();
			make(getResources().getString(R.string.verbindungsfehler));
			}	
		});
		}else
			make(getResources().getString(R.string.chatanfrage4));
	}
	
	
	/**
	 * Same checks and headers as like, but posts status "2" to answerNextgame.php. On success it
	 * relaunches this activity, so the new instance's onResume runs on2 and loads the next entry.
	 */
	public void dislike(View v){
		if(username !=null && !username.equals("null")){
			AsyncHttpClient client = new AsyncHttpClient(false,80,443);
			client.addHeader("Accept", "application/json");
	 		client.addHeader("Content-type", "application/json");
	 		CookieManager cookieManager = CookieManager.getInstance();
	 		String cookies = cookieManager.getCookie("http://"+Conf.servername);
			client.addHeader("Cookie", cookies);
			 
			RequestParams params = new RequestParams();
		    params.put("chatpartner", username);
		    params.put("status", "2");
		  
			AlertDialog.Builder alert = new AlertDialog.Builder(NextGameAnfrageActivity.this);
			final ProgressDialog  progressBarBan = ProgressDialog.show(NextGameAnfrageActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
			
			alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	  		    public void onClick(DialogInterface dialog, int id) {
	  		    	progressBarBan.hide();
	  		    	
	  		    }});
	  		 alert.setCancelable(true);
	  		 progressBarBan.setCancelable(true);
	  		 progressBarBan.show();
			client.post("https://"+Conf.servername+"/smartphone/answerNextgame.php", params,new AsyncHttpResponseHandler() {
			 
				public void onSuccess(String response) {
					progressBarBan.dismiss();
						// No extras are needed, because the new instance fetches its data itself
						// and overwrites the static fields.
						Intent myIntent = new Intent(_activity.getBaseContext(), NextGameAnfrageActivity.class);
						
						startActivityForResult(myIntent, 0);
						System.gc();
						finish();
					
				}
			 
				@Override
				public void onFailure(Throwable e, String response) {
					progressBarBan.hide();
				make(getResources().getString(R.string.verbindungsfehler));
				}	
			});
			}else
				make(getResources().getString(R.string.chatanfrage4));
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 * That exception is ignored, and the flag is cleared either way.
	 */
	@Override
	protected void onDestroy() {
	 super.onDestroy();
	 if(isReceiverRegistered){
	 
	  try {
	   unregisterReceiver(receiver);
	  } catch (IllegalArgumentException e) {
	 
	  }
	  isReceiverRegistered = false;
	 }
	 
	} 
	@Override
	protected void onPause() {
	 super.onPause();
	 
	 // The same guard as onDestroy, so whichever of the two runs first releases the receiver and
	 // the other skips it.
	 if(isReceiverRegistered){
	  try {
	   unregisterReceiver(receiver);
	  } catch (IllegalArgumentException e) {
	 
	  }
	  isReceiverRegistered = false;
	 }
	}
	

	
	
	
	
	@Override
	public void onResume(){
		super.onResume();
		 
		 // Reloads on every return to the foreground, so each resume issues a new request and
		 // shows a new progress dialog.
		 on2();
		
		
	}
	
	/**
	 * Asks for a match with the shown profile. If "ispro" is "true" or geschlecht is "m", it posts
	 * straight to addnextMatch.php. Otherwise it offers a dialog: "10 CP" posts to
	 * buy_nextgame.php, and the neutral button opens the store page for the pro package.
	 */
	public void likebutton(View v){
		// Copies the partner into the static chatpartner. The async callbacks below use that
		// value, which on2 never writes, so they keep the partner that was shown at tap time.
		chatpartner = username;
		if (chatpartner != null) {
			prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
			String clientUsername = prefs.getString("username", null);
			editor = prefs.edit();
			if (prefs.getString("ispro", "false").equals("true")
					|| geschlecht.equals("m")) {

				AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
				client.addHeader("Accept", "application/json");
				client.addHeader("Content-type", "application/json");
				CookieManager cookieManager = CookieManager.getInstance();
				String cookies = cookieManager.getCookie("http://"
						+ Conf.servername);
				client.addHeader("Cookie", cookies);

				RequestParams params = new RequestParams();
				params.add("chatpartner", chatpartner);

				AlertDialog.Builder alert = new AlertDialog.Builder(
						NextGameAnfrageActivity.this);
				final ProgressDialog progressBarBan = ProgressDialog.show(
						NextGameAnfrageActivity.this, getResources().getString(
								R.string.bitteWarten), getResources()
								.getString(R.string.laden));

				alert.setNegativeButton(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								progressBarBan.hide();

							}
						});
				alert.setCancelable(true);
				progressBarBan.setCancelable(true);
				progressBarBan.show();
				client.post("https://" + Conf.servername
						+ "/smartphone/addnextMatch.php", params,
						new AsyncHttpResponseHandler() {

							public void onSuccess(String response) {
								Sqlite db = new Sqlite(
										_activity);
								// This local username shadows the static field. It holds the
								// logged-in user, while chatpartner is the other participant.
								String username = prefs.getString(
										"username", null);
								db.add(
										username,
										chatpartner,
										getResources()
												.getString(R.string.nextgame4),
										1, null);

								Intent myIntent = new Intent(
										_activity.getBaseContext(),
										MessageActivity.class);

								myIntent.putExtra("chatpartner",
										chatpartner);
								myIntent.putExtra("kommeVon", "2");

								startActivityForResult(myIntent, 0);
								System.gc();
								finish();
								progressBarBan.dismiss();

							}

							@Override
							public void onFailure(Throwable e, String response) {
								progressBarBan.hide();
								make(getResources().getString(
										R.string.verbindungsfehler));
							}
						});
			} else {

				// Reached by users without "ispro" when the shown geschlecht is not "m".
				AlertDialog.Builder builder = new AlertDialog.Builder(
						NextGameAnfrageActivity.this._activity);
				builder.setMessage(getResources().getString(R.string.nextgame5))
						.setCancelable(true)
						.setPositiveButton("10 CP",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										AsyncHttpClient client = new AsyncHttpClient(
												false, 80, 443);
										client.addHeader("Accept",
												"application/json");
										client.addHeader("Content-type",
												"application/json");
										CookieManager cookieManager = CookieManager
												.getInstance();
										String cookies = cookieManager
												.getCookie("http://"
														+ Conf.servername);
										client.addHeader("Cookie", cookies);

										RequestParams params = new RequestParams();
										params.add("chatpartner", chatpartner);

										AlertDialog.Builder alert = new AlertDialog.Builder(
												NextGameAnfrageActivity.this);
										final ProgressDialog progressBarBan = ProgressDialog
												.show(NextGameAnfrageActivity.this,
														getResources()
																.getString(
																		R.string.bitteWarten),
														getResources()
																.getString(
																		R.string.laden));

										alert.setNegativeButton(
												getResources()
														.getString(
																R.string.cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														progressBarBan.hide();

													}
												});
										alert.setCancelable(true);
										progressBarBan.setCancelable(true);
										progressBarBan.show();
										client.post(
												"https://"
														+ Conf.servername
														+ "/smartphone/buy_nextgame.php",
												params,
												new AsyncHttpResponseHandler() {

													public void onSuccess(
															String response) {
														// The "success" field selects the outcome. "1"
														// toasts profil11, stores an info line and opens the
														// chat. "2" shows a dialog that offers
														// SponsorPayActivity. "3" toasts profil14, and any
														// other value toasts "error".
														try {
															JSONObject myObject = new JSONObject(
																	response);
															String status = myObject
																	.getString("success");
															if (status
																	.equals("1")) {
																make(getResources()
																		.getString(
																				R.string.profil11));
																Sqlite db = new Sqlite(
																		_activity);
																String username = prefs
																		.getString(
																				"username",
																				null);
																db.add(username,
																		chatpartner,
																		"Info: Next Game match",
																		1, null);

																Intent myIntent = new Intent(
																		_activity
																				.getBaseContext(),
																		MessageActivity.class);

																myIntent.putExtra(
																		"chatpartner",
																		chatpartner);
																myIntent.putExtra(
																		"kommeVon",
																		"2");

																startActivityForResult(
																		myIntent,
																		0);

																System.gc();
																finish();

															} else if (status
																	.equals("2")) {
																AlertDialog.Builder builder = new AlertDialog.Builder(
																		_activity);
																builder.setMessage(
																		getResources()
																				.getString(
																						R.string.profil12))
																		.setCancelable(
																				false)

																		.setPositiveButton(
																				getResources()
																						.getString(
																								R.string.profil13),
																				new DialogInterface.OnClickListener() {
																					public void onClick(
																							DialogInterface dialog,
																							int id) {

																						Intent myIntent = new Intent(
																								_activity
																										.getBaseContext(),
																								SponsorPayActivity.class);

																						startActivityForResult(
																								myIntent,
																								0);

																					}
																				})
																		.setNegativeButton(
																				getResources()
																						.getString(
																								R.string.cancel),
																				new DialogInterface.OnClickListener() {
																					public void onClick(
																							DialogInterface dialog,
																							int id) {

																					}
																				});
																AlertDialog alert = builder
																		.create();
																alert.show();
															} else if (status
																	.equals("3")) {
																make(getResources()
																		.getString(
																				R.string.profil14));
															} else {
																make("error");
															}
														} catch (JSONException e) {
															// A parse failure is only logged, with no toast, and
															// execution falls through to the dismiss below.
															e.printStackTrace();
														}

														// Runs after every branch and after the JSON catch,
														// so the spinner closes whatever the body contained.
														progressBarBan.dismiss();

													}

													@Override
													public void onFailure(
															Throwable e,
															String response) {
														progressBarBan.hide();
														make(getResources()
																.getString(
																		R.string.verbindungsfehler));
													}
												});

									}
								})

						.setNeutralButton(
								getResources().getString(R.string.gp6),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										// Opens the store entry for this package id. System.exit
										// then ends this process while the store app comes to the
										// front.
										final String mAppPackageName = "zenrero.chat.pro";

										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri
												.parse("market://details?id="
														+ mAppPackageName));
										startActivity(intent);
										System.exit(0);

									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			}

		}
	}
	/**
	 * Fetches the next entry, posting empty params with the session cookie. The spinner's cancel
	 * button abandons loading: it opens ClickNotiActivity with "restartMain"="yes" and finishes. A
	 * network failure toasts verbindungsfehler and moves to ChatauswahlActivity.
	 */
	public void on2(){
		
		
		 AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		 client.addHeader("Accept", "application/json");
	 		client.addHeader("Content-type", "application/json");
	 		// Creates the sync manager before the CookieManager is used, as older WebView versions
	 		// require.
	 		CookieSyncManager.createInstance(this); 
	        CookieManager cookieManager = CookieManager.getInstance();
	 		 
	 		String cookies = cookieManager.getCookie("http://"+Conf.servername);
	 		client.addHeader("Cookie", cookies);
	 		
		 RequestParams params = new RequestParams();
		

		 new AlertDialog.Builder(NextGameAnfrageActivity.this).create(); 

	final ProgressDialog progressBar = new ProgressDialog(this); 
	 		
progressBar.setMessage(getResources().getString(R.string.bitteWarten)); 
progressBar.setTitle(getResources().getString(R.string.laden)); 

progressBar.setButton(
             ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
             new DialogInterface.OnClickListener() { 
                 @Override 
                 public void onClick(DialogInterface dialog, int which) {
					
                		Intent myIntent = new Intent(_activity.getBaseContext(), ClickNotiActivity.class);
                		myIntent.putExtra("restartMain", "yes");
						startActivityForResult(myIntent, 0);
						
						finish();
					
                 } 
         }); 

progressBar.show(); 
		 
			client.post("https://"+Conf.servername+"/smartphone/getNextgameAnfragen.php", params,new AsyncHttpResponseHandler() {
				
				public void onSuccess(String response) {
					progressBar.hide();
					
					try {
						JSONObject myObject = new JSONObject(response);
						 // Each key is read with getString, so a missing key throws and the rest
						 // is skipped with a verbindungsfehler toast. Static fields assigned
						 // before the missing key keep their new values.
						 username = myObject.getString("username");
						 geschlecht = myObject.getString("geschlecht");
						 aus = myObject.getString("aus");
						 alter = myObject.getString("alter");
						 ubermich = myObject.getString("ubermich");
						String isPro = myObject.getString("isPro");
						isEcht = myObject.getString("isEcht");
						String online = myObject.getString("online");
						String adminmessage = myObject.getString("adminmessage");
			
						// The server marks "no entry" with the string "null". The dialog cannot be
						// cancelled, and OK leads to NextGameActivity.
						if(username.equals("null")){
							AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
							builder.setMessage(getResources().getString(R.string.chatanfrage4))
							       .setCancelable(false)
							      
							       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        
								
												
												Intent myIntent = new Intent(_activity, NextGameActivity.class);
												startActivityForResult(myIntent, 0);
												System.gc();
												finish();
											}});
							AlertDialog alert = builder.create();
							alert.show();
							
							
							
						}
						
						else{

					
							// The picture comes in a separate plain-http request for
							// /Profilbild/<username>.jpg. On failure it shows drawable "no";
							// otherwise the returned bytes are decoded into the view.
							final ProportionalImageView profilbild=(ProportionalImageView)_activity.findViewById(R.id.imageView1);  
							// A second client shadows the outer one and uses the library's default
							// settings.
							AsyncHttpClient client = new AsyncHttpClient();
			                client.get("http://"+Conf.servername+"/smartphone/Profilbild/"+username+".jpg", null, new AsyncHttpResponseHandler(){ 
			   
							
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							 
							        try{
							       	profilbild.setImageResource(R.drawable.no); 
									 
									}catch(Exception e){
										
									}
								}
							 
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							 
								 Bitmap image2 = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
								 profilbild.setImageBitmap(image2); 
							 
							}  
			                 
			                 });
						 
						TextView tvusername= (TextView)_activity.findViewById(R.id.TextView01);  
						TextView tvalter= (TextView)_activity.findViewById(R.id.textView1);  
						ImageView imggeschlecht = (ImageView) _activity.findViewById(R.id.imageView2);
						TextView text4= (TextView)_activity.findViewById(R.id.TextView02);  
						TextView tvubermich= (TextView)_activity.findViewById(R.id.TextView04);
						
						if(online.equals("1"))
							imageOnline.setVisibility(ImageView.VISIBLE);
						else
							imageOnline.setVisibility(ImageView.GONE);
						if(isPro.equals("1"))
							imagePro.setVisibility(ImageView.VISIBLE);
						else
							imagePro.setVisibility(ImageView.GONE);
							
						if(username!=null)
							tvusername.setText(username.charAt(0)+"****");
						
						// The flag stays true for "m", "w" or a null geschlecht. Any other value
						// leaves the gender icon unset and shows profil21 for both location and
						// age.
						boolean checkgeschlecht =true;
						if(geschlecht !=null){
						if(geschlecht.equals("m") ) {
							imggeschlecht.setImageResource(R.drawable.male);
						}else if(geschlecht.equals("w")){
							imggeschlecht.setImageResource(R.drawable.female);
						}else{
							checkgeschlecht =false;
						}
						}
					
						if(checkgeschlecht){
							
							
						
							try {
							// Values below 10 are shown with "XXXX" appended, for example "5"
							// becomes "5XXXX". The values 10, 11 and 99 map to profil18, profil19
							// and profil20. Other numbers, such as 50, leave the text unchanged,
							// and non-numeric input shows profil21.
							if(Integer.parseInt(aus)<10)
							text4.setText(aus+"XXXX");
							else if(Integer.parseInt(aus)==10)
								text4.setText(getResources().getString(R.string.profil18));
							else if(Integer.parseInt(aus)==11)
								text4.setText(getResources().getString(R.string.profil19));
							else if(Integer.parseInt(aus)==99)
								text4.setText(getResources().getString(R.string.profil20));
							} catch (NumberFormatException e) {
								text4.setText(getResources().getString(R.string.profil21));
							}
						
						}else {
							text4.setText(getResources().getString(R.string.profil21));
						}
						
						if(checkgeschlecht){
							
						tvalter.setText(alter);
						}else{
							tvalter.setText(getResources().getString(R.string.profil21));	
						}

						
						
						
					
						if(ubermich!= null)
						tvubermich.setText(ubermich);	
						
					
					
						
							
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						// The spinner was already hidden at the start of onSuccess, so only the
						// toast is needed here.
						make(getResources().getString(R.string.verbindungsfehler));
					}
					
				
					
				}  
			 
				@Override
				public void onFailure(Throwable e, String response) {
					progressBar.dismiss();
					make(getResources().getString(R.string.verbindungsfehler));
					// Without a profile there is nothing to show, so the screen hands over to
					// ChatauswahlActivity and finishes.
					Intent myIntent = new Intent(_activity, ChatauswahlActivity.class);
				    startActivityForResult(myIntent, 0);
				    System.gc();
				  finish();
				}	
			});
			 
	
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {


		// Back always goes to NextGameActivity instead of the previous activity. Returning true
		// stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent = new Intent(_activity, NextGameActivity.class);
			startActivityForResult(myIntent, 0);
			
			System.gc();

			finish();
			 return true;
			
		}

		return super.onKeyDown(keyCode, event);
	}
	
 
	
	
	public void make(String e) {
		// The "" + concatenation turns a null argument into the text "null" instead of throwing.
		Toast.makeText(this, "" + e, Toast.LENGTH_LONG).show();

	}
}
