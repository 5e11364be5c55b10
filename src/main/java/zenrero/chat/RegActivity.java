/*
 * Runs the sign-up screen. login checks the three fields with uberprufen, then posts username,
 * both passwords, the GCM registration id and a device identifier to the server and acts on the
 * returned status. On status 1 it stores the session cookie and starts a thread that keeps calling
 * Userdata.getDataFromServer until prefs hold a username or the wait runs out. That thread and the
 * keyboard's done key report back through "NEW_GCM" broadcasts. The receiver for these is
 * registered by on2 on each resume and removed in onPause and onDestroy, and it opens the next
 * screen or shows a dialog.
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
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends Activity {
	/**
	 * Replaced with a new object at each login call, so fields from an earlier attempt are never
	 * posted again.
	 */
	RequestParams params = new RequestParams();
	Activity _activity;
	EditText textuser, textpass, textpass2;
	ProgressDialog progressBar, progressBar2;
	/**
	 * Passed to GCMRegistrar.register in on2 whenever no registration id is stored yet.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * regId is read again on every resume and posted as gcmid; deviceid is set once in onCreate
	 * and may stay null.
	 */
	String regId, deviceid;
	/**
	 * Private store named "Chatro"; the poll thread in login stops waiting once its "username"
	 * entry is non-null.
	 */
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	private BroadcastReceiver receiver;
	/**
	 * Lets on2 register receiver at most once, and lets onPause and onDestroy unregister it only
	 * while it is registered.
	 */
	private boolean isReceiverRegistered = false;
	// The poll's result; on2 sends it again if it came while paused and the receiver was gone.
	Intent ergebnis;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		_activity = this;
		prefs = this.getSharedPreferences("Chatro", MODE_PRIVATE);
		editor = prefs.edit();
		setContentView(R.layout.reg);
		getWindow().setBackgroundDrawableResource(R.drawable.start2);
		// Both throw when the device or the manifest is not set up for GCM, which ends onCreate
		// before the views are wired.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		CookieSyncManager.createInstance(getBaseContext());
		textuser = (EditText) _activity.findViewById(R.id.benutzername);
		textpass = (EditText) _activity.findViewById(R.id.passwort);
		textpass2 = (EditText) _activity.findViewById(R.id.passwort2);
		// Done, search or enter on the last field does not call login directly but sends a
		// "startlogin" broadcast that the receiver turns into a login call, so the key only works
		// while the receiver is registered.
		textpass2
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null
										&& event.getAction() == KeyEvent.ACTION_DOWN && event
										.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("NEW_GCM");
							broadcastIntent.putExtra("startlogin", "true");
							_activity.sendBroadcast(broadcastIntent);
							handled = true;
						}
						return handled;
					}

				});
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			deviceid = telephonyManager.getDeviceId();
		// a usable device id is kept, otherwise a Google account address is used
		if (deviceid != null && deviceid.length() >= 5)
			return;

		// Every Google account whose name matches the e-mail pattern overwrites deviceid, so the
		// last match wins; with no match, or when the lookup throws, deviceid keeps its earlier
		// value, which may be null or short.
		try {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(
					this.getBaseContext()).getAccountsByType(
					"com.google");
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					String possibleEmail = account.name;
					deviceid = possibleEmail;
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause normally unregisters first, so this only acts when it did not; the catch ignores
		// a receiver the system no longer knows.
		if (isReceiverRegistered) {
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
		if (isReceiverRegistered) {
			try {
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
			}
			isReceiverRegistered = false;
		}
	}

	public void login(View v) {
		// The trimmed strings are never null, so the null branches of uberprufen are not reached
		// from here.
		String u = textuser.getText().toString().trim();
		String p = textpass.getText().toString().trim();
		String p2 = textpass2.getText().toString().trim();
		// null means every rule passed; on failure the same check runs again below to fetch the
		// message.
		if (uberprufen(u, p, p2) == null) {
			progressBar2.show();
			if (checkInternetConnection(_activity)) {
				// Arguments: no workaround for missing-response errors, port 80 for http and 443
				// for https.
				AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
				client.addHeader("Accept", "application/json");
				client.addHeader("Content-type", "application/json");
				CookieSyncManager.createInstance(getBaseContext());
				CookieManager cookieManager = CookieManager.getInstance();
				// Read under the http form of the host, the same key that a successful
				// registration writes PHPSESSID under below.
				String cookie = cookieManager.getCookie("http://"
						+ Conf.servername);
				client.addHeader("Cookie", cookie);
				params = new RequestParams();
				params.add("username", u);
				params.add("password", p);
				params.add("password2", p2);
				// regId is the empty string while GCM registration is still pending; a status of 5
				// is answered with a "no gcmid" toast.
				params.add("gcmid", regId);
				params.add("deviceid", deviceid);
				client.post("https://" + Conf.servername
						+ "/smartphone/registerNew.php", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String response) {
								progressBar2.hide();
								JSONObject myObject = null;
								try {
									myObject = new JSONObject(response);
									// getString("cookie") throws when the key is absent. Such a
									// response ends in the catch, which shows the connection error,
									// even for an error status. Status values other than 1 to 5 only
									// hide progressBar2.
									int status = myObject.getInt("status");
									String sessid = myObject
											.getString("cookie");
									// The checks are separate ifs on one value, so at most one
									// branch runs; 2, 3 and 4 each show a modal dialog through
									// make2.
									if (status == 4) {
										make2(getResources().getString(
												R.string.reg24Stundenban));
									}
									if (status == 1) {
										progressBar.show();
										CookieManager cookieManager = CookieManager
												.getInstance();
										// max-age is 10 * 365 * 24 * 60 * 60 = 315,360,000
										// seconds, ten 365-day years, which still fits in an int.
										cookieManager
												.setCookie(
														"http://"
																+ Conf.servername,
														"PHPSESSID="
																+ sessid
																+ ";max-age=" + 10 * 365 * 24 * 60 * 60 + ";");
										CookieSyncManager cookie = CookieSyncManager
												.getInstance();
										// sync writes the cookie from memory to persistent storage
										// now instead of at the next timed sync.
										cookie.sync();
										Userdata.getDataFromServer(_activity,
														getBaseContext());
										// Each pass sleeps one second, calls getDataFromServer
										// again and increments i; when i reaches 16 the timeout
										// flag ends the loop, so the wait lasts about 16 seconds.
										// A username present before the first pass reports
										// profilfinish at once.
										new Thread(new Runnable() {
											public void run() {
												boolean timeout = false;
												int i=0;
												try {
													while (prefs
															.getString(
																	"username",
																	null) == null
															&& !timeout) {
														Thread.sleep(1000);
														Userdata.getDataFromServer(_activity, getBaseContext());
														i++;
														if (i > 15)
															timeout = true;
													}
													if (!timeout) {
														Intent broadcastIntent = new Intent();
														broadcastIntent
																.setAction("NEW_GCM");
														broadcastIntent
																.putExtra(
																		"profilfinish",
																		"true");
														ergebnis = broadcastIntent;
														_activity
																.sendBroadcast(broadcastIntent);
													} else {
														Intent broadcastIntent = new Intent();
														broadcastIntent
																.setAction("NEW_GCM");
														broadcastIntent
																.putExtra(
																		"noprofil",
																		"true");
														ergebnis = broadcastIntent;
														_activity
																.sendBroadcast(broadcastIntent);
													}
												} catch (Exception e) {
													// An exception here, such as an interrupted sleep,
													// sends no broadcast, so progressBar stays showing.
													e.printStackTrace();
												}
											}
										}).start();
									}
									if (status == 2) {
										make2(getResources().getString(
												R.string.regBenutzernameVergeben));
									}
									if (status == 3) {
										make2(getResources().getString(
												R.string.loginGebannt));
									}
									if (status == 5) {
										make("no gcmid");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									onFailure(e, response);
								}
							}

							@Override
							public void onFailure(Throwable e, String response) {
								progressBar2.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(
										_activity);
								builder.setMessage(
										getResources().getString(
												R.string.verbindungsfehler))
										.setCancelable(false)
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														Intent myIntent = new Intent(
																getBaseContext(),
																MainActivityNew.class);
														myIntent.putExtra(
																"activityfinish",
																"true");
														startActivityForResult(
																myIntent, 0);
														System.gc();
														finish();
													}
												});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
			} else {
				// With no network, OK sends the user to the home screen and finishes this activity
				// without opening MainActivityNew.
				progressBar2.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setMessage(
						getResources().getString(R.string.verbindungsfehler))
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										Intent intent = new Intent(
												Intent.ACTION_MAIN);
										intent.addCategory(Intent.CATEGORY_HOME);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			// uberprufen runs a second time only to get the message for the first rule that
			// failed; OK just closes the dialog.
			builder.setMessage(uberprufen(u, p, p2))
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Shows the bundled terms page in a WebView inside a dialog; returning true after loadUrl
	 * keeps every clicked link inside that same WebView.
	 */
	public void agb(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.regAGB));
		WebView wv = new WebView(this);
		wv.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		wv.loadUrl("file:///android_asset/www/smartphone/agb.html");
		alert.setView(wv);
		alert.setNegativeButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

					}
				});
		alert.show();
	}

	public void regeln(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.regRegeln));
		WebView wv = new WebView(this);
		wv.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		wv.loadUrl("file:///android_asset/www/smartphone/regeln.html");
		alert.setView(wv);
		alert.setNegativeButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

					}
				});
		alert.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		on2();
	}

	/**
	 * Returns the message for the first broken rule, or null when all hold. A username may use
	 * only ASCII letters and digits and must have 4 to 12 characters, a password may have any 4 to
	 * 12 characters, and the confirmation must equal the password. "ab_c" fails on the underscore
	 * with regError2, and "abc" fails the length with regError3. An empty name also reaches
	 * regError3, because find matches nothing in it.
	 */
	public String uberprufen(String u, String p, String p2) {
		String got = null;
		if (u == null) {
			got = getResources().getString(R.string.regError1);
		} else {
			Pattern p3 = Pattern.compile("[^A-Za-z0-9]");
			Matcher m = p3.matcher(u);
			boolean b = m.find();
			if (b == true) {
				got = getResources().getString(R.string.regError2);
			} else {
				if (!(u.length() >= 4 && u.length() <= 12)) {
					got = getResources().getString(R.string.regError3);
				} else {
					if (p == null) {
						got = getResources().getString(R.string.regError4);
					} else {
						if (!(p.length() >= 4 && p.length() <= 12)) {
							got = getResources().getString(R.string.regError5);
						} else {
							if (p2 == null) {
								got = getResources().getString(
										R.string.regError6);
							} else {
								if (!p.equals(p2)) {
									got = getResources().getString(
											R.string.regError7);
								}
							}
						}
					}
				}
			}
		}
		return got;
	}

	/**
	 * Called from each onResume, in this order: refresh the GCM id, register the receiver, create
	 * the dialogs once, then send again a result missed while paused.
	 */
	public void on2() {
		regId = GCMRegistrar.getRegistrationId(this);
		// getRegistrationId gives the empty string when nothing is stored; register works
		// asynchronously, so regId stays empty for this resume and is read again on the next one.
		if (regId.equals("")) {
			GCMRegistrar.register(this, SENDER_ID);
		}
		if (!isReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("NEW_GCM");
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Each extra present is handled in turn, and any exception while handling is
					// swallowed.
					try {
						String profilfinish = intent
								.getStringExtra("profilfinish");
						String noprofil = intent
								.getStringExtra("noprofil");
						String startlogin = intent
								.getStringExtra("startlogin");
						// login ignores its View argument, so the content view is enough here.
						if (startlogin != null) {
							View view = getWindow().getDecorView()
									.findViewById(android.R.id.content);
							login(view);
						}
						if (profilfinish != null) {
							progressBar.dismiss();
							// Cleared so a later resume does not send the result again.
							ergebnis = null;
							Intent myIntent = new Intent(getBaseContext(),
									ChatauswahlActivity.class);
							startActivityForResult(myIntent, 0);
							System.gc();
							finish();
						}
						if (noprofil != null) {
							progressBar.hide();
							ergebnis = null;
							AlertDialog.Builder builder2 = new AlertDialog.Builder(
									_activity);
							builder2.setMessage(
									getResources().getString(
											R.string.verbindungsfehler))
									.setCancelable(false)
									.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													Intent myIntent = new Intent(
															getBaseContext(),
															MainActivityNew.class);
													myIntent.putExtra(
															"activityfinish",
															"true");
													startActivityForResult(
															myIntent, 0);
													System.gc();
													finish();
												}
											});
							AlertDialog alert2 = builder2.create();
							alert2.show();
						}
					} catch (Exception e2) {
					}
				}
			};
			// With a broadcast permission given, only senders that hold C2D_MESSAGE get their
			// broadcasts delivered to this receiver.
			registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
			isReceiverRegistered = true;
		}
		// Both dialogs are created on the first resume and hidden at once, so later show and hide
		// calls only toggle them, and a resume keeps the one showing. Any use before the first
		// onResume hits null.
		if (progressBar == null) {
			progressBar = ProgressDialog.show(this,
					getResources().getString(R.string.bitteWarten), getResources()
							.getString(R.string.laden));
			progressBar.setCancelable(false);
			progressBar.hide();
			progressBar2 = ProgressDialog.show(this,
					getResources().getString(R.string.bitteWarten), getResources()
							.getString(R.string.laden));
			progressBar2.setCancelable(false);
			progressBar2.hide();
		}
		if (ergebnis != null) {
			sendBroadcast(ergebnis);
		}
	}

	/**
	 * Same exit as the back key: open MainActivityNew with "activityfinish" and finish this
	 * activity.
	 */
	public void backButton(View v) {
		Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
		myIntent.putExtra("activityfinish", "true");
		startActivityForResult(myIntent, 0);
		System.gc();
		finish();
	}

	/**
	 * True only when an active network exists and reports both available and connected; no active
	 * network gives false.
	 */
	public static boolean checkInternetConnection(Activity _activity) {
		ConnectivityManager conMgr = (ConnectivityManager) _activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so none reaches the default handling; only back does
		// anything here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
			myIntent.putExtra("activityfinish", "true");
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();
		}
		return true;
	}

	public void make(String r) {
		Toast.makeText(this, "" + r, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows b in a modal dialog with an OK button; if building or showing it throws, the text goes
	 * to a long toast instead.
	 */
	public void make2(String b) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					_activity);
			builder.setMessage(b)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			make(b);
		}
	}
}
