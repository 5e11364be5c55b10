package zenrero.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
	/**
	 * webview shows every page of this screen, and onCreate attaches both of its clients.
	 */
	public WebView webview, webview2;
	/**
	 * loadingFinished and redirect are set by onPageStarted and shouldOverrideUrlLoading and read
	 * by onPageFinished. A link that fires while a page is still loading sets redirect, so the
	 * next finish only clears redirect and the one after it hides the splash.
	 */
	boolean loadingFinished = true;
	boolean redirect = false;
	private boolean already = false;
	private int i = 0;
	/**
	 * Set by the login and start links and cleared by the logout links. While it is true and no
	 * username is stored, onPageFinished sends the WebView to noUsername.html.
	 */
	private boolean loggedin = false;
	private String TAG = "** pushAndroidActivity **";
	private String regId;
	/**
	 * Static, so it keeps the last value passed to seturl across instances; it starts empty and is
	 * loaded by onNewIntent.
	 */
	private static String notiurl = "";
	public int count;
	ProgressBar progressBar1;
	ProgressDialog progressBar;
	ProgressDialog progressBarGCM;
	public Dialog dialog;
	/**
	 * Preferences file read by nearly every link branch; editor is the one shared editor, and each
	 * write through it is followed by commit.
	 */
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	private String cookies = null;
	String cpgeschlecht = null;
	String geschlecht = null;
	String geburtsdatum = null;
	long loadtolong = 0;
	/**
	 * Local database helper bound to this activity; the startchat link stores its notice through
	 * it.
	 */
	Sqlite db = new Sqlite(this);
	/**
	 * Static reference to the latest instance, set in onCreate and used as the context inside the
	 * anonymous listeners.
	 */
	public static MainActivity _activity;
	AlertDialog alertDialog;
	public double lat = 100, lon = 100;
	/**
	 * Starts as "0" and is replaced in onCreate by the telephony device id or a Google account
	 * email. It is then written into the registration and login forms.
	 */
	String deviceid = "0";
	// The web page's camera; 1 and 2 are the profile picture's gallery and camera
	private static final int CAPTURE_RESULTCODE = 3;
	/**
	 * Set each time a camera intent starts. onActivityResult reads filePath for request codes 2
	 * and 3, so only one capture may be pending at a time.
	 */
	private String filePath, filePathfolder, fileName;
	private TextView mDisplay;
	private String timestamp;

	/**
	 * File-input callback from the WebView, stored by openFileChooser and answered exactly once in
	 * onActivityResult with the photo or null.
	 */
	private ValueCallback<Uri> mUploadMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so these calls and
		// FEATURE_PROGRESS come before setContentView.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
		editor = prefs.edit();
		progressBar = null;
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		_activity = this;
		setContentView(R.layout.main);
		webview = (WebView) findViewById(R.id.webView1);
		// PREMIUM CHECK
		if (isPackageInstalled("zenrero.chat.pro", this)) {

			if (!prefs.getString("ispro", "false").contains("true")) {
				makeToast("Hallo Premium User", true);
			}
			editor.putString("ispro", "true");
			editor.commit();
		}

		// Both checks throw when the device or the manifest cannot use GCM, which ends onCreate at
		// this point.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// CookieSyncManager has to exist before onPageFinished calls its getInstance.
		CookieSyncManager.createInstance(getBaseContext());
		// The app folder is created before its pbild subfolder because mkdir only creates the last
		// path element.
		File imageStorageDir = new File(Environment.getExternalStorageDirectory(), "Chatro");

		if (!imageStorageDir.exists()) {
			imageStorageDir.mkdir();
		}

		File imageStorageDir2 = new File(Environment.getExternalStorageDirectory() + File.separator + "Chatro", "pbild");

		if (!imageStorageDir2.exists()) {
			imageStorageDir2.mkdir();
		}
		// A .nomedia file in pbild keeps the media scanner from listing its images; a failed
		// create is only logged.
		String filePath2 = imageStorageDir2 + File.separator + ".nomedia";
		File file2 = new File(filePath2);
		if (!file2.exists()) {
			try {
				file2.createNewFile();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			deviceid = tm.getDeviceId();
		}

		// A missing id or one shorter than five characters falls back to a Google account name.
		// The loop keeps the last name that matches the email pattern, so with two matching
		// accounts the second wins. Any exception is swallowed and deviceid keeps its value, which
		// can be null.
		if ((deviceid == null) || (deviceid.length() < 5)) {
			try {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				Account[] accounts = AccountManager.get(getBaseContext()).getAccountsByType("com.google");
				for (Account account : accounts) {
					if (emailPattern.matcher(account.name).matches()) {
						String possibleEmail = account.name;
						deviceid = possibleEmail;
					}
				}
			} catch (Exception e) {

			}
		}

		// An empty id means none is stored yet. register only starts the request and the id
		// arrives later, which is why the registration, login and gcmIdwrong pages poll for it in
		// onPageFinished.
		regId = GCMRegistrar.getRegistrationId(this);

		Log.i(TAG, "registration id =====  " + regId);

		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

		} else {
			Log.v(TAG, "Already registered");

		}
		// JavaScript has to stay on because onPageFinished fills the pages through javascript:
		// URLs. With caching off, every load is fetched again.
		final WebSettings settings = webview.getSettings();
		webview.setBackgroundColor(Color.TRANSPARENT);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Open the camera for file uploads
		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg);
			}

			// Stores the callback, builds a timestamped JPEG path in its own folder on external
			// storage and starts the camera with that file as its output. The result arrives in
			// onActivityResult under CAPTURE_RESULTCODE. For example, a timestamp of 12345 gives
			// IMG_12345.jpg.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {

				mUploadMessage = uploadMsg;

				timestamp = String.valueOf(System.currentTimeMillis());
				File imageStorageDir = new File(Environment.getExternalStorageDirectory(), "Facegulasch");
				if (!imageStorageDir.exists()) {
					imageStorageDir.mkdir();
				}

				filePath = imageStorageDir + File.separator + "IMG_" + timestamp + ".jpg";
				filePathfolder = imageStorageDir + File.separator;
				fileName = "IMG_" + timestamp + ".jpg";

				File file = new File(filePath);

				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

				startActivityForResult(captureIntent, CAPTURE_RESULTCODE);
			}

		});

		// Without a connection none of the WebView setup below runs; the else branch only offers a
		// way back to the home screen.
		if (checkInternetConnection(_activity)) {
			alertDialog = new AlertDialog.Builder(this).create();
			// Loading dialog for ordinary pages. Back and outside touches can't close it, only its
			// Cancel button, which tears down the WebView and restarts through ClickNotiActivity
			// with restartMain set.
			progressBar = new ProgressDialog(this);
			progressBar.setMessage("Lade Daten..");
			progressBar.setCancelable(false);
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.setTitle("Bitte warten..");

			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);

			progressBar.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					webview.destroy();
					webview.removeAllViews();
					Intent myIntent = new Intent(_activity.getBaseContext(), ClickNotiActivity.class);
					myIntent.putExtra("restartMain", "yes");
					startActivityForResult(myIntent, 0);
					System.gc();
					finish();

				}
			});

			// Created already showing and hidden at once, so onPageFinished can show and hide this
			// one instance while it polls the registration.
			progressBarGCM = ProgressDialog.show(this, "Register GCM!", "Loading");
			progressBarGCM.hide();

			webview.loadUrl("file:///android_asset/www/smartphone/start.html");

			// Full-screen splash shown for start pages. onPageFinished leaves it up while
			// start.html or gcmIdwrong.html is loaded and dismisses it on any other page.
			dialog = new Dialog(this) {

				TextView tv1;
				ProgressBar pb1;

				@Override
				protected void onCreate(Bundle savedInstanceState) {
					{
						// The fullscreen flag is set before super.onCreate and setContentView so
						// the layout is built without a status bar.
						this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					super.onCreate(savedInstanceState);
					setContentView(R.layout.start);
					getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

					pb1 = (ProgressBar) findViewById(R.id.progressBar1);

					tv1 = (TextView) findViewById(R.id.textView1);

					// Check the server once in a background thread, then fill the progress bar
					new Thread(new Runnable() {
						public void run() {
							boolean erfolg = false;
							try {
								Process p1 = Runtime.getRuntime().exec("ping -c 1 www." + Conf.servername);
								int returnVal = p1.waitFor();
								boolean reachable = (returnVal == 0);
								if (reachable) {
									erfolg = true;
								} else {
									erfolg = false;
								}

							} catch (IOException e1) {
								e1.printStackTrace();
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}

							if (erfolg) {
								try {
									for (int i = 1; i <= 100; i++) {
										Thread.sleep(i + 10);
										pb1.setProgress(i);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
				}

			};

			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			// Back leaves through ClickNotiActivity with restartMain. Every key returns true, back
			// or not, so the splash consumes all key events while it shows.
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						webview.destroy();
						webview.removeAllViews();
						Intent myIntent = new Intent(_activity.getBaseContext(), ClickNotiActivity.class);
						myIntent.putExtra("restartMain", "yes");
						startActivityForResult(myIntent, 0);
						dialog.dismiss();
						System.gc();
						finish();

					}
					return true;
				}
			});

			// Requested before the dialog is first shown, which is when its onCreate sets the
			// content.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			webview.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url, Bitmap facIcon) {
					super.onPageStarted(view, url, facIcon);

					loadingFinished = false;
					// SHOW LOADING IF IT ISNT ALREADY VISIBLE

					if (url.contains("start.php") || url.contains("start.html")) {
						dialog.show();
					} else if (!url.contains("index") && !url.contains("notloggedin")) {
						if (!dialog.isShowing()) {
							progressBar.show();
						}

					}
					loadtolong = System.currentTimeMillis();

				}

				private void logout() {

				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					webview.loadUrl("file:///android_asset/www/smartphone/custom_url_error.html");
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					webview.loadUrl("file:///android_asset/www/smartphone/custom_url_error.html");
				}

				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, String urlNewString) {
					// A new link while the previous page is still loading counts as a redirect for
					// onPageFinished.
					if (!loadingFinished) {
						redirect = true;
					}

					loadingFinished = false;

					// Asks before leaving. Only Logout loads the server logout page; Minimieren
					// moves the task to the background and Cancel does nothing.
					if (urlNewString.startsWith("zenrero://logout")) {
						AlertDialog.Builder builder2 = new AlertDialog.Builder(_activity);
						builder2.setTitle("Logout");
						builder2.setMessage("Achtung!\nNiemand kann dir dann Nachrichten schreiben! Du kannst ohne Bedenken eingeloggt bleiben und die App minimieren.").setCancelable(true)
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								}).setNeutralButton("Minimieren", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										_activity.moveTaskToBack(true);

									}
								}).setPositiveButton("Logout", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										webview.loadUrl("https://" + Conf.servername + "/smartphone/logout.php");

									}
								});

						AlertDialog alert = builder2.create();

						alert.show();

						return true;
					} else if (urlNewString.startsWith("zenrero://loeschen")) {
						AlertDialog.Builder builder2 = new AlertDialog.Builder(_activity);
						builder2.setTitle("Account löschen");
						builder2.setMessage("Willst du wirkliche deinen Account löschen?").setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								webview.loadUrl("https://" + Conf.servername + "/smartphone/accloeschen.php");

							}
						});

						AlertDialog alert2 = builder2.create();

						alert2.show();

						return true;
					} else if (urlNewString.startsWith("zenrero://loggedout")) {
						editor.putString("username", null);
						editor.commit();
						CookieManager.getInstance().removeAllCookie();
						GCMRegistrar.unregister(_activity);
						loggedin = false;
						webview.loadUrl("file:///android_asset/www/smartphone/login.html");
						return true;
					} else if (urlNewString.startsWith("zenrero://login")) {
						loggedin = true;
						webview.loadUrl("file:///android_asset/www/smartphone/index.html");
						return true;
					} else if (urlNewString.startsWith("zenrero://schliesen")) {
						editor.putString("username", null);
						editor.commit();
						CookieManager.getInstance().removeAllCookie();
						GCMRegistrar.unregister(_activity);
						loggedin = false;
						System.exit(0);
						return true;
					} else if (urlNewString.startsWith("zenrero://notloggedin")) {
						editor.putString("username", null);
						editor.commit();
						webview.loadUrl("file:///android_asset/www/smartphone/login.html");
						return true;
					} else if (urlNewString.startsWith("zenrero://go/")) {
						String localurl = urlNewString.split("zenrero://go/")[1];
						if (localurl.equals("user.html")) {
							makeToast("Bitte erst Profil ausfüllen!", true);
						}
						webview.loadUrl("file:///android_asset/www/smartphone/" + localurl);
						return true;
					} else if (urlNewString.startsWith("zenrero://start/")) {
						// Without a stored username, user data is requested from the server and
						// this thread waits 200 ms before going on.
						if (prefs.getString("username", null) == null) {
							Userdata.getDataFromServer(_activity, getBaseContext());
							sleep(200);
						}
						loggedin = true;

						// A goprofil extra on the launching intent sends the user to the profile
						// page once; removing it makes later start links go to index.
						String goprofil = getIntent().getStringExtra("goprofil");

						if (goprofil == null) {
							webview.loadUrl("file:///android_asset/www/smartphone/index.html");

						} else {
							webview.loadUrl("file:///android_asset/www/smartphone/user.html");
							getIntent().removeExtra("goprofil");
						}

						return true;
					} else if (urlNewString.startsWith("zenrero://chat")) {
						// A stored geschlecht other than the default string "null" counts as a
						// filled profile. Only then does the chat selection open and this activity
						// finish; otherwise the dialog leads to the profile page.
						if (!prefs.getString("geschlecht", "null").equals("null")) {
							Intent myIntent = new Intent(view.getContext(), ChatauswahlActivity.class);
							startActivityForResult(myIntent, 0);
							System.gc();
							finish();

						}

						else {
							AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
							builder4.setMessage("Du musst erst dein Profil ausfüllen").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									webview.loadUrl("file:///android_asset/www/smartphone/user.html");

								}
							});
							AlertDialog alert = builder4.create();
							alert.show();
						}

						return true;
					} else if (urlNewString.startsWith("zenrero://findchat/")) {
						// With a filled profile the user picks a random partner (findchat2.php) or
						// a search by the profile's criteria (findchat.php); without one, the
						// dialog leads to the profile page.
						if (!prefs.getString("geschlecht", "null").equals("null")) {
							AlertDialog.Builder builder2 = new AlertDialog.Builder(_activity);
							builder2.setMessage(
									"Soll ein zufälliger Chat Partner oder ein Chat Partner nach deinen Kriterien im Profil gesucht werden? Hinweis: Wenn du nach Kriterien suchst kann es je nachdem bis zu 24 Stunden dauern(App kann minimiert werden)")
									.setTitle("Zufällig?").setCancelable(true).setPositiveButton("Zufällig", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											webview.loadUrl("https://" + Conf.servername + "/smartphone/findchat2.php?");
										}

									}).setNegativeButton("Nach Kriterien", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if (!prefs.getString("geschlecht", "null").equals("null")) {
												webview.loadUrl("https://" + Conf.servername + "/smartphone/findchat.php?");

											} else {
												webview.loadUrl("file:///android_asset/www/smartphone/user.html");
												makeToast("Bitte erst Profil ausfüllen!", true);
											}

										}
									});
							AlertDialog alert = builder2.create();
							alert.show();
						} else {

							AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
							builder4.setMessage("Du musst erst dein Profil ausfüllen").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									webview.loadUrl("file:///android_asset/www/smartphone/user.html");

								}
							});
							AlertDialog alert = builder4.create();
							alert.show();
						}

						return true;
					} else if (urlNewString.startsWith("zenrero://startchat/")) {
						String newchatpartnerdata = urlNewString.split("zenrero://startchat/")[1];

						String sr[] = newchatpartnerdata.split("-");
						final String newchatpartner = sr[0].replace("-", "");
						String alter = sr[1].replace("-", "");
						String geschlecht = sr[2].replace("-", "");
						String message = "Neuen Chat gefunden, " + alter + " " + geschlecht + " will mit dir chatten";

						// The notice is stored in the local database before the dialog shows;
						// behind the dialog the WebView goes back to index.
						db.add(prefs.getString("username", null), newchatpartner, message, 0, null);

						AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
						builder4.setTitle("Neuen Chat Partner gefunden");
						builder4.setMessage("Name: " + newchatpartner + "\nAlter: " + alter + "\nGeschlecht: " + geschlecht).setCancelable(false)
								.setPositiveButton("Start Chat", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent myIntent = new Intent(_activity, MessageActivity.class);
										myIntent.putExtra("chatpartner", newchatpartner);
										startActivityForResult(myIntent, 0);
										System.gc();
										finish();

									}
								});
						webview.loadUrl("file:///android_asset/www/smartphone/index.html");
						AlertDialog alert4 = builder4.create();
						alert4.show();
						return true;
					} else if (urlNewString.startsWith("zenrero://startchat2/")) {
						// Opens the chat with the partner named after the prefix and finishes this
						// activity, with no dialog.
						String newchatpartner = urlNewString.split("zenrero://startchat2/")[1];
						Intent myIntent = new Intent(_activity, MessageActivity.class);
						myIntent.putExtra("chatpartner", newchatpartner);
						startActivityForResult(myIntent, 0);
						System.gc();
						finish();
						return true;
					} else if (urlNewString.startsWith("zenrero://makeToast/")) {
						// Three codes get their own handling: noChatpartner and waitchat show a
						// search-started dialog and zuJung a minimum-age toast. Any other text
						// after the prefix is shown as a toast as it stands.
						String toastr = urlNewString.split("zenrero://makeToast/")[1];
						if (toastr.equals("noChatpartner")) {
							AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
							builder4.setTitle("Suche gestartet");
							builder4.setMessage(
									"Die Suche läuft im Hintergrund. Sobald ein Chat Partner deinen Kriterien entspricht wirst du benachrichtig. Du kannst die App so lange minimieren.").setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// OK goes back to index only when the stored
											// geschlecht is m; otherwise the current page stays.
											if (!prefs.getString("geschlecht", "null").equals("null") && (prefs.getString("geschlecht", null).equals("m"))) {
												webview.loadUrl("file:///android_asset/www/smartphone/index.html");
											}

										}
									});
							AlertDialog alert4 = builder4.create();
							alert4.show();
						}

						else if (toastr.equals("zuJung")) {
							makeToast("Mindestalter ist 16 Jahre!", true);
						} else if (toastr.equals("waitchat")) {
							AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
							builder4.setTitle("Suche gestartet");
							builder4.setMessage("Die Suche läuft im Hintergrund. Sobald ein Chat Partner frei ist wirst du benachrichtigt. Du kannst die App so lange minimieren.").setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											webview.loadUrl("file:///android_asset/www/smartphone/index.html");

										}
									});
							AlertDialog alert4 = builder4.create();
							alert4.show();

						} else {
							makeToast(toastr, true);
						}

						return true;
					} else if (urlNewString.startsWith("zenrero://profilupdateErfolgreich")) {
						editor.putString("username", null);
						editor.commit();
						makeToast("Update erfolgreich", true);
						return true;
					} else if (urlNewString.startsWith("zenrero://pbild/")) {
						// Shows the picture rules first; only their OK opens the delete, gallery
						// and camera choices.
						AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
						builder4.setMessage(
								"Folgende Punkte sind\u00a0 hierbei zu beachten:\n\n- Sie müssen die Rechte an dem\u00a0 Bild haben\n\n- Sie müssen auf dem Bild zu erkennen\u00a0 sein\n\n- zeigt das Bild andere Personen müssen Sie\u00a0 vorab deren Einverständnis haben\n\n- das Bild darf\u00a0 keine sexuellen Handlungen , beleidigende Gesten\u00a0 oder unbekleidete Personen zeigen\n\nMissachtung führt zur dauerhaften Sperrung!")
								.setCancelable(true).setTitle("Hinweis!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Locks the current orientation until the picture flow
										// ends. Configuration.ORIENTATION_PORTRAIT and
										// SCREEN_ORIENTATION_PORTRAIT share the value 1, so only
										// landscape (Configuration value 2, screen value 0) needs
										// mapping.
										int test = getResources().getConfiguration().orientation;

										if (test == Configuration.ORIENTATION_LANDSCAPE) {
											test = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

										}

										setRequestedOrientation(test);

										AlertDialog.Builder builder2 = new AlertDialog.Builder(_activity);
										builder2.setTitle("Profilbild")
												.setCancelable(true)
												.setNegativeButton("Löschen", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														// Every exit from the picture flow resets the
														// orientation to UNSPECIFIED: delete here, cancel, a
														// result with no image, and the end of an upload.
														setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
														// Constructor arguments: no workaround for missing
														// responses, HTTP port 80 and HTTPS port 443.
														AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
														client.addHeader("Accept", "application/json");
														client.addHeader("Content-type", "application/json");
														// The request has its own client, so the WebView's
														// cookies for the server host are copied onto it by
														// hand to send the same session.
														String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
														client.addHeader("Cookie", cookies);
														RequestParams params = new RequestParams();

														AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

														// Shown right away and cancelable. The success and
														// failure callbacks both hide it, and success also
														// reloads index.
														final ProgressDialog progressBarBan = ProgressDialog.show(MainActivity.this, "Bitte warten...", "Löschen..");
														alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																progressBarBan.hide();

															}
														});

														alert.setCancelable(true);
														progressBarBan.setCancelable(true);
														progressBarBan.show();

														client.post("https://" + Conf.servername + "/smartphone/pbildloeschenUser.php", params, new AsyncHttpResponseHandler() {
															public void onSuccess(String response) {
																makeToast("Profilbild gelöscht", true);
																webview.loadUrl("file:///android_asset/www/smartphone/index.html");
																progressBarBan.hide();

															}

															public void onFailure(Throwable e, String response) {
																progressBarBan.hide();
																makeToast("Verbindungsfehler", true);
															}

														});

													}
												}).setNeutralButton("Galerie", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {

														Intent intent = new Intent();
														intent.setType("image/*");
														intent.setAction(Intent.ACTION_GET_CONTENT);
														// Request code 1: the chosen image's URI comes back
														// in onActivityResult.
														startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);

													}
												}).setPositiveButton("Kamera", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														// Request code 2: the camera writes to a timestamped
														// file in the app folder, and onActivityResult reads
														// it back from filePath.
														timestamp = String.valueOf(System.currentTimeMillis());
														File imageStorageDir = new File(Environment.getExternalStorageDirectory(), "Chatro");
														if (!imageStorageDir.exists()) {
															imageStorageDir.mkdir();
														}

														filePath = imageStorageDir + File.separator + "IMG_" + timestamp + ".jpg";
														filePathfolder = imageStorageDir + File.separator;
														fileName = "IMG_" + timestamp + ".jpg";

														File file = new File(filePath);

														Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

														captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
														startActivityForResult(captureIntent, 2);

													}

												}).setOnCancelListener(new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface arg0) {
														setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

													}
												});
										AlertDialog alert = builder2.create();
										alert.show();
									}
								});
						AlertDialog alert3 = builder4.create();

						alert3.show();
						return true;
					}

					else if (urlNewString.startsWith("http://") || urlNewString.startsWith("https://")) {
						if (urlNewString.startsWith("http://findrate") || urlNewString.startsWith("http://www.findrate") || urlNewString.startsWith("https://findrate")
								|| urlNewString.startsWith("https://www.findrate")) {
							// findrate links stay inside the app
						} else {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
							startActivity(i);
							makeToast(urlNewString, true);
							makeToast("Externe Url", true);
							return true;
						}
					}
					// Separate if after the chain above, so the http(s) links that stay inside the
					// app also pass through this check before the final else.
					if (urlNewString.startsWith("zenrero://startshoutbox/")) {
						if (!prefs.getString("geschlecht", "null").equals("null")) {

							// The age decides which rooms are offered, so a missing age is
							// requested from the server first.
							if (prefs.getString("alter", null) == null) {
								Userdata.getDataFromServer(_activity, getBaseContext());
							}

							CharSequence colors[] = null;

							// Non-admins aged 25 or younger get three rooms and everyone else gets
							// four. For example, alter "25" with no isadmin gives three items,
							// "26" gives four, and a missing age counts as 30. A non-numeric
							// stored age throws.
							if ((Integer.parseInt(prefs.getString("alter", "30")) <= 25) && (!prefs.getString("isadmin", "false").equals("true"))) {
								colors = new CharSequence[] { "Hauptchat", "Herzklopfen", "Chiller Lounge" };
							} else {
								colors = new CharSequence[] { "Hauptchat", "Herzklopfen", "Chiller Lounge", "Ü30" };

							}

							AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
							builder4.setItems(colors, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Item index maps to the room id: 0 to Gruppenchat and n to
									// Gruppenchat plus n+1, so item 3 opens Gruppenchat4.
									if (which == 0) {
										Intent myIntent = new Intent(_activity.getBaseContext(), MessageActivity.class);
										myIntent.putExtra("chatpartner", "Gruppenchat");
										startActivityForResult(myIntent, 0);
										System.gc();
										finish();

									}

									if (which == 1) {
										Intent myIntent = new Intent(_activity.getBaseContext(), MessageActivity.class);
										myIntent.putExtra("chatpartner", "Gruppenchat2");
										startActivityForResult(myIntent, 0);
										System.gc();
										finish();

									}

									if (which == 2) {
										Intent myIntent = new Intent(_activity.getBaseContext(), MessageActivity.class);
										myIntent.putExtra("chatpartner", "Gruppenchat3");
										startActivityForResult(myIntent, 0);
										System.gc();
										finish();

									}

									if (which == 3) {
										Intent myIntent = new Intent(_activity.getBaseContext(), MessageActivity.class);
										myIntent.putExtra("chatpartner", "Gruppenchat4");
										startActivityForResult(myIntent, 0);
										System.gc();
										finish();

									}

								}
							});

							builder4.show();
						}

						else {
							AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
							builder4.setMessage("Du musst erst dein Profil ausfüllen").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									webview.loadUrl("file:///android_asset/www/smartphone/user.html");

								}
							});
							AlertDialog alert = builder4.create();
							alert.show();
						}

						return true;
					}

					else if (urlNewString.startsWith("zenrero://startnextgame/")) {
						// Opens the game screen only with a filled profile, using the same
						// geschlecht check as the chat links.
						if (!prefs.getString("geschlecht", "null").equals("null")) {

							Intent myIntent = new Intent(_activity, NextGameActivity.class);
							startActivityForResult(myIntent, 0);
							System.gc();
							finish();
						}

						else {
							AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
							builder4.setMessage("Du musst erst dein Profil ausfüllen").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									webview.loadUrl("file:///android_asset/www/smartphone/user.html");

								}
							});
							AlertDialog alert = builder4.create();
							alert.show();
						}

						return true;

					} else if (urlNewString.startsWith("zenrero://play/")) {
						// A one-step rating bar. Ratings above 3, so 4 or 5 stars, open the app's
						// store page, and anything lower only thanks the user.
						final RatingBar ratingbar = new RatingBar(_activity);
						LinearLayout ratinglayout = new LinearLayout(_activity);
						ratingbar.setStepSize(1);
						ratinglayout.addView(ratingbar);
						new AlertDialog.Builder(MainActivity.this).setTitle("Rating").setView(ratinglayout).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (ratingbar.getRating() > 3) {

									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id=zenrero.chat"));
									startActivity(intent);
									makeToast("Bitte schreibe kurz etwas auf Google Play", true);
								} else {

									makeToast("Danke für deine Bewertung", true);

								}

							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								return;
							}
						}).show();

					} else if (urlNewString.startsWith("zenrero://premium")) {
						// Opens the store page of the premium package and then ends the process.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=zenrero.chat.pro"));
						startActivity(intent);
						System.exit(0);

					} else if (urlNewString.startsWith("zenrero://gcmIdwrong/")) {
						// Drops the stored registration before loading gcmIdwrong.html, whose
						// onPageFinished registers again and submits the new id.
						GCMRegistrar.unregister(_activity);
						webview.loadUrl("file:///android_asset/www/smartphone/gcmIdwrong.html");

					} else {
						webview.loadUrl(urlNewString);
					}

					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Cookies are synced on every finished load. If the server has no cookie yet,
					// the thread waits 200 ms.
					CookieSyncManager.getInstance().sync();

					if (CookieManager.getInstance().getCookie("http://" + Conf.servername) == null) {
						sleep(200);
					}

					if (loggedin && (prefs.getString("username", null) == null)) {
						sleep(200);
						webview.loadUrl("file:///android_asset/www/smartphone/noUsername.html");

					}

					// On a finish that follows a redirect, the splash stays up and redirect is
					// only cleared.
					if (!redirect) {
						loadingFinished = true;
					}

					if (loadingFinished && !redirect) {
						// HIDE LOADING IT HAS FINISHED

						if (dialog != null) {
							if (dialog.isShowing()) {
								// The splash stays up on start.html and gcmIdwrong.html; on any
								// other page it is dismissed once loading is complete.
								if (!url.contains("file:///android_asset/www/smartphone/start.html")) {
									if (!url.contains("file:///android_asset/www/smartphone/gcmIdwrong.html")) {
										if (dialog != null) {
											if (dialog.isShowing()) {

												dialog.dismiss();
											}
										}
									}
								}
							}
						}
					} else {

						redirect = false;
					}

					// The loading dialog is hidden after every finished load, redirect or not.
					if(progressBar != null)
					{
						if(progressBar.isShowing())
						{
							progressBar.hide();
						}
					}

					// While GCM reports no registration, the page is reloaded after a 300 ms wait.
					// Each reload ends here again, so this loops with the GCM dialog showing until
					// registration completes. The gcmid and deviceid fields are written on every
					// pass, with an empty id while still unregistered.
					if (url.equals("file:///android_asset/www/smartphone/regist.html")) {


						progressBarGCM.show();

						regId = GCMRegistrar.getRegistrationId(_activity);

						if (regId.equals("")) {
							GCMRegistrar.register(_activity, "YOUR_GCM_SENDER_ID");

						} else {
							Log.v(TAG, "Already registered");

						}

						if (!GCMRegistrar.isRegistered(_activity)) {
							webview.loadUrl("file:///android_asset/www/smartphone/regist.html");
							sleep(300);
						} else {
							progressBarGCM.hide();
						}

						regId = GCMRegistrar.getRegistrationId(_activity);

						webview.loadUrl("javascript: document.getElementById('gcmid').value='" + regId + "';");

						webview.loadUrl("javascript: document.getElementById('deviceid').value='" + deviceid + "';");

					} else if (url.equals("file:///android_asset/www/smartphone/login.html")) {

						// Same polling as for the registration page, but the GCM dialog is shown
						// before the check.
						regId = GCMRegistrar.getRegistrationId(_activity);

						if (regId.equals("")) {
							GCMRegistrar.register(_activity, "YOUR_GCM_SENDER_ID");

						} else {
							Log.v(TAG, "Already registered");

						}

						progressBarGCM.show();

						if (!GCMRegistrar.isRegistered(_activity)) {
							webview.loadUrl("file:///android_asset/www/smartphone/login.html");
							sleep(300);
						} else {
							progressBarGCM.hide();
						}
						regId = GCMRegistrar.getRegistrationId(_activity);

						webview.loadUrl("javascript: document.getElementById('gcmid').value='" + regId + "';");
						webview.loadUrl("javascript: document.getElementById('deviceid').value='" + deviceid + "';");
					} else if (url.startsWith("file:///android_asset/www/smartphone/gcmIdwrong.html")) {

						// Polls with a 500 ms wait and, after writing gcmid, submits the page's
						// form on every pass.
						regId = GCMRegistrar.getRegistrationId(_activity);

						if (regId.equals("")) {
							GCMRegistrar.register(_activity, "YOUR_GCM_SENDER_ID");

						} else {
							Log.v(TAG, "Already registered");

						}

						progressBarGCM.show();

						if (!GCMRegistrar.isRegistered(_activity)) {
							webview.loadUrl("file:///android_asset/www/smartphone/gcmIdwrong.html");
							sleep(500);
						} else {
							progressBarGCM.hide();
						}

						regId = GCMRegistrar.getRegistrationId(_activity);

						webview.loadUrl("javascript: document.getElementById('gcmid').value='" + regId + "';");

						webview.loadUrl("javascript: document.getElementById('form').submit();");
					}

					if (url.equals("file:///android_asset/www/smartphone/user.html")) {
						// Fills the profile form from preferences. Text fields are set only when a
						// value exists, and each value is escaped for the single-quoted JavaScript
						// string.
						cpgeschlecht = prefs.getString("cpgeschlecht", null);
						geschlecht = prefs.getString("geschlecht", null);
						geburtsdatum = prefs.getString("geburtsdatum", null);
						if (geburtsdatum != null) {
							webview.loadUrl("javascript: document.getElementById('geburtsdatum').value='" + escapeJs(geburtsdatum) + "';");
						}
						if (prefs.getString("minAlter", "16") != null) {
							webview.loadUrl("javascript: document.getElementById('minAlter').value='" + escapeJs(prefs.getString("minAlter", "16")) + "';");
						}
						if (prefs.getString("maxAlter", "100") != null) {
							webview.loadUrl("javascript: document.getElementById('maxAlter').value='" + escapeJs(prefs.getString("maxAlter", "100")) + "';");
						}
						if (prefs.getString("aus", null) != null) {
							webview.loadUrl("javascript: document.getElementById('aus').value='" + escapeJs(prefs.getString("aus", null)) + "';");
						}
						if (prefs.getString("ubermich", null) != null) {
							webview.loadUrl("javascript: document.getElementById('ubermich').value='" + escapeJs(prefs.getString("ubermich", null)) + "';");
						}
						// Checkboxes are only ever cleared: de0 to de9 and the boxes s (key des)
						// and a (key dea) are unchecked unless their preference is "true", so a
						// stored "true" leaves the page's own default.
						if (!prefs.getString("de0", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('de0').checked = false");
						}
						if (!prefs.getString("de1", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('de1').checked = false");
						}
						if (!prefs.getString("de2", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('de2').checked = false");
						}
						if (!prefs.getString("de3", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('de3').checked = false");
						}
						if (!prefs.getString("de4", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('de4').checked = false");
						}
						if (!prefs.getString("de5", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('de5').checked = false");
						}
						if (!prefs.getString("de6", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('de6').checked = false");
						}
						if (!prefs.getString("de7", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('de7').checked = false");
						}
						if (!prefs.getString("de8", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('de8').checked = false");
						}
						if (!prefs.getString("de9", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('de9').checked = false");
						}
						if (!prefs.getString("des", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('s').checked = false");
						}
						if (!prefs.getString("dea", "false").equals("true")) {
							webview.loadUrl("javascript: document.getElementById('a').checked = false");
						}
						// GESCHLECHT
						if ((geschlecht != null) && geschlecht.equals("m")) {
							webview.loadUrl("javascript: document.getElementById('geschlechtm').checked =true");
						} else if ((geschlecht != null) && geschlecht.equals("w")) {
							webview.loadUrl("javascript: document.getElementById('geschlechtw').checked = true");

						}
						// CHAT PARTNERGESCHLECHT
						if ((cpgeschlecht != null) && cpgeschlecht.equals("m")) {
							webview.loadUrl("javascript: document.getElementById('cpgeschlechtm').checked =true");
						} else if ((cpgeschlecht != null) && cpgeschlecht.equals("w")) {
							webview.loadUrl("javascript: document.getElementById('cpgeschlechtw').checked = true");

						} else if ((cpgeschlecht != null) && cpgeschlecht.equals("b")) {
							webview.loadUrl("javascript: document.getElementById('cpgeschlechtb').checked = true");

						}
					}

					if (url.equals("file:///android_asset/www/smartphone/index.html")) {
						// The username is HTML-encoded first and then escaped for JavaScript,
						// because the string becomes innerHTML; for example, a<b arrives as
						// a&lt;b. For the picture URL it is URL-encoded instead, so a b becomes
						// a%20b.
						String username2 = prefs.getString("username", null);

						if (username2 != null) {
							webview.loadUrl("javascript: document.getElementById('username').innerHTML='" + escapeJs(TextUtils.htmlEncode(username2)) + "';");

							webview.loadUrl("javascript: document.getElementById('username1').innerHTML='" + escapeJs(TextUtils.htmlEncode(username2)) + "';");

							webview.loadUrl("javascript: document.getElementById('pbild').src='https://" + Conf.servername
									+ "/smartphone/getProfilbildIndex.php?user=" + escapeJs(Uri.encode(username2)) + "';");
							webview.loadUrl("javascript: document.getElementById('pbild2').src='https://" + Conf.servername
									+ "/smartphone/getProfilbildIndex.php?user=" + escapeJs(Uri.encode(username2)) + "';");

						}
					}

				}

			});

		} else {
			// The only way out of this dialog is to the home screen, and this activity finishes.
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			builder.setMessage("Please check your network connection.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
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

	// Escapes text for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example, it's becomes it\'s. value must not be null.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * True only when an active network exists and is both available and connected. The null check
	 * comes first because there may be no active network at all.
	 */
	public static boolean checkInternetConnection(Activity _activity) {
		ConnectivityManager conMgr = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// ARE WE CONNECTED TO THE NET
		if ((conMgr.getActiveNetworkInfo() != null) && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		webview.loadUrl(notiurl);
	}

	/**
	 * Stores the URL for the next onNewIntent; it has to be called before that intent arrives.
	 */
	public static void seturl(String url) {
		notiurl = url;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1) {
			// A cancelled pick shows a toast and releases the orientation lock from the picture
			// flow.
			if (resultCode != RESULT_OK) {
				makeToast("Kein Bild ausgewählt", true);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			} else {

				// The gallery returns the image as a content URI that decodeUri reads through the
				// content resolver.
				Uri selectedImageUri = intent.getData();

				Bitmap bitmap = null;

				try {
					bitmap = decodeUri(selectedImageUri);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (bitmap != null) {
					uploadImage(bitmap);

				} else {

					makeToast("error 101", true);

				}
			}
		}

		else if (requestCode == 2) {
			if (resultCode != RESULT_OK) {
				makeToast("Kein Bild ausgewählt", true);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			} else {

				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				Bitmap bitmap = null;
				// The camera wrote to filePath, so the file is decoded only if it exists; a
				// missing file or a failed decode ends in the error toast.
				File imgFile = new File(filePath);
				if (imgFile.exists()) {
					Uri test = Uri.fromFile(imgFile);

					try {
						bitmap = decodeUri(test);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				if (bitmap != null) {
					uploadImage(bitmap);

				} else {

					makeToast("erro 102", true);

				}
			}

		}

		else if (requestCode == CAPTURE_RESULTCODE) {
			// Passes the photo, or null when the capture was cancelled or wrote no file.
			// mUploadMessage must have been set by openFileChooser.
			File imgFile = new File(filePath);
			mUploadMessage.onReceiveValue(resultCode == RESULT_OK && imgFile.exists() ? Uri.fromFile(imgFile) : null);
		}
	}

	/**
	 * Scales the bitmap so neither side exceeds 800 px while keeping its aspect ratio, then shows
	 * a preview dialog that can rotate and send it. For example, 1600x1200 gives help 2.0 and
	 * 800x600, which then passes the width check; 1200x2000 gives help 2.5 and 480x800.
	 */
	public void uploadImage(Bitmap bitmap) {

		float bitmapHeight, bitmapWidth;
		bitmapHeight = (float) bitmap.getHeight();

		bitmapWidth = (float) bitmap.getWidth();
		float help;
		int max = 800;

		if (((int) bitmapHeight) > (max)) {
			help = bitmapHeight / max;
			bitmapHeight = bitmapHeight / help;
			bitmapWidth = bitmapWidth / help;
		}

		if (((int) bitmapWidth) > (max)) {
			help = bitmapWidth / max;
			bitmapHeight = bitmapHeight / help;
			bitmapWidth = bitmapWidth / help;
		}
		final Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) bitmapWidth, (int) bitmapHeight, true);
		// Overwrites the shared dialog field that held the splash. From now on, onPageStarted's
		// show and onPageFinished's dismiss act on this preview dialog.
		dialog = new Dialog(MainActivity.this) {

			private Bitmap diabitmap = bitmap2;
			private ImageView img;
			private int rotate = 90;
			private Dialog mydialog;

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.uploadmg);

				getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				// Each new showing starts from the scaled bitmap, which drops any earlier
				// rotation.
				diabitmap = bitmap2;

				img = (ImageView) findViewById(R.id.imageView1);
				img.setImageBitmap(diabitmap);

				Button button = (Button) findViewById(R.id.laden3);
				button.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						rotate(v);

					}

				});

				Button button1 = (Button) findViewById(R.id.button1);
				button1.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						send(v);

					}

				});

			}

			// Compresses the current, possibly rotated, bitmap as JPEG at quality 85 and posts it
			// Base64-encoded as the image parameter. Both outcomes hide the progress and preview
			// dialogs and release the orientation lock, and success also reloads index.
			public void send(View v) {
				AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
				client.addHeader("Accept", "application/json");
				client.addHeader("Content-type", "application/json");
				// Ensures the sync manager exists before CookieManager is read, then copies the
				// WebView's server cookies onto this separate client.
				CookieSyncManager.createInstance(getBaseContext());
				String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
				client.addHeader("Cookie", cookies);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				diabitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
				byte[] byte_arr = stream.toByteArray();
				String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
				RequestParams params = new RequestParams();

				params.add("image", image_str);

				AlertDialog alertDialog = new AlertDialog.Builder(_activity).create();
				final ProgressDialog progressBar = new ProgressDialog(MainActivity.this);
				progressBar.setMessage("Upload Image");

				progressBar.setTitle("Bitte warten..");
				progressBar.setCancelable(false);
				progressBar.setCanceledOnTouchOutside(false);

				// Cancel doesn't stop the post; it restarts through ClickNotiActivity with
				// restartMain and finishes this activity.
				progressBar.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent myIntent = new Intent(_activity.getBaseContext(), ClickNotiActivity.class);
						myIntent.putExtra("restartMain", "yes");
						startActivityForResult(myIntent, 0);
						finish();
					}
				});
				progressBar.show();

				client.post("https://" + Conf.servername + "/smartphone/uploadProfilbild2.php", params, new AsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						makeToast("Profilbild erolgreich gesendet", true);
						webview.loadUrl("file:///android_asset/www/smartphone/index.html");
						progressBar.hide();
						dialog.hide();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

					}

					public void onFailure(Throwable e, String response) {
						makeToast("Bild Send Error", true);
						progressBar.hide();
						dialog.hide();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}

				});
			}

			// Turns the preview 90 degrees clockwise on each press, swapping width and height, so
			// four presses bring it back to the start. The rotated copy replaces diabitmap, which
			// is what send uploads.
			public void rotate(View v) {

				Matrix matrix = new Matrix();

				matrix.preRotate(90);

				Bitmap rotatedBitmap = Bitmap.createBitmap(diabitmap, 0, 0, diabitmap.getWidth(), diabitmap.getHeight(), matrix, true);

				diabitmap = rotatedBitmap;

				img.setImageBitmap(diabitmap);

			}
		};

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// Back restarts MainActivity and finishes this one. Every key returns true, so the preview
		// consumes all key events.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Intent myIntent = new Intent(_activity.getBaseContext(), MainActivity.class);
					startActivityForResult(myIntent, 0);

					System.gc();
					finish();

				}
				return true;
			}
		});

		dialog.setTitle("Profilbild ändern");
		dialog.show();

	}

	/**
	 * Reads the image twice: first only its bounds, then the pixels with a power-of-two sample
	 * size. Halving stops once either side would drop below 300, so the result is at least 300 px
	 * on both sides when the source is. For example, 2000x1500 halves to 1000x750 and then
	 * 500x375; the next halving would give 250, so scale is 4.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
			BitmapFactory.decodeStream(in, null, o);
		}

		// Find the correct scale value. It should be the power of 2.
		final int REQUIRED_SIZE = 300;

		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			if ((width_tmp / 2 < REQUIRED_SIZE) || (height_tmp / 2 < REQUIRED_SIZE)) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
			return BitmapFactory.decodeStream(in, null, o2);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			final String url = this.webview.getUrl();
			if (this.webview.canGoBack()) {
				if (!url.endsWith("custom_url_error.html") && !url.endsWith("login.html") && !url.endsWith("index.html") && !url.endsWith("accloeschen.php")) {
					this.webview.goBack();

				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Decodes a file downsampled so it fits the requested size, using the larger ratio of the two
	 * sides. For example, 3000x2000 into 800x600 gives ceil(3.33) = 4 and ceil(3.75) = 4; they are
	 * equal, so widthRatio 4 is used. Ratios of 1 or less decode at full size.
	 */
	public Bitmap ShrinkBitmap(String file, int width, int height) {

		Log.d("ShrinkBitmap", "Trying to shrink " + file + " to " + width + "x" + height);

		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, bmpFactoryOptions);

		Log.d("ShrinkBitmap", "Original size: " + bmpFactoryOptions.outWidth + "x" + bmpFactoryOptions.outHeight);

		int heightRatio = (int) Math.ceil((float) bmpFactoryOptions.outHeight / (float) height);
		int widthRatio = (int) Math.ceil((float) bmpFactoryOptions.outWidth / (float) width);

		if (heightRatio > 1 || widthRatio > 1) {

			if (heightRatio > widthRatio) {

				bmpFactoryOptions.inSampleSize = heightRatio;
				Log.d("ShrinkBitmap", "Shrink ratio: " + heightRatio);
			} else {

				bmpFactoryOptions.inSampleSize = widthRatio;
				Log.d("ShrinkBitmap", "Shrink ratio: " + widthRatio);
			}
		}

		bmpFactoryOptions.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file, bmpFactoryOptions);
	}

	/**
	 * Prepending "" lets a null message show as "null" instead of throwing.
	 */
	public void makeToast(String message, boolean longt) {
		// So we can incorporate how long the message will be displayed.
		if (longt) {
			Toast.makeText(this, "" + message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "" + message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Blocks the calling thread for time milliseconds; an interruption is only logged.
	 */
	public void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Increments the public counter and returns the new value.
	 */
	public int countplus() {
		count++;
		return count;
	}

	/**
	 * Looks the package up in the package manager; a missing package raises NameNotFoundException,
	 * which gives false.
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

}
