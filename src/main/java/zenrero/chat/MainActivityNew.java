/*
 * Runs the chat's startup screen. On a fresh launch it checks permissions, prepares the Chatro
 * folders on external storage and picks a device identifier; on every resume it waits for a GCM
 * registration id and then posts to the server with the saved session cookie. A background thread
 * polls GCMRegistrar and reports success or failure through a NEW_GCM broadcast, and the receiver
 * registered in on2 turns that into connect() or a retry dialog. connect() reads the server's
 * status and hands over to LoginActivity, ChatauswahlActivity or a fresh instance of this
 * activity, finishing this one in each case. The two progress dialogs are shared state: the first
 * covers registration, the second the request, and whether the second is showing keeps connect()
 * from starting twice.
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
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity im Chat beim starten 
*/
public class MainActivityNew extends Activity {
	/**
	 * Holds this activity so the anonymous listeners, the receiver and the polling thread can
	 * reach it.
	 */
	Activity _activity;
	String regId;
	/**
	 * Sent as-is, empty, unless uploadnewgcm is "true", in which case connect() replaces it with
	 * one holding newgcm.
	 */
	RequestParams params = new RequestParams();
	/**
	 * Read from the launching intent; only the value "true" makes connect() upload the
	 * registration id.
	 */
	String uploadnewgcm;
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	String deviceid;
	ProgressDialog progressBar;
	ProgressDialog progressBar2;
	/**
	 * Tracks the receiver so onPause and onDestroy unregister it only once, and on2 registers it
	 * again only after it was removed.
	 */
	private boolean isReceiverRegistered = false;
	private BroadcastReceiver receiver;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both dialogs are created together in on2, so checking the first is enough; dismissing
		// them releases their windows before the activity goes away.
		if (progressBar != null) {
			progressBar.dismiss();
			progressBar2.dismiss();
		}
		if (isReceiverRegistered) {
			// Unregister GCM receiver
			try {
				unregisterReceiver(receiver);
			} catch (final IllegalArgumentException e) {
				// thrown if the receiver was not registered
			}
			isReceiverRegistered = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the receiver on every pause means a NEW_GCM broadcast sent while paused never
		// reaches this activity; on2, run from onResume, registers a new receiver.
		if (isReceiverRegistered) {
			// Unregister GCM receiver
			try {
				unregisterReceiver(receiver);
			} catch (final IllegalArgumentException e) {
				// thrown if the receiver was not registered
			}
			isReceiverRegistered = false;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean permissonOk = false;
		// Window features must be requested before any content is set, hence before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		_activity = this;
		// These preferences hold the username that connect() checks after a status 1 reply and
		// clears on status 3 or 4.
		prefs = getSharedPreferences("Chatro", MODE_PRIVATE);
		editor = prefs.edit();
		setContentView(R.layout.startapp);

		// On API 23 and later, all five permissions must be granted; if
		// any is missing, this activity hands over to AskPermissionsActivity and finishes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Android 6
			if (ContextCompat.checkSelfPermission(_activity,
					android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(_activity,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(_activity,
							android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(_activity,
							android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(_activity,
							android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				permissonOk = true;
			} else {
				// we have no permissions, go to special activity
				Intent myIntent = new Intent(this.getBaseContext(),
						AskPermissionsActivity.class);
				this.startActivityForResult(myIntent, 0);
				System.gc();
				finish();
			}
		} else {
			permissonOk = true;
		}
		if (permissonOk) {
			uploadnewgcm = this.getIntent().getStringExtra("uploadnewgcm");
			this.getWindow().setBackgroundDrawableResource(R.drawable.start2);
			String activityfinish = this.getIntent().getStringExtra(
					"activityfinish");
			// Setup runs only when this is the task's first activity or it was relaunched by
			// itself with activityfinish; otherwise it finishes and the task already running shows
			// instead.
			if ((activityfinish != null && activityfinish.equals("true"))
					|| isTaskRoot()) {

				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);

				CookieSyncManager.createInstance(this.getBaseContext());
				// Create folder
				File imageStorageDir = new File(
						Environment.getExternalStorageDirectory(), "Chatro");
				if (!imageStorageDir.exists()) {
					imageStorageDir.mkdir();
				}

				File imageStorageDir2 = new File(
						Environment.getExternalStorageDirectory() + File.separator
								+ "Chatro", "pbild");
				try {
					if (imageStorageDir2.exists()) {
						// The pbild folder is emptied and made again on each such start, so
						// nothing in it outlives a restart; any failure while deleting is ignored.
						DeleteRecursive(imageStorageDir2);
					}
				} catch (Exception e) {

				}

				if (!imageStorageDir2.exists()) {
					imageStorageDir2.mkdir();
				}
				// An empty .nomedia file keeps the Android media scanner from listing the pictures
				// in pbild.
				String filePath2 = imageStorageDir2 + File.separator + ".nomedia";
				File file2 = new File(filePath2);
				if (!file2.exists()) {
					try {
						file2.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Get IMEI Number of Phone, fall back to the Google account e-mail
				TelephonyManager telephonyManager = (TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					deviceid = telephonyManager.getDeviceId();
				}
				// The fallback also covers short ids, for example an empty string or "0", not only
				// a missing telephony id.
				if (deviceid == null || deviceid.length() < 5) {
					try {
						Pattern emailPattern = Patterns.EMAIL_ADDRESS;

						Account[] accounts = AccountManager.get(getBaseContext())
								.getAccountsByType("com.google");

						// The loop does not stop at the first match, so with two matching Google
						// accounts the last one becomes deviceid.
						for (Account account : accounts) {
							if (emailPattern.matcher(account.name).matches()) {
								String possibleEmail = account.name;

								deviceid = possibleEmail;
							}
						}
					} catch (Exception e) {
					}
				}
			} else {
				finish();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so each resume starts a new registration thread; the dialogs are
		// made on the first.
		on2();
	}

	public void on2() {

		// An empty id starts one registration request here, before the thread begins polling.
		regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
		if (!isReceiverRegistered) {
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction("NEW_GCM");
			// An nogcm extra shows a retry dialog that opens LoginActivity; a start extra
			// continues with connect(), once: a start from the thread of a later resume finds the
			// connecting dialog showing.
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					String nogcm = intent.getStringExtra("nogcm");
					String start = intent.getStringExtra("start");
					if (nogcm != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								_activity);
						builder.setMessage(
								getResources().getString(
										R.string.mainAnErrorGCM))
								.setCancelable(false)
								.setPositiveButton("Wiederholen",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												Intent myIntent = new Intent(
														getBaseContext(),
														LoginActivity.class);
												startActivityForResult(
														myIntent, 0);
												System.gc();
												finish();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
					if (start != null && !progressBar2.isShowing()) {
						connect();
					}
				}
			};
			// Only senders holding the C2D_MESSAGE permission can deliver NEW_GCM to this
			// receiver.
			registerReceiver(receiver, filter1, Manifest.permission.C2D_MESSAGE, null);
			// Register GCM receiver
			isReceiverRegistered = true;
		}

		// Both dialogs are made on the first resume only; the second is shown and hidden at once,
		// so it exists but stays invisible until connect() shows it.
		if (progressBar == null) {
			progressBar = ProgressDialog.show(
					this,
					getResources().getString(R.string.bitteWarten),
					getResources().getString(R.string.mainAnStartGCM));
			progressBar.setCancelable(false);

			progressBar2 = ProgressDialog.show(
					this,
					getResources().getString(R.string.bitteWarten),
					getResources().getString(R.string.mainAnConnect));
			progressBar2.setCancelable(false);
			progressBar2.hide();
		}

		new Thread(new Runnable() {
			public void run() {
				boolean nogcm = false;
				int gcm = 0;
				try {
					regId = GCMRegistrar.getRegistrationId(_activity);
					// Each pass registers again, sleeps 500 ms and rereads the id; gcm counts
					// passes, and when it reaches 31 (30 is not above 30) nogcm ends the loop
					// after about 15.5 seconds of sleeping.
					while (regId.equals("") && nogcm == false) {
						GCMRegistrar.register(_activity, "YOUR_GCM_SENDER_ID");
						Thread.sleep(500);
						regId = GCMRegistrar.getRegistrationId(_activity);
						gcm++;
						if (gcm > 30) {
							nogcm = true;
						}
					}
					// The result goes out as a broadcast because the receiver runs on the main
					// thread, where the dialogs and the next activity can be handled.
					if (nogcm == false) {
						Intent intent = new Intent();
						intent.setAction("NEW_GCM");
						intent.putExtra("start", "true");
						_activity.sendBroadcast(intent);
					} else {
						Intent intent = new Intent();
						intent.setAction("NEW_GCM");
						intent.putExtra("nogcm", "true");
						_activity.sendBroadcast(intent);
					}
				} catch (Exception e) {
					// On an exception, for example an interrupted sleep, no broadcast is sent, so
					// the registration dialog stays up.
					e.printStackTrace();
				}
			}
		}).start();

	}

	public void connect() {
		// Swapping the dialogs here makes progressBar2.isShowing() true, which the receiver checks
		// to skip a second connect().
		progressBar.hide();
		progressBar2.show();

		if (checkInternetConnection(_activity)) {
			// Connect to Server
			AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

			client.addHeader("Accept", "application/json");
			client.addHeader("Content-type", "application/json");

			// get session ID
			CookieSyncManager.createInstance(this.getBaseContext());
			CookieSyncManager.getInstance().sync();
			String cookies = CookieManager.getInstance().getCookie(
					"http://" + Conf.servername);
			client.addHeader("Cookie", cookies);

			if (uploadnewgcm != null) {
				if (uploadnewgcm.equals("true")) {
					params = new RequestParams();
					params.add("newgcm", regId);
				}
			}
			client.post("https://" + Conf.servername
					+ "/smartphone/startNew.php", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							try {
								JSONObject json = new JSONObject(response);
								int status = json.getInt("status");
								// Status 0 drops the GCM registration and relaunches this activity
								// with both extras, so the new instance passes the task-root check
								// and uploads the id it gets next.
								if (status == 0) {
									// Wrong gcm
									GCMRegistrar.unregister(_activity);
									Intent myIntent = new Intent(
											getBaseContext(),
											MainActivityNew.class);
									myIntent.putExtra("activityfinish", "true");
									myIntent.putExtra("uploadnewgcm", "true");
									startActivityForResult(myIntent, 0);
									System.gc();
									finish();
								}
								// With a stored username the user goes straight to
								// ChatauswahlActivity; without one the cookies are cleared first
								// so the login starts with no session.
								if (status == 1) {
									// Connected
									String usernameOld = prefs.getString(
											"username", null);
									if (usernameOld == null) {
										// No user
										CookieSyncManager
												.createInstance(getBaseContext());
										CookieManager.getInstance()
												.removeAllCookie();
										Intent myIntent = new Intent(
												getBaseContext(),
												LoginActivity.class);
										startActivityForResult(myIntent, 0);
										System.gc();
										finish();
									} else {
										// User -> Chat
										Intent myIntent = new Intent(
												getBaseContext(),
												ChatauswahlActivity.class);
										startActivityForResult(myIntent, 0);
										System.gc();
										finish();
									}
								}
								// Status 3 and status 4 are handled alike: the stored username and
								// all cookies are cleared before LoginActivity opens.
								if (status == 3) {
									// Params not send
									editor.putString("username", null);
									editor.commit();
									CookieSyncManager
											.createInstance(getBaseContext());
									CookieManager.getInstance()
											.removeAllCookie();
									Intent myIntent = new Intent(
											getBaseContext(),
											LoginActivity.class);
									startActivityForResult(myIntent, 0);
									System.gc();
									finish();
								}
								if (status == 4) {
									// not found
									editor.putString("username", null);
									editor.commit();
									CookieSyncManager
											.createInstance(getBaseContext());
									CookieManager.getInstance()
											.removeAllCookie();
									Intent myIntent = new Intent(
											getBaseContext(),
											LoginActivity.class);
									startActivityForResult(myIntent, 0);
									System.gc();
									finish();
								}
							} catch (JSONException e) {
								// For any other status nothing happens, and the connecting dialog
								// stays up; malformed JSON shows the connection error.
								e.printStackTrace();
								onFailure(e, response);
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									_activity);
							builder.setMessage(
									getResources().getString(
											R.string.verbindungsfehler))
									.setCancelable(false)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													System.gc();
													finish();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
		} else {
			// Without a network the dialog's OK sends the user to the home screen in a new task
			// and finishes this activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			builder.setMessage(
					getResources().getString(R.string.verbindungsfehler))
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent homeIntent = new Intent(Intent.ACTION_MAIN);
									homeIntent.addCategory(Intent.CATEGORY_HOME);
									homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(homeIntent);
									finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Returns true only when an active network exists and reports both available and connected; a
	 * null network info stops the check at the first test.
	 */
	public static boolean checkInternetConnection(Activity _activity) {
		ConnectivityManager conMgr = (ConnectivityManager) _activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() == null
				|| !conMgr.getActiveNetworkInfo().isAvailable()
				|| !conMgr.getActiveNetworkInfo().isConnected()) {
			return false;
		}
		return true;

	}

	public void make(String e) {
		// The concatenation turns a null argument into the text "null" instead of failing.
		Toast.makeText(this, "" + e, Toast.LENGTH_LONG).show();
	}

	/**
	 * Children are removed first because File.delete removes a directory only when it is empty.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();

	}
}
