/*
 * Lets the user create or edit a partner-search profile (age range, wanted gender, a free text
 * and, in the German layout, a home region plus region checkboxes) and posts it to the server.
 * onCreate picks the layout from the sprache string resource and, in edit mode, fills the fields
 * from the Chatro shared preferences. login validates the ages with uberprufen and sends the form.
 * After a status 1 reply, a background thread polls the userdatafinish preference and reports back
 * through a NEW_GCM broadcast, handled by the receiver that on2 registers on each onResume and
 * onPause removes. on2 also builds both progress dialogs, so login relies on onResume having run.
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
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfilActivity extends Activity {
	/**
	 * Replaced by a fresh RequestParams on every send in login, so values from an earlier attempt
	 * never carry over.
	 */
	RequestParams params = new RequestParams();
	/**
	 * Set in onCreate from the telephony device id or, when that is null or shorter than 5
	 * characters, from a Google account name that matches the email pattern.
	 */
	String deviceid;
	/**
	 * Read again on every on2; an empty string starts a GCM registration.
	 */
	String regId;
	Activity _activity;
	/**
	 * Keeps register and unregister paired, so on2 registers at most once per resume and onPause
	 * and onDestroy unregister at most once.
	 */
	private boolean isReceiverRegistered = false;
	private BroadcastReceiver receiver;
	/**
	 * Shared with the polling thread in login, which resets userdatafinish through editor.
	 */
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	/**
	 * progressBar covers the user-data fetch after a status 1 reply; progressBar2 covers the
	 * profile post itself.
	 */
	ProgressDialog progressBar;
	ProgressDialog progressBar2;
	// The poll's result; on2 sends it again if it came while paused and the receiver was gone.
	Intent ergebnis;
	/**
	 * True only when the string resource sprache is "DE". It selects the layout with the region
	 * spinner and checkboxes, so every access to those views is guarded by it.
	 */
	boolean deutsch;
	/**
	 * Only the intent extra newaccount equal to "false" switches to edit mode; a missing extra or
	 * any other value keeps new-account behaviour.
	 */
	boolean newaccount=true;

	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    _activity=this;
	    prefs = getSharedPreferences("Chatro",Context.MODE_PRIVATE);
		editor = prefs.edit(); 
		if (getResources().getString(R.string.sprache).equals("DE")) {
			deutsch =true; 
		} else {
			deutsch=false;	
		}
		if (deutsch) {
			setContentView(R.layout.profil2);	
		} else {
			setContentView(R.layout.profil2_int);
		}
		getWindow().setBackgroundDrawableResource(R.drawable.start2);	    
		// These GCMRegistrar checks throw when the device or the manifest cannot use GCM, before
		// any view state is built.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// Creates the cookie sync instance before CookieManager is read in login and backButton.
		CookieSyncManager.createInstance(getBaseContext());
		String snewaccount = getIntent().getStringExtra("newaccount");
		if (snewaccount != null) {
			if (snewaccount.equals("false")) {
				newaccount=false;
			}
		} 
		//Es wird selbst das Profil bearbeitet, muss gefüllt sein
		if (!newaccount) {
			//Füllt felder mit Daten, falls vorhanden
			EditText textminAlter =   (EditText)_activity.findViewById(R.id.minAlter);
			EditText textmaxAlter =   (EditText)_activity.findViewById(R.id.maxAlter);
			EditText textubermich =   (EditText)_activity.findViewById(R.id.uberMich);
			// Missing preferences fall back to a range of 16 to 99 and an empty text.
			textminAlter.setText(prefs.getString("minAlter", "16"));	
			
			textubermich.setText(prefs.getString("ubermich", ""));	
			try {
				// A stored maxAlter longer than two characters, e.g. "100", is shown as 99,
				// because uberprufen rejects anything above 99; "45" is shown as is.
				if (prefs.getString("maxAlter", "99").length()>2) {
					textmaxAlter.setText("99");	
				} else {
					textmaxAlter.setText(prefs.getString("maxAlter", "99"));
				}
				
			} catch (Exception e) {

			}
			RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
			// Stored "m" selects radio0 and "w" selects radio1; anything else, including a missing
			// value, selects radio2. This mirrors login, which sends "b" for radio2.
			if (prefs.getString("cpgeschlecht","").equals("m")) {
				rg.check(R.id.radio0);
			} else if (prefs.getString("cpgeschlecht","").equals("w")) {
				rg.check(R.id.radio1);
			} else {
				rg.check(R.id.radio2);
			}
			Button button1 = (Button)_activity.findViewById(R.id.button1);
			// In edit mode the first button is relabelled as cancel.
			button1.setText(getResources().getString(R.string.cancel));
			if (deutsch) {
				Spinner spinneraus = (Spinner) _activity.findViewById(R.id.wohnort);
				// aus is stored as the spinner position. The value 99, which non-German builds
				// send, is shown as position 1; every other number is used as the position
				// directly.
				if (Integer.parseInt(prefs.getString("aus","0")   ) != 99) {
					spinneraus.setSelection(Integer.parseInt(prefs.getString("aus","0")));
				} else {
					spinneraus.setSelection(1);
				}
				CheckBox cbaus0 = (CheckBox) _activity.findViewById(R.id.aus0);
				CheckBox cbaus1 = (CheckBox) _activity.findViewById(R.id.aus1);
				CheckBox cbaus2 = (CheckBox) _activity.findViewById(R.id.aus2);
				CheckBox cbaus3 = (CheckBox) _activity.findViewById(R.id.aus3);
				CheckBox cbaus4 = (CheckBox) _activity.findViewById(R.id.aus4);
				CheckBox cbaus5= (CheckBox) _activity.findViewById(R.id.aus5);
				CheckBox cbaus6 = (CheckBox) _activity.findViewById(R.id.aus6);
				CheckBox cbaus7 = (CheckBox) _activity.findViewById(R.id.aus7);
				CheckBox cbaus8 = (CheckBox) _activity.findViewById(R.id.aus8);
				CheckBox cbaus9 = (CheckBox) _activity.findViewById(R.id.aus9);
				CheckBox cbaus10 = (CheckBox) _activity.findViewById(R.id.aus10);
				CheckBox cbaus11= (CheckBox) _activity.findViewById(R.id.aus11);
				// Boxes are only ever unchecked here, so a flag stored as anything but "false"
				// keeps the layout's initial state. The keys run de0 to de9, then dea and des for
				// the last two boxes.
				if (prefs.getString("de0", "false").equals("false")) {
					cbaus0.setChecked(false);
				}
				if (prefs.getString("de1", "false").equals("false")) {
					cbaus1.setChecked(false);
				}
				if (prefs.getString("de2", "false").equals("false")) {
					cbaus2.setChecked(false);
				}
				if (prefs.getString("de3", "false").equals("false")) {
					cbaus3.setChecked(false);
				}
				if (prefs.getString("de4", "false").equals("false")) {
					cbaus4.setChecked(false);
				}
				if (prefs.getString("de5", "false").equals("false")) {
					cbaus5.setChecked(false);
				}
				if (prefs.getString("de6", "false").equals("false")) {
					cbaus6.setChecked(false);
				}
				if (prefs.getString("de7", "false").equals("false")) {
					cbaus7.setChecked(false);
				}
				if (prefs.getString("de8", "false").equals("false")) {
					cbaus8.setChecked(false);
				}
				if (prefs.getString("de9", "false").equals("false")) {
					cbaus9.setChecked(false);
				}
				if (prefs.getString("dea", "false").equals("false")) {
					cbaus10.setChecked(false);
				}
				if (prefs.getString("des", "false").equals("false")) {
					cbaus11.setChecked(false);
				}
			}		
			
		}
		
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE ));
		if( telephonyManager != null ){
			deviceid=telephonyManager.getDeviceId();
		}
		
		
		// The fallback loop keeps the last account whose name matches the email pattern; any
		// exception leaves deviceid unchanged.
		if ( (deviceid==null) || (deviceid.length()<5)) {
			try {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
				Account[] accounts = AccountManager.get(getBaseContext()).getAccountsByType("com.google");
			    for (Account account : accounts) {
			        if (emailPattern.matcher(account.name).matches()) {
			            String possibleEmail = account.name; deviceid=possibleEmail; }
			        
			    }      

			 } catch (Exception e) {

			 }
		}

	}



	@Override
    protected void onDestroy() {
		super.onDestroy();
	   // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	   // that is swallowed, and the flag is still cleared.
	   if (isReceiverRegistered) {
	      try {
	    	  unregisterReceiver(receiver);
	      } catch (IllegalArgumentException e) {
	      }
	      isReceiverRegistered = false;
	   }
	}
	protected void onPause() {
		   super.onPause();
		   // The receiver is removed on every pause, so broadcasts sent while paused are lost.
		   // Clearing the flag lets the next on2 register a new receiver.
		   if (isReceiverRegistered) {
		      try {
		         unregisterReceiver(receiver);
		      } catch (IllegalArgumentException e) {
		      }
		      isReceiverRegistered = false;
		   }
		}
	 
	/**
	 * Reads the form, checks the ages with uberprufen, and either shows the validation message or
	 * posts the profile.
	 */
	public void login(View v) {
		// aus defaults to "0". The spinner labels "DE-0XXXX" to "DE-9XXXX" map to "0" to "9",
		// "Österreich" to "10" and "Schweiz" to "11"; for example "DE-4XXXX" gives "4", and an
		// unknown label keeps "0".
		String aus = "0";
		if (deutsch) {
			Spinner spinneraus = (Spinner) _activity.findViewById(R.id.wohnort);
			String helpaus=spinneraus.getSelectedItem().toString();
			if (helpaus.equals("DE-0XXXX")) {
				aus="0";	
			} else if (helpaus.equals("DE-1XXXX")) {
				aus="1";	
			}else if (helpaus.equals("DE-2XXXX")) {
				aus="2";	
			}else if (helpaus.equals("DE-3XXXX")) {
				aus="3";	
			}else if (helpaus.equals("DE-4XXXX")) {
				aus="4";	
			}else if (helpaus.equals("DE-5XXXX")) {
				aus="5";	
			}else if (helpaus.equals("DE-6XXXX")) {
				aus="6";	
			}else if (helpaus.equals("DE-7XXXX")) {
				aus="7";	
			}else if (helpaus.equals("DE-8XXXX")) {
				aus="8";	
			}else if (helpaus.equals("DE-9XXXX")) {
				aus="9";	
			}else if (helpaus.equals("Österreich")) {
				aus="10";	
			}else if (helpaus.equals("Schweiz")) {
				aus="11";	
			}
		}
		
		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
		String cpgeschlecht;
		int selectedId = rg.getCheckedRadioButtonId();

		if (selectedId==R.id.radio0) {
			cpgeschlecht="m";
		} else if (selectedId==R.id.radio1) {
			cpgeschlecht="w";
		} else {
			cpgeschlecht="b";
		}	
		EditText textminAlter =   (EditText)_activity.findViewById(R.id.minAlter);
	    EditText textmaxAlter =   (EditText)_activity.findViewById(R.id.maxAlter);
	    String minAlter=textminAlter.getText().toString();
	    String maxAlter=textmaxAlter.getText().toString();
	    // These stay null outside the German layout and are only dereferenced under deutsch.
	    CheckBox cbaus0=null;
	    CheckBox cbaus1=null;
	    CheckBox cbaus2=null;
	    CheckBox cbaus3=null;
	    CheckBox cbaus4=null;
	    CheckBox cbaus5=null;
	    CheckBox cbaus6=null;
	    CheckBox cbaus7=null;
	    CheckBox cbaus8=null;
	    CheckBox cbaus9=null;
	    CheckBox cbaus10=null;
	    CheckBox cbaus11=null;
	    
	    if (deutsch) {
	    	 cbaus0 = (CheckBox) _activity.findViewById(R.id.aus0);
	    	 cbaus1 = (CheckBox) _activity.findViewById(R.id.aus1);
	    	 cbaus2 = (CheckBox) _activity.findViewById(R.id.aus2);
	    	 cbaus3 = (CheckBox) _activity.findViewById(R.id.aus3);
	    	 cbaus4 = (CheckBox) _activity.findViewById(R.id.aus4);
	    	 cbaus5= (CheckBox) _activity.findViewById(R.id.aus5);
	    	 cbaus6 = (CheckBox) _activity.findViewById(R.id.aus6);
	    	 cbaus7 = (CheckBox) _activity.findViewById(R.id.aus7);
	    	 cbaus8 = (CheckBox) _activity.findViewById(R.id.aus8);
	    	 cbaus9 = (CheckBox) _activity.findViewById(R.id.aus9);
	    	 cbaus10 = (CheckBox) _activity.findViewById(R.id.aus10);
	    	 cbaus11= (CheckBox) _activity.findViewById(R.id.aus11);
	    }

	    
	    EditText textuberMich =   (EditText)_activity.findViewById(R.id.uberMich);
	    String ubermich=textuberMich.getText().toString();
	    
	    
	    
	    // uberprufen returns null for valid input; otherwise the else branch calls it again to get
	    // the message text.
	    if (uberprufen(minAlter,maxAlter)==null) {
	    	 // progressBar2 was created in on2 and is shown before the connectivity check, so both
	    	 // branches below close it again.
	    	 progressBar2.show(); 
	    	 if (checkInternetConnection(_activity)) {  
	    		 // The loopj client is built with port 80 for http and 443 for https.
	    		 AsyncHttpClient client = new AsyncHttpClient(false,80,443);
					client.addHeader("Accept", "application/json");
		    		client.addHeader("Content-type", "application/json");
			    	CookieSyncManager.createInstance(getBaseContext()); 
					// The cookies stored for the server host are attached as a Cookie header, so
					// the post carries the session from the earlier login.
					String url = "http://"+Conf.servername;
					String cookies = CookieManager.getInstance().getCookie(url);
					client.addHeader("Cookie", cookies);		
					params = new RequestParams();
					// Non-German builds send region 99, which onCreate shows as spinner position
					// 1.
					if (!deutsch) {
						aus="99";
					}
					params.add("aus", aus);
					params.add("cpgeschlecht", cpgeschlecht);
					params.add("minAlter", minAlter+"");				
					params.add("maxAlter", maxAlter+"");	
					params.add("ubermich", ubermich);
					// Only checked boxes add a parameter; an unchecked box sends nothing. The last
					// two boxes are sent as "a" and "s", and non-German builds send only "i".
					if (deutsch) {
						if (cbaus0.isChecked()) {
							params.add("de0", "true");
						}
						if (cbaus1.isChecked()) {
							params.add("de1", "true");
						}
						if (cbaus2.isChecked()) {
							params.add("de2", "true");
						}
						if (cbaus3.isChecked()) {
							params.add("de3", "true");
						}
						if (cbaus4.isChecked()) {
							params.add("de4", "true");
						}
						if (cbaus5.isChecked()) {
							params.add("de5", "true");
						}
						if (cbaus6.isChecked()) {
							params.add("de6", "true");
						}
						if (cbaus7.isChecked()) {
							params.add("de7", "true");
						}
						if (cbaus8.isChecked()) {
							params.add("de8", "true");
						}
						if (cbaus9.isChecked()) {
							params.add("de9", "true");
						}
						if (cbaus10.isChecked()) {
							params.add("a", "true");
						}
						if (cbaus11.isChecked()) {
							params.add("s", "true");
						}	
					} else {
						params.add("i", "true");
					}
					

			    		client.post("https://"+Conf.servername+"/smartphone/addprofilNewPart2.php", params ,new AsyncHttpResponseHandler() {
			    			 @Override
			    			 public void onSuccess(String response) {
			    				 
			    				// hide rather than dismiss keeps the dialog so a later attempt can
			    				// show it again.
			    				progressBar2.hide(); 
			    				String username=prefs.getString("username", null);
			    				int status=-1;
			    				try {
			    					JSONObject jsonobj = new JSONObject(response);
									status = jsonobj.getInt("status");
			    				} catch (JSONException e) {
									e.printStackTrace();
									onFailure(e, response);
								}
			    				
			    				// A reply that is not JSON or has no status shows the connection
			    				// error and leaves status at -1, so no branch runs.
			    				if (status==4) {
			     	 			 make(getResources().getString(R.string.newProfilError5));
			     	 		    }
			    				// Status 1 means the profile was accepted. Loading is shown and
			    				// one user-data request is made before the polling thread starts.
			    				if (status==1) {
			     	 			   progressBar.show(); 
			     	 			   Userdata.getDataFromServer(_activity, getBaseContext());
			            		   // Poll until the user data has arrived, at most about 16 attempts
			            		   new Thread(new Runnable() { 
			            		    public void run() {
			            		    	int i=0;
			            		        	// The flag is reset first, so a value left from an
			            		        	// earlier run cannot end the loop at once; commit
			            		        	// writes it synchronously on this thread.
			            		        	editor.putString("userdatafinish", "null");
			                                editor.commit();
			                                boolean stop=false;
			                                // The loop ends when other code changes userdatafinish
			                                // away from "null", or through stop.
			                                while( prefs.getString("userdatafinish", "null").equals("null")) { 
			                                	 
			                                	 if (stop) {
			                                		 break; 
			                                	 }
			                                	 try {
														Thread.sleep(1000);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
			            		    			Userdata.getDataFromServer(_activity, getBaseContext());
			            							// Each round sleeps 1 s, then requests again. When i
			            							// reaches 16 after the 16th request in the loop,
			            							// stop is set and the next check breaks. The outcome
			            							// follows stop, so a flag set during that last round
			            							// is still reported as noprofil.
			            							i++;
			            							if (i>15) {
			            								stop=true;
			            							}
			            		    	}
			            						
			                             // The result goes out as a NEW_GCM broadcast rather than
			                             // touching the dialogs from this background thread; the
			                             // receiver from on2 handles it, and it is registered only
			                             // between onResume and onPause; on2 sends a result that
			                             // came while paused again.
			                             if (!stop) {
				          				    	Intent intent1 = new Intent();
					            		     	intent1.setAction("NEW_GCM");
					            		     	intent1.putExtra("profilfinish", "true");
					            		     	// ergebnis is stored before sending, so on2 can
					            		     	// resend it if the receiver is not registered at
					            		     	// that moment.
					            		     	ergebnis = intent1;
					            		 		_activity.sendBroadcast(intent1);
			                             } else {
			                     				Intent intent1 = new Intent();
			             		     			intent1.setAction("NEW_GCM");
			             		     			intent1.putExtra("noprofil", "true");
			             		     			ergebnis = intent1;
			             		     			_activity.sendBroadcast(intent1);
			                             }
			            		            }
			            		     }).start();
			             	 			   
			     	 		    }
			    				
			    				if (status==2) {
			     	 			 make(getResources().getString(R.string.newProfilError1));
			     	 		    }
			     	 		    if (status==3) {
			     	 			 make(getResources().getString(R.string.newProfilError2));
			     	 		    }

			             	}
			            	@Override
			               public void onFailure(Throwable e, String response) {
			            		// On a failed request the user sees the connection error, and OK
			            		// restarts at MainActivityNew with activityfinish set and finishes
			            		// this activity.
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
		            			       })
		            			       ;
		            			AlertDialog alert = builder.create();
		            			alert.show();
			            		}
			            	});
					
				} else {
					// Without a network, OK on the dialog goes to the home screen and finishes
					// this activity.
					progressBar2.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
					builder.setMessage(getResources().getString(R.string.verbindungsfehler))
					       .setCancelable(false)
					       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					    	
					    
					    	Intent intent = new Intent(Intent.ACTION_MAIN);
					    	intent.addCategory(Intent.CATEGORY_HOME);
					    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    	startActivity(intent);
							finish();
					           }
					       })
		            ;
					AlertDialog alert = builder.create();
					alert.show();
				}
		       
	    } else {
	    	// OK only closes the dialog, so the user can correct the ages and try again.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
	    	builder.setMessage(uberprufen(minAlter,maxAlter)).setCancelable(false)
	    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		           public void onClick(DialogInterface dialog, int id) {
	    		            
	    		           }
	    		       });
	    		AlertDialog alert = builder.create();
	    		alert.show();
	    }	
	}
	
	 /**
	  * Runs on2 on every return to the foreground, re-registering the receiver that onPause
	  * removed.
	  */
	 public void onResume() {
         super.onResume();
		 on2();	 
	 }
         
	 
	  /**
	   * Returns null when the ages are valid, otherwise a message. Non-numeric input or any other
	   * exception yields editProfilError1. Users aged 18 or more (stored alter, default 16) need
	   * minAlter of at least 18, others at least 16; then minAlter must be below maxAlter and
	   * maxAlter at most 99. Example: user 20 with 18 and 18 gets editProfilError3; user 17 with
	   * 16 and 30 gets null.
	   */
	  public String uberprufen(String sminAlter,String smaxAlter) {
		 try {
			 int minAlter=Integer.parseInt(sminAlter);
			 int maxAlter=Integer.parseInt(smaxAlter);
			
			 int useralter=16;
			 try {
				 useralter=Integer.parseInt(prefs.getString("alter", "16"));
			 } catch (Exception e) {
			
			 }
			 if (useralter>=18) {
					if ( (minAlter<18) ) {
						return getResources().getString(R.string.editProfilError21);
					}
			 } else {
				    if ( (minAlter<16) ) {
				    	return getResources().getString(R.string.editProfilError2);
				    }
				   
			 }
			 
			 if (minAlter>=maxAlter) {
	    	 return getResources().getString(R.string.editProfilError3);
			 }
			 if (maxAlter>99) {
				return getResources().getString(R.string.editProfilError4); 
			 }
			 	return null;
		 } catch (Exception e) {
			 return getResources().getString(R.string.editProfilError1);
		 }		 
	 }
	  
	  
	  public void on2() {
			// An empty registration id starts GCM registration again on each resume until one is
			// stored.
			regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}

			

			if (!isReceiverRegistered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("NEW_GCM");

				receiver = new BroadcastReceiver() {  
					@Override
					public void onReceive(Context context, Intent intent) {
					try {	 
						// profilfinish leads to the chat selection screen and finishes this
						// activity; noprofil shows the connection error. Both clear ergebnis, so a
						// later resume does not resend the result.
						String profilfinish = intent.getStringExtra("profilfinish");			
						String noprofil = intent.getStringExtra("noprofil");
						if (profilfinish != null) { 
									progressBar.dismiss();
									ergebnis = null;
									 
										Intent myIntent = new Intent(getBaseContext(), ChatauswahlActivity.class); 
										startActivityForResult(myIntent, 0);
										System.gc();
										finish();
							      }
						if (noprofil != null) {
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
							       })
							       ;
							AlertDialog alert = builder.create();
							alert.show();
						}
						
				        
					} catch (Exception e) {
						
					}
					}
				};
				// Because of the permission argument, only senders holding C2D_MESSAGE can deliver
				// to this receiver.
				registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
				isReceiverRegistered = true;
			}
			
			// on2 runs on every onResume, but both dialogs are built on the first only, so a
			// resume keeps the one showing; show() then hide() leaves a hidden dialog that later
			// code can show() again. login and the receiver rely on these fields being set here.
			if (progressBar == null) {
				progressBar = ProgressDialog.show(this, getResources().getString(R.string.bitteWarten),  getResources().getString(R.string.laden));
				progressBar.setCancelable(false);	
				progressBar.hide(); 
				progressBar2 = ProgressDialog.show(this, getResources().getString(R.string.bitteWarten),  getResources().getString(R.string.laden));
				progressBar2.setCancelable(false);	
				progressBar2.hide(); 
			}
			// Resends a result that the polling thread produced while the receiver was
			// unregistered.
			if (ergebnis != null) {
				sendBroadcast(ergebnis);
			}
	  }
	  
	  /**
	   * In edit mode this returns to the chat selection screen. For a new account it asks for
	   * confirmation and, on the logout button, posts to logoutNew.
	   */
	  public void backButton(View v) {
		  if (!newaccount) {
			  Intent myIntent = new Intent(getBaseContext(), ChatauswahlActivity.class); 
				startActivityForResult(myIntent, 0);
				System.gc();
				finish();   
		  } else {
			  AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			  builder.setMessage(getResources().getString(R.string.bistdusicher)).setCancelable(false)
			       .setPositiveButton(getResources().getString(R.string.newProfilLogout), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   	AsyncHttpClient client = new AsyncHttpClient(false,80,443);
							client.addHeader("Accept", "application/json");
							client.addHeader("Content-type", "application/json");					
							String url = "http://"+Conf.servername;
							String cookies = CookieManager.getInstance().getCookie(url);
							client.addHeader("Cookie", cookies);
							RequestParams params = new RequestParams();
							
							AlertDialog.Builder alert = new AlertDialog.Builder(EditProfilActivity.this);
							final ProgressDialog progressBarBan = ProgressDialog.show(EditProfilActivity.this, getResources().getString(R.string.bitteWarten),  getResources().getString(R.string.laden));
							alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									progressBarBan.hide();
								}
							});
							alert.setCancelable(false);
							progressBarBan.setCancelable(false);
							progressBarBan.show();
							// The logout post sends no parameters, only the session cookies. On
							// success all cookies are removed before MainActivityNew starts; on
							// failure only a toast is shown, and the user stays here.
							client.post("https://"+Conf.servername+"/smartphone/logoutNew.php", params ,new AsyncHttpResponseHandler() {
								 @Override
								 public void onSuccess(String response) {
									 progressBarBan.hide();
									 CookieManager.getInstance().removeAllCookie();
									 Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class); 
										myIntent.putExtra("activityfinish", "true");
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
			        	   
			           }
			       })
			       .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			           }
			       });
			  AlertDialog alert = builder.create();
			  	alert.show();  
		  }
		  
	  }
	
	  /**
	   * True only when an active network exists and is both available and connected; with no
	   * active network the result is false.
	   */
	  public static boolean checkInternetConnection(Activity _activity) {
			ConnectivityManager conMgr = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean result=false;
			
				if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
					
					result=true;
				}
			return result;
		}
	  
	  public boolean onKeyDown(int keyCode, KeyEvent event) { //Touch auf "zurück" im Handy wird abgefangen und der Button für diesen Fall deaktiviert
			boolean result = true;           
		    if (keyCode == KeyEvent.KEYCODE_BACK) {
		    	// Returning true consumes the back key, so the default finish never runs. For a
		    	// new account, moveTaskToBack sends the whole task behind other apps and keeps
		    	// this activity alive.
		    	if (!newaccount) {
		    		Intent myIntent = new Intent(_activity.getBaseContext(), ChatauswahlActivity.class); 
					startActivityForResult(myIntent, 0);
					System.gc();
					finish();	
		    	} else {
		    		_activity.moveTaskToBack(true);
		    	}
		    } else {
		        result = super.onKeyDown(keyCode, event);
		    }
		    return result;
		}
	  
	  /**
	   * Shows the message as a long Toast on this activity; used for server status errors and
	   * logout failures.
	   */
	  public void make (String e) {
 		 // Appending "" turns a null message into the text
 		 // "null".
 		 Toast toast = Toast.makeText(this, e+"", Toast.LENGTH_LONG);
 		 toast.show();
 	}
}
