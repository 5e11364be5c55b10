/*
 * Shows the members of one chat group and lets the group admin add or kick users through HTTPS
 * POSTs to the server. Each onResume calls on2, which reads the group name from the intent and
 * loads the member list and the admin status in parallel. It also registers a receiver for
 * "NEW_GCM" broadcasts. addButton relies on the member count and admin flag that on2 fills in, and
 * a broadcast carrying "deleteChat" opens the kick dialog. A successful add or kick reloads the
 * list through on2, while the back key and failed loads leave for other activities.
 */
package zenrero.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GruppenAdminActivity extends ListActivity {
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Activity _activity;
	/**
	 * Set by on2 from the "gruppenname" intent extra, so it stays null until the first onResume.
	 * The add request, the kick request and the back key all send this value.
	 */
	String gruppenname;
	/**
	 * Created with the activity as context when the field is initialised; this class uses it only
	 * for the friend check in addButton.
	 */
	Sqlite db = new Sqlite(this);
	/**
	 * Member count from the last successful load; addButton refuses to add once it reaches 50.
	 */
	int anzahl=0;
	/**
	 * Stays false until checkGruppenAdmin answers "1", so pressing add before that answer arrives
	 * shows the not-admin message.
	 */
	boolean isGruppenAdmin = false;
	private BroadcastReceiver receiver;
	/**
	 * Lets on2, which runs on every resume and after each add or kick, register the receiver only
	 * once, and lets onPause unregister only what was registered.
	 */
	private boolean isReceiverRegistered = false;

	/**
	 * Rows for the list adapter; on2 clears them and refills them from each server response.
	 */
	ArrayList<Chat> chat = new ArrayList<Chat>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gruppenadmin);
		// Erzwinge Hochformat
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Kept so anonymous listeners and handlers, where this means the listener, can still reach
		// the activity as a context.
		_activity = this;

		// Preferences abrufen
		prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);

		// Preferences-Editor
		editor = prefs.edit();
	}

	/**
	 * Hinzufügen eines Nutzers zur Gruppe
	 * 
	 * @param v
	 */
	public void addButton(View v) {
		// Non-admins get only a toast; no dialog or request is made.
		if (isGruppenAdmin == false) {
			make(getResources().getString(R.string.gruppenadmin1));
		} else {
			// Limits the group size using the count from the last load, e.g. anzahl 50 shows the
			// full-group message instead of the input dialog.
			if (anzahl < 50) {
				// Dialog wird erzeugt
				final EditText input = new EditText(this);
				new AlertDialog.Builder(this)
						.setTitle(
								getResources().getString(R.string.gruppenadmin2))
						.setMessage(
								getResources().getString(R.string.gruppenadmin3)
										+ ":")
						.setView(input)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Editable value = input.getText();
										// Concatenating with an empty string turns the Editable
										// into a String; empty input gives "", which is still
										// checked and sent.
										final String add = ""
												+ value;

										prefs = getSharedPreferences("Chatro",
												Context.MODE_PRIVATE);
										String myusername = prefs.getString(
												"username", null);

										editor = prefs.edit();
										
										// If no username is stored, isfreund stays false and the
										// user sees the not-a-friend dialog instead of a request.
										boolean isfreund = false;
										if(myusername!=null){
											isfreund = db.isFreund(myusername, add);
										}
										
										if(isfreund ==true){
										
										
										try {

											AsyncHttpClient client = new AsyncHttpClient(
													false, 80, 443);
											client.addHeader("Accept",
													"application/json");
											client.addHeader("Content-type",
													"application/json");
											CookieManager cookieManager = CookieManager
													.getInstance();
											// Cookies stored for the http origin of the server are
											// copied into a header on the https request, which is
											// how the session reaches the PHP endpoint.
											String cookies = cookieManager
													.getCookie("http://"
															+ Conf.servername);
											client.addHeader("Cookie", cookies);

											RequestParams params = new RequestParams();

											params.put("username", add);
											params.put("gruppenname",gruppenname);

											final ProgressDialog progressBar = ProgressDialog
													.show(GruppenAdminActivity.this,
															getResources()
																	.getString(
																			R.string.bitteWarten),
															getResources()
																	.getString(
																			R.string.laden));

											// Cancelable so the user can dismiss the wait; the
											// response handler still hides the dialog when the
											// answer arrives.
											progressBar.setCancelable(true);
											progressBar.show();

											
											client.post("https://"
													+ Conf.servername
													+ "/smartphone/addUserToGruppe.php",
													params,
													new AsyncHttpResponseHandler() {

														@Override
														public void onSuccess(
																String response) {
															

															try {
																JSONObject jsonObj = new JSONObject(
																		response);

																// Server codes: a value longer than 3 characters
																// counts as success and reloads the members; "1"
																// means the user refuses; "2" means the name was not
																// found. For example, "1" has length 1, so it skips
																// the first branch and matches the second.
																String chatpartner = jsonObj
																		.getString("chatpartner");
																if (chatpartner != null
																		&& chatpartner
																				.length() > 3) {
																	// Mitgliederliste
																	// aktualisieren

																	on2();
																	
																	
																} else if (chatpartner
																		.equals("1")) {
																	
																	make(add +" möchte nicht mit dir schreiben");
																	
																	
																} else if (chatpartner
																		.equals("2")) {
																	
																	make("der Benutzername " +add +" wurde nicht gefunden");
																	
																}

																// Runs after every branch, including answers that
																// match none of the codes, so the dialog is hidden
																// in each parsed case.
																progressBar
																		.hide();

															} catch (JSONException e2) {
																// An unparsable body is reported like a connection
																// error.
																e2.printStackTrace();
																progressBar.hide();
																make(getResources().getString(R.string.verbindungsfehler));
															}
														}

														@Override
														public void onFailure(
																Throwable e,
																String response) {
															progressBar.hide();

															make(getResources()
																	.getString(
																			R.string.verbindungsfehler));
														}

													});
										} catch (Exception e2) {
											// Paused or some error catch it!
										}
										
										}else{
											// Shown when the entered name is not a friend of the
											// stored user; its OK button only closes it.
											AlertDialog.Builder builder_profil = new AlertDialog.Builder(_activity);
											builder_profil
													.setMessage(
															getResources().getString(R.string.gruppenadmin4P1) +" "+ add +" "+getResources().getString(R.string.gruppenadmin4P2)
															)
													.setTitle(
															getResources()
																	.getString(
																			R.string.gruppenadmin5))
													.setCancelable(false)
													.setPositiveButton(
															"OK",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int id) {

																}
															});
											AlertDialog alert_profil = builder_profil
													.create();
											alert_profil.show();
										}
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Canceled.
									}
								}).show();
			} else {
				make(getResources().getString(R.string.gruppenadmin6));
			}
		}
	}

	/**
	 * Zurück-Button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back opens the chat view of this group, passing the group name as chatpartner, and
		// finishes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent = new Intent(_activity.getBaseContext(),
					MessageActivity.class);
			myIntent.putExtra("chatpartner", gruppenname);
			startActivityForResult(myIntent, 0);

			System.gc();

			finish();

			handled = true;
		} else {
			// Other keys keep their default handling.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Benachrichtigung
	 * 
	 * @param e
	 */
	public void make(String e) {
		// Concatenation makes a null argument show as the text "null" instead of throwing.
		Toast.makeText(this, "" + e, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// An IllegalArgumentException from unregistering is ignored. The flag is still reset so
		// the next on2 registers a fresh receiver.
		if (isReceiverRegistered) {
			try {
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
			}
			isReceiverRegistered = false;
		}

	}

	@Override
	public void onResume() {
		// Reloads members and admin status every time the screen returns to the front, not only on
		// first start.
		super.onResume();
		// Mitgliederliste füllen
		on2();
	}

	/**
	 * Gruppenmitglieder neu laden
	 * 
	 */
	public void on2() {

		// Cleared before the request so a reload cannot duplicate rows; if parsing fails, the list
		// is not re-attached.
		chat.clear();

		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Read from the intent on each call, so every reload uses the group this activity was
		// started for.
		gruppenname = getIntent().getStringExtra("gruppenname");
		
		
		final TextView text = (TextView) findViewById(R.id.text_message);

		text.setText(gruppenname);
		
		
		/**
		 * Gruppenmitglieder laden
		 */
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		client.addHeader("Accept", "application/json");
		client.addHeader("Content-type", "application/json");
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie("http://" + Conf.servername);
		client.addHeader("Cookie", cookies);
		RequestParams params = new RequestParams();

		params.put("chatpartner", gruppenname);

		final AlertDialog alert = alertDialog.create();

		// Not cancelable, so the only way out while loading is its cancel button.
		final ProgressDialog progressBar = new ProgressDialog(this);
		progressBar.setCancelable(false);
		progressBar.setMessage(getResources().getString(R.string.bitteWarten));
		progressBar.setTitle(getResources().getString(R.string.laden));
		progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),new android.content.DialogInterface.OnClickListener()
	     {
	       public void onClick(DialogInterface dialog, int which)
	       {
	    	   	// The cancel button abandons the load and restarts through ClickNotiActivity with
	    	   	// restartMain set to "yes".
	    	   	Intent myIntent = new Intent(_activity.getBaseContext(), ClickNotiActivity.class);
	   			myIntent.putExtra("restartMain", "yes");
	   			startActivityForResult(myIntent, 0);
	   			 
	   			System.gc();
	   			 
	   			finish();
	       }
	     });
		 
		progressBar.show();

		
		// The member request and the admin check below are sent without waiting for each other, so
		// their answers can arrive in either order.
		client.post("https://" + Conf.servername
				+ "/smartphone/getGruppenMitglieder.php", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {

						try {
							JSONObject jsonObj = new JSONObject(response);

							

							// The response maps "0", "1", … to member names, so the key count is
							// the member count; e.g. {"0":"userA","1":"userB"} gives anzahl 2 and
							// two rows.
							anzahl = jsonObj.length();
							for (int i = 0; i < jsonObj.length(); i++) {
								// Each name is wrapped in a white font tag for display, while the
								// raw name is kept as the row's second value.
								CharSequence styledText = Html
										.fromHtml("<font color='#FFFFFF'>"
												+ jsonObj.getString("" + i)
												+ "</font>");
								chat.add(new Chat(styledText, jsonObj
										.getString("" + i), false, "", null));

							}

							final AwesomeAdapterChat adapter = new AwesomeAdapterChat(
									GruppenAdminActivity.this, chat, _activity);
							setListAdapter(adapter);
							getListView().setSelection(0);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Reached after a parse error as well, so the dialog never stays open on a
						// bad body.
						progressBar.hide();

						

					}

					@Override
					public void onFailure(Throwable e, String response) {
						progressBar.dismiss();
						// Ist die Admin-Prüfung schon gescheitert, ist die Auswahl schon offen
						if (isFinishing()) {
							return;
						}

						Intent myIntent = new Intent(_activity.getBaseContext(), ChatauswahlActivity.class);
						startActivityForResult(myIntent, 0);
						 
						System.gc();
						 
						finish();
						
						make(getResources().getString(
								R.string.verbindungsfehler));

						

					}
				});

		
		/**
		 * Prüfe, ob Gruppenadmin
		 */
		AsyncHttpClient client2 = new AsyncHttpClient(false, 80, 443);
		client2.addHeader("Accept", "application/json");
		client2.addHeader("Content-type", "application/json");
		CookieManager cookieManager2 = CookieManager.getInstance();
		String cookies2 = cookieManager2.getCookie("http://" + Conf.servername);
		client2.addHeader("Cookie", cookies2);
		RequestParams params2 = new RequestParams();

		params2.put("chatpartner", gruppenname);

		client2.post("https://" + Conf.servername
				+ "/smartphone/checkGruppenAdmin.php", params2,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {

						try {
							JSONObject jsonObj = new JSONObject(response);

							// "1" marks the current user as admin and "2" clears the flag; any
							// other value leaves the flag unchanged.
							String check = jsonObj.getString("check");
							if (check != null && check.equals("1")) {
								isGruppenAdmin = true;
							} else if (check.equals("2")) {
								isGruppenAdmin = false;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable e, String response) {
						// Ist das Laden der Mitglieder schon gescheitert, ist die Auswahl schon offen
						if (isFinishing()) {
							return;
						}
						
						Intent myIntent = new Intent(_activity.getBaseContext(), ChatauswahlActivity.class);
						startActivityForResult(myIntent, 0);
						 
						System.gc();
						 
						finish();
						
						make(getResources().getString(
								R.string.verbindungsfehler));

					}
				});

		/**
		 * BROADCAST RECEIVER
		 */
		if (isReceiverRegistered == false) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("NEW_GCM");
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					// Read before the gotochat handling, so a broadcast carrying both extras also
					// reaches the kick logic below.
					final String deleteChat = intent.getStringExtra("deleteChat");
					String gotochat="";
					try{
						gotochat = intent.getStringExtra("gotochat");
						// A non-empty gotochat switches straight to that chat and finishes this
						// screen.
						if(gotochat!=null && gotochat.length()>0){
							//GehezuChat
							Intent myIntent = new Intent(_activity.getBaseContext(), MessageActivity.class);
				        	myIntent.putExtra("chatpartner", gotochat);
				        	startActivityForResult(myIntent, 0);
				        	 
				        	System.gc();
				        	 
				        	finish();
						}
					}catch(Exception e){
						//Error
					}
					
					if (deleteChat != null) {
						// Only admins get the kick dialog; others see a toast.
						if(isGruppenAdmin){
							AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
							builder.setTitle(deleteChat);
							builder.setMessage(
									getResources().getString(R.string.gruppenadmin7))
									.setCancelable(true)
									.setNegativeButton(getResources().getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {

												}
											})
											//Benutzer aus der Gruppe werfen
											.setNeutralButton(getResources().getString(R.string.gruppenadmin10),
													new DialogInterface.OnClickListener() {
														// The neutral button triggers the kick; cancel only
														// closes the dialog.
														public void onClick(DialogInterface dialog, int id) {
															
															/**
															 * Aktion (Kicken)
															 */
															AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
															client.addHeader("Accept", "application/json");
															client.addHeader("Content-type", "application/json");
															CookieManager cookieManager = CookieManager.getInstance();
															String cookies = cookieManager.getCookie("http://" + Conf.servername);
															client.addHeader("Cookie", cookies);
															RequestParams params = new RequestParams();

															// deleteChat names the member to remove, and
															// gruppenname names the group to remove them from.
															params.put("chatpartner", deleteChat);
															params.put("gruppenname", gruppenname);

															final AlertDialog.Builder alert = new AlertDialog.Builder(
																	GruppenAdminActivity.this);

															final ProgressDialog progressBarBan = ProgressDialog
																	.show(GruppenAdminActivity.this,
																			getResources()
																					.getString(
																							R.string.bitteWarten),
																			getResources()
																					.getString(
																							R.string.laden));

															alert.setNegativeButton(
																	getResources().getString(
																			R.string.cancel),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int id) {

																			progressBarBan.hide();

																		}
																	});

															alert.setCancelable(true);

															// ProgressDialog.show has already displayed it; it
															// is marked cancelable so the user can dismiss the
															// wait.
															progressBarBan.setCancelable(true);
															progressBarBan.show();

															
															client.post("https://"
															+ Conf.servername
															+ "/smartphone/kickGruppe.php",
															params,
															new AsyncHttpResponseHandler() {

																@Override
																public void onSuccess(
																		String response) {
																	
																	// Any successful HTTP answer counts as a completed
																	// kick; the body is not checked before the toast and
																	// the reload.
																	make(deleteChat +" "+getResources().getString(R.string.gruppenadmin8));
																	
																	progressBarBan.hide();
																	
																	on2();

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
													});
									AlertDialog alert = builder.create();
									alert.show();
						}else{
							make(getResources().getString(R.string.gruppenadmin9));
						}
					}
				}
			};
			// Registered with the C2D_MESSAGE permission, so only senders holding it can deliver
			// these broadcasts.
			registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
			isReceiverRegistered = true;
		}

	}

}
