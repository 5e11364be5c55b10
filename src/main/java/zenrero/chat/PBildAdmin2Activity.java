/*
 * Drives an admin screen for reviewing profile pictures in batches of twelve users. On each
 * resume, on2 posts the stored gender and age filter to pbildadmin2.php. It turns the twelve
 * returned names, ages and "aus" values into six two-user Search rows and installs a fresh
 * adapter. After that first success, the search button calls loadnew, which posts the filter read
 * from the on-screen fields and appends rows to the same list. A broadcast receiver, live only
 * between resume and pause, opens a dialog for a named profile whose buttons post either that one
 * name to pbildloeschen.php or all twelve names of the latest batch to pbildadmin2ok.php; every
 * request carries the WebView's cookies for the server.
 */
package zenrero.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PBildAdmin2Activity extends ListActivity {
	/**
	 * Static, so the value read from preferences in on2 is visible to the dialog buttons; those
	 * buttons send nothing while it is null or the text "null".
	 */
	public static String username = null;
	/**
	 * Set to the profile name when the broadcast dialog is created; the delete button posts this
	 * value, so a later dialog replaces the name an earlier one would send.
	 */
	public static String chatpartner = null;
	static String sender;

	static Random rand = new Random();
	public static String cpgeschlecht = null;
	public static String cpgeburtsdatum = null;
	Activity _activity;
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	public Dialog dialog;
	Sqlite db = new Sqlite(this);

	/**
	 * Guards registration so on2 never registers the receiver twice and onPause or onDestroy only
	 * unregister a receiver that is registered.
	 */
	private boolean isReceiverRegistered = false;
	private String fileName;
	private String filePath;
	private String filePathfolder;
	private String timestamp;
	ArrayList<Search> searches = new ArrayList<Search>();
	AwesomeAdapterSearch adapter;
	LinearLayout layoutLaden;
	EditText text;
	/**
	 * Banner state for backButton: true means the banner is hidden, which on2 restores on every
	 * resume.
	 */
	boolean set = true;
	public WebView webview;
	String geschlecht;
	/**
	 * Names from the latest batch, in server key order U0 to U11; Button02 sends them as c1 to
	 * c12, so each new response overwrites all twelve.
	 */
	String username0,username1,username2,username3,username4,username5,username6,username7,username8,username9,username10,username11;
	private int i = 0;
	/**
	 * Stays false until on2 has built the adapter; loadnew does nothing before then, because
	 * addNewUser would otherwise call notifyDataSetChanged on a null adapter.
	 */
	private boolean finish = false;
	String altervon;
	String alterbis;
	RequestParams params = new RequestParams();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = this.getSharedPreferences("Chatro", Context.MODE_PRIVATE);
		editor = prefs.edit();
		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_user_activity);
		getWindow().setBackgroundDrawableResource(R.drawable.test);
		_activity = this;


		EditText alter1 = (EditText) findViewById(R.id.editText1);
		EditText alter2 = (EditText) findViewById(R.id.EditText01);
		// The default age range is the stored age plus or minus ten; parseInt throws
		// NumberFormatException if the stored value is not a whole number.
		int alter = Integer.parseInt(prefs.getString("alter","20"));
		int altervon2 = alter-10;
		int alterbis2 = alter + 10;
		// Example: stored age 20 gives 10 to 30, raised here to 18 to 30; age 15 skips this step
		// and the next raises it to 16 to 25; age 95 gives 85 to 105, capped below to 99.
		if (altervon2<18&&alter>=18) {
			altervon2=18;
		}
		if (altervon2<16) {
			altervon2=16;
		}
		if (alterbis2>99) {
			alterbis2 = 99;
		}
		alter1.setText(""+altervon2);
		alter2.setText(""+alterbis2);
		// Bounds passed in the starting intent win over the computed defaults; loadnew later
		// overwrites these fields with the text on screen.
		altervon = getIntent().getStringExtra("altervon");
		alterbis = getIntent().getStringExtra("alterbis");




		if (altervon!=null) {
			alter1.setText(altervon);
		}
		if (alterbis!=null) {
			alter2.setText(alterbis);
		}

	}

	/**
	 * Runs a new search with the filter currently on screen and appends its six rows to the list
	 * already shown rather than replacing them.
	 */
	public void loadnew() {
		if (finish) {
			// Library arguments: no workaround for missing HTTP responses, port 80 for http and
			// 443 for https.
			AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
			client.addHeader("Accept", "application/json");
			client.addHeader("Content-type", "application/json");

			CookieManager cookieManager = CookieManager.getInstance();
			// Cookies are looked up for the http address but sent with the https request;
			// getCookie returns null when the WebView has none stored.
			String cookies = cookieManager.getCookie("http://" + Conf.servername);
			client.addHeader("Cookie", cookies);

			RequestParams params = new RequestParams();
			// Concatenating with "" makes these never null, so both bounds are always sent, as
			// empty strings when the fields are blank.
			altervon = "" + ((EditText) findViewById(R.id.editText1)).getText();
			alterbis = "" + ((EditText) findViewById(R.id.EditText01)).getText();
			int auswahl = ((RadioGroup) findViewById(R.id.radioGroup1)).getCheckedRadioButtonId();
			// Maps the checked radio button id straight to "m" or "w"; with neither checked, no
			// gender parameter is sent.
			geschlecht = auswahl == R.id.radio0 ? "m" : auswahl == R.id.radio1 ? "w" : null;
			if (geschlecht != null) {
				params.put("geschlecht", geschlecht);
			}
			if (altervon != null) {
				params.put("altervon", altervon);
			}
			if (alterbis != null) {
				params.put("alterbis", alterbis);
			}
			client.post("https://" + Conf.servername + "/smartphone/pbildadmin2.php", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject myObject = new JSONObject(response);
						// The three sections arrive as JSON text and are parsed a second time; a
						// missing U, P or A key for any index from 0 to 11 throws, so no rows are
						// added and only the error toast shows.
						String success = myObject.getString("username");
						String success2 = myObject.getString("aus");
						String success3 = myObject.getString("alter");
						JSONObject username = new JSONObject(success);
						JSONObject aus = new JSONObject(success2);
						JSONObject alter = new JSONObject(success3);
						username0 = username.getString("U0");
						username1 = username.getString("U1");
						username2 = username.getString("U2");
						username3 = username.getString("U3");
						username4 = username.getString("U4");
						username5 = username.getString("U5");
						username6 = username.getString("U6");
						username7 = username.getString("U7");
						username8 = username.getString("U8");
						username9 = username.getString("U9");
						username10 = username.getString("U10");
						username11 = username.getString("U11");
						int aus0 = aus.getInt("P0");
						int aus1 = aus.getInt("P1");
						int aus2 = aus.getInt("P2");
						int aus3 = aus.getInt("P3");
						int aus4 = aus.getInt("P4");
						int aus5 = aus.getInt("P5");
						int aus6 = aus.getInt("P6");
						int aus7 = aus.getInt("P7");
						int aus8 = aus.getInt("P8");
						int aus9 = aus.getInt("P9");
						int aus10 = aus.getInt("P10");
						int aus11 = aus.getInt("P11");
						int alter0 = alter.getInt("A0");
						int alter1 = alter.getInt("A1");
						int alter2 = alter.getInt("A2");
						int alter3 = alter.getInt("A3");
						int alter4 = alter.getInt("A4");
						int alter5 = alter.getInt("A5");
						int alter6 = alter.getInt("A6");
						int alter7 = alter.getInt("A7");
						int alter8 = alter.getInt("A8");
						int alter9 = alter.getInt("A9");
						int alter10 = alter.getInt("A10");
						int alter11 = alter.getInt("A11");
						// One timestamp per response is appended to every picture URL as a query
						// value, so each load asks for a distinct URL and a cached copy of a
						// replaced picture is not reused.
						String help2 = "" + System.currentTimeMillis();
						// Users are paired in order, 0 with 1, 2 with 3 and so on, giving six rows
						// for twelve users; each half gets its name, picture URL, age, aus value,
						// false and null.
						addNewUser(new Search(username0, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username0 + ".jpg?a=" + help2, alter0, aus0, false, null, username1, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username1 + ".jpg?a=" + help2, alter1, aus1, false, null));
						addNewUser(new Search(username2, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username2 + ".jpg?a=" + help2, alter2, aus2, false, null, username3, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username3 + ".jpg?a=" + help2, alter3, aus3, false, null));
						addNewUser(new Search(username4, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username4 + ".jpg?a=" + help2, alter4, aus4, false, null, username5, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username5 + ".jpg?a=" + help2, alter5, aus5, false, null));
						addNewUser(new Search(username6, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username6 + ".jpg?a=" + help2, alter6, aus6, false, null, username7, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username7 + ".jpg?a=" + help2, alter7, aus7, false, null));
						addNewUser(new Search(username8, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username8 + ".jpg?a=" + help2, alter8, aus8, false, null, username9, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username9 + ".jpg?a=" + help2, alter9, aus9, false, null));
						addNewUser(new Search(username10, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username10 + ".jpg?a=" + help2, alter10, aus10, false, null, username11, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username11 + ".jpg?a=" + help2, alter11, aus11, false, null));


					} catch (JSONException e) {
						e.printStackTrace();
						make("Verbindungsfehler");
					}


				}

				@Override
				public void onFailure(Throwable e, String response) {
					make("Verbindungsfehler");
				}
			});
		}

	}

	/**
	 * Toggles the banner; the set flag, not the view's current state, decides which way it goes.
	 */
	public void backButton(View v) {
		if (set) {
			set=false;
			 LinearLayout test = (LinearLayout) findViewById(R.id.mybanner);
			test.setVisibility(1);
		} else {
			LinearLayout test = (LinearLayout) findViewById(R.id.mybanner);
			test.setVisibility(LinearLayout.GONE);
			set=true;
		}
	}

	public void search(View v) {
		loadnew();
	}


	/**
	 * Appends one row and refreshes the list; the adapter must already exist, which loadnew
	 * ensures through the finish flag.
	 */
	void addNewUser(Search m) {
		searches.add(m);
		adapter.notifyDataSetChanged();
	}


	@Override
	protected void onDestroy() {
		// Also unregisters here in case onPause did not run; the flag makes a second attempt a
		// no-op.
		super.onDestroy();
		// Unregister since the activity is about to be closed.
		if (isReceiverRegistered) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; it is ignored so teardown always completes.
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {

			}

			isReceiverRegistered = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering on pause pairs with registration in on2 from onResume, so profile
		// broadcasts only open dialogs while this screen is in front.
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
		super.onResume();
		on2();
	}


	/**
	 * Called on every resume: resets the banner, restores the last gender choice, reloads the
	 * first batch into a new list, checks the login, and registers the receiver.
	 */
	public void on2() {

		LinearLayout test = (LinearLayout) findViewById(R.id.mybanner);
		test.setVisibility(LinearLayout.GONE);
		set=true;

		// Gender starts from the intent extra and is replaced only when a saved radio choice
		// exists.
		geschlecht = getIntent().getStringExtra("geschlecht");
		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
		// Zero means no saved choice; otherwise the saved id is checked and gender comes from the
		// button's label, so a label other than these two keeps the intent value.
		if (Userdata.lastsearchRadio != 0) {
			rg.check(Userdata.lastsearchRadio);

			int selectedId = rg.getCheckedRadioButtonId();
			RadioButton rb = (RadioButton) findViewById(selectedId);
			String auswahl = "" + rb.getText();
			if (auswahl.equals("Männer")) {
				geschlecht = "m";
			} else if (auswahl.equals("Frauen")) {
				geschlecht = "w";
			}

		}



		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		client.addHeader("Accept", "application/json");
		client.addHeader("Content-type", "application/json");

		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie("http://" + Conf.servername);
		client.addHeader("Cookie", cookies);

		RequestParams params = new RequestParams();
// These locals shadow the fields, so this request uses the intent's bounds, not what the user
// typed; with no extras no age parameters are sent.
String altervon = getIntent().getStringExtra("altervon");
		String alterbis = getIntent().getStringExtra("alterbis");
		if (geschlecht != null) {
			params.put("geschlecht", geschlecht);
		}
		if (altervon != null) {
			params.put("altervon", altervon);
		}
		if (alterbis != null) {
			params.put("alterbis", alterbis);
		}
		client.post("https://" + Conf.servername + "/smartphone/pbildadmin2.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject myObject = new JSONObject(response);
					String success = myObject.getString("username");
					String success2 = myObject.getString("aus");
					String success3 = myObject.getString("alter");
					JSONObject username = new JSONObject(success);
					JSONObject aus = new JSONObject(success2);
					JSONObject alter = new JSONObject(success3);
					username0 = username.getString("U0");
					username1 = username.getString("U1");
					username2 = username.getString("U2");
					username3 = username.getString("U3");
					username4 = username.getString("U4");
					username5 = username.getString("U5");
					username6 = username.getString("U6");
					username7 = username.getString("U7");
					username8 = username.getString("U8");
					username9 = username.getString("U9");
					username10 = username.getString("U10");
					username11 = username.getString("U11");
					int aus0 = aus.getInt("P0");
					int aus1 = aus.getInt("P1");
					int aus2 = aus.getInt("P2");
					int aus3 = aus.getInt("P3");
					int aus4 = aus.getInt("P4");
					int aus5 = aus.getInt("P5");
					int aus6 = aus.getInt("P6");
					int aus7 = aus.getInt("P7");
					int aus8 = aus.getInt("P8");
					int aus9 = aus.getInt("P9");
					int aus10 = aus.getInt("P10");
					int aus11 = aus.getInt("P11");
					int alter0 = alter.getInt("A0");
					int alter1 = alter.getInt("A1");
					int alter2 = alter.getInt("A2");
					int alter3 = alter.getInt("A3");
					int alter4 = alter.getInt("A4");
					int alter5 = alter.getInt("A5");
					int alter6 = alter.getInt("A6");
					int alter7 = alter.getInt("A7");
					int alter8 = alter.getInt("A8");
					int alter9 = alter.getInt("A9");
					int alter10 = alter.getInt("A10");
					int alter11 = alter.getInt("A11");
					String help2 = "" + System.currentTimeMillis();
					// Clearing first means a resume replaces the list instead of adding to it,
					// unlike loadnew.
					searches.clear();
					searches.add(new Search(username0, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username0 + ".jpg?a=" + help2, alter0, aus0, false, null, username1, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username1 + ".jpg?a=" + help2, alter1, aus1, false, null));
					searches.add(new Search(username2, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username2 + ".jpg?a=" + help2, alter2, aus2, false, null, username3, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username3 + ".jpg?a=" + help2, alter3, aus3, false, null));
					searches.add(new Search(username4, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username4 + ".jpg?a=" + help2, alter4, aus4, false, null, username5, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username5 + ".jpg?a=" + help2, alter5, aus5, false, null));
					searches.add(new Search(username6, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username6 + ".jpg?a=" + help2, alter6, aus6, false, null, username7, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username7 + ".jpg?a=" + help2, alter7, aus7, false, null));
					searches.add(new Search(username8, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username8 + ".jpg?a=" + help2, alter8, aus8, false, null, username9, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username9 + ".jpg?a=" + help2, alter9, aus9, false, null));
					searches.add(new Search(username10, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username10 + ".jpg?a=" + help2, alter10, aus10, false, null, username11, "http://" + Conf.servername + "/smartphone/Profilbild/middle/" + username11 + ".jpg?a=" + help2, alter11, aus11, false, null));



					// A new adapter is built for each response; finish is set only once it is
					// installed, which unlocks loadnew.
					adapter = new AwesomeAdapterSearch(_activity, searches, _activity);
					setListAdapter(adapter);
					adapter.notifyDataSetChanged();
					finish = true;


				} catch (JSONException e) {
					e.printStackTrace();
					make("Verbindungsfehler");
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				make("Verbindungsfehler");
			}
		});

		username = prefs.getString("username", null);
		// Runs after the request above has been sent; without a stored username the user is sent
		// to MainActivityNew with activityfinish set, and this screen ends.
		if (prefs.getString("username", null) == null) {
			make("Error username=null");
			Intent myIntent = new Intent(getListView().getContext(), MainActivityNew.class);
			myIntent.putExtra("activityfinish", "true");
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();
		}
		// Registering here, not in onCreate, means each resume redoes what onPause undid.
		if (!isReceiverRegistered) {
			// Register receiver to receive messages.
			IntentFilter filter = new IntentFilter();
			// Only "NEW_GCM" broadcasts are received, and registerReceiver below accepts them only
			// from senders holding the C2D_MESSAGE permission.
			filter.addAction("NEW_GCM");
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					final String openProfil = intent.getStringExtra("openProfil");
					// Broadcasts without an openProfil extra are ignored.
					if (openProfil != null) {

						Dialog dialog = new Dialog(_activity) {

							ImageView imageOnline;
							LinearLayout layoutSet;
							LinearLayout layoutLaden;
							LinearLayout layoutButton1;
							LinearLayout layoutButton2;
							WebView webview;


							@Override
							protected void onCreate(Bundle savedInstanceState) {
								super.onCreate(savedInstanceState);
								this.setContentView(R.layout.pbildadminbutton);

								// Stored in the static field so the delete button below sends the
								// profile this dialog was opened for.
								chatpartner = openProfil;



								Button button = (Button) findViewById(R.id.Button01);
								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Both buttons do nothing without a stored username,
										// matching the login check in on2.
										if (username != null && !username.equals("null")) {
											AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
											client.addHeader("Accept", "application/json");
											client.addHeader("Content-type", "application/json");

											CookieManager cookieManager = CookieManager.getInstance();
											String cookies = cookieManager.getCookie("http://" + Conf.servername);
											client.addHeader("Cookie", cookies);


											RequestParams params = new RequestParams();
											params.put("chatpartner", chatpartner);


											AlertDialog.Builder alert = new AlertDialog.Builder(PBildAdmin2Activity.this);
											// ProgressDialog.show already displays the dialog; it
											// is cancelable so back can close it, and either
											// response path dismisses it.
											final ProgressDialog progressBarBan = ProgressDialog.show(PBildAdmin2Activity.this, "Please wait...", "Lade..");

											alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int id) {
													progressBarBan.hide();
												}
											});

											alert.setCancelable(true);
											progressBarBan.setCancelable(true);

											progressBarBan.show();


											// Only the one profile name is posted; success and
											// failure both just show a toast, and the list is not
											// reloaded.
											client.post("https://" + Conf.servername + "/smartphone/pbildloeschen.php", params, new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(String response) {
													make("erfolgreich");
													progressBarBan.dismiss();
												}

												@Override
												public void onFailure(Throwable e, String response) {
													progressBarBan.dismiss();
													make("Verbindungsfehler");
												}
											});

										}
									}
								});

								Button button2 = (Button) findViewById(R.id.Button02);
								button2.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (username != null && !username.equals("null")) {
											AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
											client.addHeader("Accept", "application/json");
											client.addHeader("Content-type", "application/json");

											CookieManager cookieManager = CookieManager.getInstance();
											String cookies = cookieManager.getCookie("http://" + Conf.servername);
											client.addHeader("Cookie", cookies);


											RequestParams params = new RequestParams();
											// The fields hold only the most recent batch, so rows
											// appended earlier by loadnew are not part of this
											// request.
											params.put("c1",username0);
											params.put("c2",username1);
											params.put("c3",username2);
											params.put("c4",username3);
											params.put("c5",username4);
											params.put("c6",username5);
											params.put("c7",username6);
											params.put("c8",username7);
											params.put("c9",username8);
											params.put("c10",username9);
											params.put("c11",username10);
											params.put("c12",username11);

											AlertDialog.Builder alert = new AlertDialog.Builder(PBildAdmin2Activity.this);
											final ProgressDialog progressBarBan = ProgressDialog.show(PBildAdmin2Activity.this, "Please wait...", "Lade..");

											alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int id) {
													progressBarBan.hide();
												}
											});

											alert.setCancelable(true);
											progressBarBan.setCancelable(true);

											progressBarBan.show();


											client.post("https://" + Conf.servername + "/smartphone/pbildadmin2ok.php", params, new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(String response) {
													make("erfolgreich");
													progressBarBan.dismiss();
												}

												@Override
												public void onFailure(Throwable e, String response) {
													progressBarBan.dismiss();
													make("Verbindungsfehler");
												}
											});

										}
									}
								});




							}



						};
						// The title shows the profile name; touching outside or pressing back
						// closes the dialog.
						dialog.setTitle(openProfil);
						dialog.setCanceledOnTouchOutside(true);
						dialog.setCancelable(true);
						dialog.show();
					}

				}
			};
			registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
			isReceiverRegistered = true;
		}
	}

	/**
	 * Shows a long toast; "" + e turns a null message into the text "null".
	 */
	public void make(String e) {
		Toast.makeText(PBildAdmin2Activity.this, "" + e, Toast.LENGTH_LONG).show();
	}



	private BroadcastReceiver receiver;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back always goes to ChatauswahlActivity and closes this screen, consuming the key; other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // back button
			Intent myIntent = new Intent(_activity.getBaseContext(), ChatauswahlActivity.class);
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();

			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}





}
