/*
 * Shows a paged list of user search results, two users per row, filtered by gender and an age
 * range. onCreate fills the age fields from the stored own age or from intent extras, and each
 * onResume (on2) posts the filters to search.php, rebuilds the list and enables paging. Touches
 * near the list end call loadnew, which appends six more rows, and the finish flag keeps only one
 * page request in flight at a time. A new search relaunches this activity with new extras. While
 * resumed, a broadcast receiver opens a profile dialog from which a chat request, and possibly a
 * paid request, can be posted.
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
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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

/**
 * Rows come from searches through the AwesomeAdapterSearch set in on2, and the list is rebuilt on
 * every resume, so scrolling position and loaded pages do not survive a pause.
 */
public class SearchActivity extends ListActivity {

	Activity _activity;
	LinearLayout layoutLaden;
	static String sender;
	public WebView webview;

	/**
	 * prefs holds the shared "Chatro" values read here: the own age under "alter" and the own name
	 * under "username".
	 */
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;

	/**
	 * Static, so the profile dialog's button and any other class see the name that on2 last read
	 * from prefs; chatpartner is written each time a profile dialog is created.
	 */
	public static String username = null;
	public static String chatpartner = null;

	private String fileName;
	private String filePath;
	private String filePathfolder;

	public Dialog dialog;

	// search filter
	String geschlecht;
	String altervon;
	String alterbis;
	EditText text;

	/**
	 * Stays null until the first search response is parsed in on2, so addNewUser must not run
	 * before that; loadnew relies on finish for this.
	 */
	AwesomeAdapterSearch adapter;

	static Random rand = new Random();

	Sqlite db = new Sqlite(this);

	/**
	 * receiver is created and registered in on2 and unregistered in onPause and onDestroy; the
	 * flag keeps those calls balanced across repeated resumes.
	 */
	private BroadcastReceiver receiver;
	private boolean isReceiverRegistered = false;

	/**
	 * Each element is one list row carrying two users, and every response adds six rows, which is
	 * twelve users.
	 */
	ArrayList<Search> searches = new ArrayList<Search>();

	public static String cpgeschlecht = null;
	public static String cpgeburtsdatum = null;

	/**
	 * true while the banner is hidden; backButton flips it and on2 and search reset it to true
	 * after hiding the banner.
	 */
	boolean set = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
		editor = prefs.edit();

		// Window features must be requested before setContentView, otherwise the framework throws,
		// so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.search_user_activity);
		getWindow().setBackgroundDrawableResource(R.drawable.test2);

		_activity = this;

		// SEARCH VIEW
		EditText alter1 = (EditText) findViewById(R.id.editText1);
		EditText alter2 = (EditText) findViewById(R.id.EditText01);

		// The stored age is a string and is parsed directly; a non-numeric stored value would
		// throw here and end onCreate. The default "20" is used when no age has been stored.
		int alter = Integer.parseInt(prefs.getString("alter", "20"));
		// The default range is the own age plus or minus ten, clamped below. For example age 25
		// gives 15 to 35, raised to 18 to 35 by the adult rule; age 17 gives 7 to 27, raised to 16
		// to 27 by the floor of 16.
		int altervon2 = alter - 10;
		int alterbis2 = alter + 10;
		// Adults never get a lower bound under 18, while minors keep the floor of 16 from the next
		// check.
		if (altervon2 < 18 && alter >= 18) {
			altervon2 = 18;
		}
		if (altervon2 < 16) {
			altervon2 = 16;
		}
		if (alterbis2 > 99) {
			alterbis2 = 99;
		}

		alter1.setText("" + altervon2);
		alter2.setText("" + alterbis2);

		// Extras are present only when search() relaunched this activity; they then replace the
		// computed defaults, and the fields keep them for loadnew's later requests.
		altervon = getIntent().getStringExtra("altervon");
		alterbis = getIntent().getStringExtra("alterbis");

		if (altervon != null) {
			alter1.setText(altervon);
		}
		if (alterbis != null) {
			alter2.setText(alterbis);
		}
	}

	/**
	 * Checks the paging condition on every touch down or up before normal dispatch, so scrolling
	 * by touch triggers loading without a scroll listener.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_DOWN) {
			// Fires when the last visible row is within the final three rows. With 6 rows,
			// getCount() - 4 is 2, so loading starts once row index 3 or later is on screen.
			if (getListView().getLastVisiblePosition() > getListView()
					.getCount() - 4) {
				loadnew();
			}
		}
		boolean ret = super.dispatchTouchEvent(event);
		return ret;
	}

	/**
	 * Fetches the next page with the same filters as the first request and appends its six rows
	 * through addNewUser. It returns at once unless finish is true, so it does nothing before the
	 * first page has built the adapter and while another page request is running.
	 */
	public void loadnew() {
		// LOAD MORE SEARCH RESULTS
		if (finish) {
			finish = false;
			AsyncHttpClient client2 = new AsyncHttpClient(false, 80, 443);
			client2.addHeader("Accept", "application/json");
			client2.addHeader("Content-type", "application/json");
			// The cookie header holds the server's cookies from the WebView cookie jar, so this
			// request carries the same cookies as web content from that host.
			String cookies = CookieManager.getInstance().getCookie(
					"http://" + Conf.servername);
			client2.addHeader("Cookie", cookies);
			RequestParams params = new RequestParams();

			if (geschlecht != null) {
				params.put("geschlecht", geschlecht);
			}
			if (altervon != null) {
				params.put("altervon", altervon);
			}
			if (alterbis != null) {
				params.put("alterbis", alterbis);
			}

			// The body holds only the filters that are non-null; for example a search with no
			// gender chosen sends just altervon and alterbis.
			client2.post("https://" + Conf.servername + "/smartphone/search.php", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							finish = true;
							// Once the list passes 40 rows, the bitmaps of six older rows are
							// recycled to bound memory. With 42 rows this touches indices 2 to 7,
							// a window that moves forward by six rows per page because each page
							// adds six rows.
							if (getListView().getCount() > 40) {

								searches.get(getListView().getCount() - 40).bitmaprecycle();
								searches.get(getListView().getCount() - 39).bitmaprecycle();
								searches.get(getListView().getCount() - 38).bitmaprecycle();
								searches.get(getListView().getCount() - 37).bitmaprecycle();
								searches.get(getListView().getCount() - 36).bitmaprecycle();
								searches.get(getListView().getCount() - 35).bitmaprecycle();
							}
							
							try {
								JSONObject myObject = new JSONObject(response);

								// Each of the three values is a string holding a nested JSON
								// object, so each one is read as a string and parsed a second time
								// below.
								String success = myObject.getString("username");
								String success2 = myObject.getString("aus");
								String success3 = myObject.getString("alter");

								// This local shadows the static username field inside the
								// callback, so the lookups below read the nested JSON object and
								// not the own name.
								JSONObject username = new JSONObject(success);
								JSONObject aus = new JSONObject(success2);
								JSONObject alter = new JSONObject(success3);

								// All twelve keys U0 to U11, P0 to P11 and A0 to A11 must be
								// present; any missing or non-numeric value throws JSONException,
								// and the catch then leaves the list unchanged.
								String username0 = username.getString("U0");
								String username1 = username.getString("U1");
								String username2 = username.getString("U2");
								String username3 = username.getString("U3");
								String username4 = username.getString("U4");
								String username5 = username.getString("U5");
								String username6 = username.getString("U6");
								String username7 = username.getString("U7");
								String username8 = username.getString("U8");
								String username9 = username.getString("U9");
								String username10 = username
										.getString("U10");
								String username11 = username
										.getString("U11");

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

								// TO AVOID IMAGECACHE
								String help2 = "" + System.currentTimeMillis();

								// Consecutive pairs fill one row each, (0,1) through (10,11);
								// every picture URL carries the same timestamp from help2 for this
								// batch.
								addNewUser(new Search(
										username0,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username0 + ".jpg?a=" + help2,
										alter0, aus0, false, null, username1,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username1 + ".jpg?a=" + help2,
										alter1, aus1, false, null));
								addNewUser(new Search(
										username2,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username2 + ".jpg?a=" + help2,
										alter2, aus2, false, null, username3,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username3 + ".jpg?a=" + help2,
										alter3, aus3, false, null));
								addNewUser(new Search(
										username4,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username4 + ".jpg?a=" + help2,
										alter4, aus4, false, null, username5,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username5 + ".jpg?a=" + help2,
										alter5, aus5, false, null));
								addNewUser(new Search(
										username6,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username6 + ".jpg?a=" + help2,
										alter6, aus6, false, null, username7,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username7 + ".jpg?a=" + help2,
										alter7, aus7, false, null));
								addNewUser(new Search(
										username8,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username8 + ".jpg?a=" + help2,
										alter8, aus8, false, null, username9,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username9 + ".jpg?a=" + help2,
										alter9, aus9, false, null));
								addNewUser(new Search(
										username10,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username10 + ".jpg?a="
												+ help2, alter10, aus10, false,
										null, username11,
										"http://" + Conf.servername + "/smartphone/Profilbild/middle/"
												+ username11 + ".jpg?a="
												+ help2, alter11, aus11, false,
										null));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// Resetting finish allows the next touch near the end to retry the same
						// page after a connection error.
						@Override
						public void onFailure(Throwable e, String response) {
							finish = true;
							make(getResources().getString(R.string.verbindungsfehler));
						}
					});
		}
	}

	/**
	 * Toggles the banner: while set is true the first call passes 1 to setVisibility and clears
	 * set, and the next call hides it with GONE and sets set back to true.
	 */
	public void backButton(View v) {
		if (set) {
			set = false;
			LinearLayout test = (LinearLayout) findViewById(R.id.mybanner);
			test.setVisibility(1);
		} else {
			LinearLayout test = (LinearLayout) findViewById(R.id.mybanner);
			test.setVisibility(View.GONE);
			set = true;
		}
	}

	/**
	 * Validates the chosen filters and, when they pass, starts a fresh SearchActivity with them as
	 * extras and finishes this one, so onCreate and on2 run again with the new values.
	 */
	public void search(View v) {
		// GET DATA

		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
		int selectedId = rg.getCheckedRadioButtonId();
		// The checked radio id is remembered in two static Userdata fields; on2 later re-checks
		// lastsearchRadio so the gender choice survives the relaunch.
		Userdata.lastNextGameRadio = selectedId;
		RadioButton rb = (RadioButton) findViewById(selectedId);
		String s = "" + rb.getText();

		Intent myIntent = new Intent(getListView().getContext(),
				SearchActivity.class);

		RadioGroup rg2 = (RadioGroup) findViewById(R.id.radioGroup1);
		int selectedId2 = rg2.getCheckedRadioButtonId();
		Userdata.lastsearchRadio = selectedId2;

		// radio0 maps to "m" and radio1 to "w"; any other checked button adds no gender extra, so
		// the search is not filtered by gender.
		if (selectedId == R.id.radio0) {
			myIntent.putExtra("geschlecht", "m");
		}

		else if (selectedId == R.id.radio1) {
			myIntent.putExtra("geschlecht", "w");
		}

		EditText alter1 = (EditText) findViewById(R.id.editText1);
		EditText alter2 = (EditText) findViewById(R.id.EditText01);
		int altervon;
		int alterbis;

		// Empty or non-numeric age text falls back to the full range 18 to 99 and shows a toast,
		// and validation then runs on those values.
		try {
			altervon = Integer.parseInt("" + alter1.getText());
			alterbis = Integer.parseInt("" + alter2.getText());
		} catch (Exception e) {
			altervon = 18;
			alterbis = 99;
			make("error reset alter");
		}

		// Only the first rule that fails shows its message, and nothing is launched. For example
		// an adult entering 17 gets search6, and 20 to 20 gets search9 because the lower bound
		// must be strictly below the upper one.
		int alter = Integer.parseInt(prefs.getString("alter", "20"));
		if (altervon < 18 && alter >= 18) {
			make(getResources().getString(R.string.search6));
		} else if (altervon < 16) {
			make(getResources().getString(R.string.search7));
		} else if (alterbis > 99) {
			make(getResources().getString(R.string.search8));
		} else if (altervon >= alterbis) {
			make(getResources().getString(R.string.search9));
		} else {
			// Ages travel as strings because onCreate and on2 read them back with getStringExtra.
			myIntent.putExtra("altervon", altervon + "");
			myIntent.putExtra("alterbis", alterbis + "");

			LinearLayout test = (LinearLayout) findViewById(R.id.mybanner);
			test.setVisibility(View.GONE);
			set = true;

			// This activity is finished right after starting its replacement, so only one search
			// screen stays on the back stack.
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();
		}
	}

	/**
	 * Appends one row and tells the adapter to refresh; it needs the adapter built in on2.
	 */
	void addNewUser(Search m) {
		searches.add(m);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The IllegalArgumentException that unregisterReceiver throws for a receiver that is not
	 * registered is swallowed, so this cleanup also runs after onPause has already unregistered
	 * it.
	 */
	@Override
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
	 * Unregistering on pause means profile broadcasts are handled only while this screen is in the
	 * foreground; onResume registers again through on2.
	 */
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

	/**
	 * on2 runs on every resume, so returning to this screen always reloads the first page and
	 * registers the receiver again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		on2();
	}

	private int i = 0;
	RequestParams params = new RequestParams();
	/**
	 * Starts false, which keeps loadnew inactive until on2's first response has built the adapter;
	 * if that first request fails it stays false and paging does not start.
	 */
	private boolean finish = false;

	/**
	 * Resets the screen, sends the first search request, checks for a stored own name and
	 * registers the profile broadcast receiver. The request is sent before the name check, so it
	 * is already posted even when the method then leaves for MainActivityNew.
	 */
	public void on2() {

		// INIT

		LinearLayout test = (LinearLayout) findViewById(R.id.mybanner);
		test.setVisibility(View.GONE);
		set = true;

		// The gender comes first from the intent extra and is then overridden by the remembered
		// radio choice when one exists. If the remembered id is neither radio0 nor radio1, the
		// extra value stays.
		geschlecht = getIntent().getStringExtra("geschlecht");

		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
		// Zero means no choice has been remembered yet, because resource ids are never zero.
		if (Userdata.lastsearchRadio != 0) {
			rg.check(Userdata.lastsearchRadio);

			int selectedId2 = rg.getCheckedRadioButtonId();
			RadioButton rb = (RadioButton) findViewById(selectedId2);
			String s = "" + rb.getText();

			if (selectedId2 == R.id.radio0) {
				geschlecht = "m";
			}

			else if (selectedId2 == R.id.radio1) {
				geschlecht = "w";
			}
		}

		AsyncHttpClient client2 = new AsyncHttpClient(false, 80, 443);
		client2.addHeader("Accept", "application/json");
		client2.addHeader("Content-type", "application/json");
		// Creates the cookie sync singleton for this context before the cookie jar is read below.
		CookieSyncManager.createInstance(getBaseContext());
		String cookies = CookieManager.getInstance().getCookie(
				"http://" + Conf.servername);
		client2.addHeader("Cookie", cookies);
		// This local shadows the params field, so each call sends a fresh set of filters.
		RequestParams params = new RequestParams();

		// Read again from the intent; these match the fields set in onCreate because both come
		// from the same extras, and loadnew uses the field copies.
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

		// The response format is the same as loadnew's; here the result replaces the list instead
		// of extending it.
		client2.post("https://" + Conf.servername + "/smartphone/search.php", params,
				new AsyncHttpResponseHandler() {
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

							String username0 = username.getString("U0");
							String username1 = username.getString("U1");
							String username2 = username.getString("U2");
							String username3 = username.getString("U3");
							String username4 = username.getString("U4");
							String username5 = username.getString("U5");
							String username6 = username.getString("U6");
							String username7 = username.getString("U7");
							String username8 = username.getString("U8");
							String username9 = username.getString("U9");
							String username10 = username.getString("U10");
							String username11 = username.getString("U11");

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

							// TO AVOID IMAGECACHE
							String help2 = "" + System.currentTimeMillis();

							// Clearing before the six rows are added makes this the first page
							// again, even when the activity is resumed with old rows still in the
							// list.
							searches.clear();
							searches.add(new Search(username0, "http://"
									+ Conf.servername
									+ "/smartphone/Profilbild/middle/"
									+ username0 + ".jpg?a=" + help2, alter0,
									aus0, false, null, username1, "http://"
											+ Conf.servername
											+ "/smartphone/Profilbild/middle/"
											+ username1 + ".jpg?a=" + help2,
									alter1, aus1, false, null));
							searches.add(new Search(username2, "http://"
									+ Conf.servername
									+ "/smartphone/Profilbild/middle/"
									+ username2 + ".jpg?a=" + help2, alter2,
									aus2, false, null, username3, "http://"
											+ Conf.servername
											+ "/smartphone/Profilbild/middle/"
											+ username3 + ".jpg?a=" + help2,
									alter3, aus3, false, null));
							searches.add(new Search(username4, "http://"
									+ Conf.servername
									+ "/smartphone/Profilbild/middle/"
									+ username4 + ".jpg?a=" + help2, alter4,
									aus4, false, null, username5, "http://"
											+ Conf.servername
											+ "/smartphone/Profilbild/middle/"
											+ username5 + ".jpg?a=" + help2,
									alter5, aus5, false, null));
							searches.add(new Search(username6, "http://"
									+ Conf.servername
									+ "/smartphone/Profilbild/middle/"
									+ username6 + ".jpg?a=" + help2, alter6,
									aus6, false, null, username7, "http://"
											+ Conf.servername
											+ "/smartphone/Profilbild/middle/"
											+ username7 + ".jpg?a=" + help2,
									alter7, aus7, false, null));
							searches.add(new Search(username8, "http://"
									+ Conf.servername
									+ "/smartphone/Profilbild/middle/"
									+ username8 + ".jpg?a=" + help2, alter8,
									aus8, false, null, username9, "http://"
											+ Conf.servername
											+ "/smartphone/Profilbild/middle/"
											+ username9 + ".jpg?a=" + help2,
									alter9, aus9, false, null));
							searches.add(new Search(username10, "http://"
									+ Conf.servername
									+ "/smartphone/Profilbild/middle/"
									+ username10 + ".jpg?a=" + help2, alter10,
									aus10, false, null, username11, "http://"
											+ Conf.servername
											+ "/smartphone/Profilbild/middle/"
											+ username11 + ".jpg?a=" + help2,
									alter11, aus11, false, null));

							// A new adapter is created and set on every successful first load,
							// which also resets the list view to this fresh data.
							adapter = new AwesomeAdapterSearch(_activity,
									searches, _activity);
							setListAdapter(adapter);
							adapter.notifyDataSetChanged();
							// Set only after the adapter exists, which is what makes loadnew and
							// addNewUser usable from then on.
							finish = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// finish is not changed here, so after a failed first load touches never
					// trigger loadnew.
					@Override
					public void onFailure(Throwable e, String response) {
						make(getResources().getString(R.string.verbindungsfehler));
					}
				});

		// The static username is refreshed from prefs on every resume; the profile dialog checks
		// it before posting a chat request.
		username = prefs.getString("username", null);
		if (prefs.getString("username", null) == null) {
			make("Error username=null");

			// Without a stored name, control moves to MainActivityNew with the "activityfinish"
			// extra and this screen finishes.
			Intent myIntent = new Intent(getListView().getContext(),
					MainActivityNew.class);
			myIntent.putExtra("activityfinish", "true");

			startActivityForResult(myIntent, 0);

			System.gc();
			finish();
		}

		// The guard stops a second registration when on2 runs again before onPause has
		// unregistered.
		if (!isReceiverRegistered) {

			IntentFilter filter = new IntentFilter();
			filter.addAction("NEW_GCM");

			// Reacts to "NEW_GCM" broadcasts; only those with an "openProfil" extra open a profile
			// dialog, and every other such broadcast is ignored.
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					final String openProfil = intent
							.getStringExtra("openProfil");

					if (openProfil != null) {
						// PROFILE DIALOG
						Dialog dialog = new Dialog(_activity) {

							WebView webview;
							LinearLayout layoutButton1;
							LinearLayout layoutButton2;
							LinearLayout layoutSet;
							ImageView imageOnline;
							LinearLayout layoutLaden;

							@Override
							protected void onCreate(Bundle savedInstanceState) {
								super.onCreate(savedInstanceState);
								setContentView(R.layout.searchuserdata);

								// Writing the static chatpartner here means the newest profile
								// dialog decides whom the next request is posted for.
								chatpartner = openProfil;

								final Button button = (Button) findViewById(R.id.Button01);
								button.setOnClickListener(new View.OnClickListener() {

									public void onClick(View v) {
										// The literal string "null" is rejected too, as well as a
										// real null, before any request is made.
										if (username != null
												&& !username.equals("null")) {
											AsyncHttpClient client2 = new AsyncHttpClient(
													false, 80, 443);
											client2.addHeader("Accept",
													"application/json");
											client2.addHeader("Content-type",
													"application/json");
											String cookies = CookieManager
													.getInstance().getCookie(
															"http://" + Conf.servername);
											client2.addHeader("Cookie", cookies);
											RequestParams params = new RequestParams();

											params.put("chatpartner",
													chatpartner);

											AlertDialog.Builder alert = new AlertDialog.Builder(
													SearchActivity.this);
											// The progress dialog is dismissed in both callbacks
											// of the request below, so it closes whether the post
											// succeeds or fails.
											final ProgressDialog progressBarBan = ProgressDialog
													.show(SearchActivity.this,
															getResources().getString(R.string.bitteWarten),
															getResources().getString(R.string.laden));

											alert.setNegativeButton(
													getResources().getString(
															R.string.cancel),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															progressBarBan
																	.hide();
														}
													});

											alert.setCancelable(true);
											progressBarBan.setCancelable(true);
											progressBarBan.show();

											// The server answers with a "fail" code: "1", "2" and
											// "0" each show a plain message, "3" offers purchase
											// options, and any other value shows nothing.
											client2.post(
													"https://" + Conf.servername + "/smartphone/addChatanfrage.php",
													params,
													new AsyncHttpResponseHandler() {
														@Override
														public void onSuccess(
																String response) {
															try {
																JSONObject myObject = new JSONObject(
																		response);

																String fail = myObject
																		.getString("fail");

																if (fail.equals("1")) {
																	AlertDialog.Builder builder = new AlertDialog.Builder(
																			_activity);
																	builder.setMessage(
																			getResources().getString(R.string.profil8))
																			.setCancelable(
																					false)
																			.setPositiveButton(
																					"OK",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int id) {
																						}
																					});
																	AlertDialog alert = builder
																			.create();
																	alert.show();
																}

																if (fail.equals("2")) {
																	AlertDialog.Builder builder = new AlertDialog.Builder(
																			_activity);
																	builder.setMessage(
																			getResources().getString(R.string.profil9))
																			.setCancelable(
																					false)
																			.setPositiveButton(
																					"OK",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int id) {
																						}
																					});
																	AlertDialog alert = builder
																			.create();
																	alert.show();
																}

																// This is the only code with choices: paying through
																// buy_anfrage.php, or opening a store page.
																if (fail.equals("3")) {

																	AlertDialog.Builder builder = new AlertDialog.Builder(
																			_activity);
																	builder.setMessage(
																			getResources().getString(R.string.profil10))
																			.setCancelable(
																					true)
																			.setPositiveButton(
																					"5 CP",
																					new DialogInterface.OnClickListener() {
																						// The purchase request sends no parameters of its
																						// own, so the server can tell the buyer only from
																						// the cookies.
																						public void onClick(
																								DialogInterface dialog,
																								int id) {
																							// KAUFEN

																							AsyncHttpClient client2 = new AsyncHttpClient(
																									false,
																									80,
																									443);
																							client2.addHeader(
																									"Accept",
																									"application/json");
																							client2.addHeader(
																									"Content-type",
																									"application/json");
																							String cookies = CookieManager
																									.getInstance()
																									.getCookie(
																											"http://"
																													+ Conf.servername);
																							client2.addHeader(
																									"Cookie",
																									cookies);
																							RequestParams params = new RequestParams();

																							AlertDialog.Builder alert = new AlertDialog.Builder(
																									SearchActivity.this);
																							final ProgressDialog progressBarBan = ProgressDialog
																									.show(SearchActivity.this,
																											getResources().getString(R.string.bitteWarten),
																											getResources().getString(R.string.laden));

																							alert.setNegativeButton(
																									getResources()
																											.getString(
																													R.string.cancel),
																									new DialogInterface.OnClickListener() {
																										public void onClick(
																												DialogInterface dialog,
																												int id) {
																											progressBarBan
																													.hide();
																										}
																									});

																							alert.setCancelable(true);
																							progressBarBan
																									.setCancelable(true);
																							progressBarBan
																									.show();

																							// The "success" code picks the reaction: "1" and "3"
																							// show toasts, "2" offers SponsorPayActivity, and
																							// any other value shows "error".
																							client2.post(
																									"https://"
																											+ Conf.servername
																											+ "/smartphone/buy_anfrage.php",
																									params,
																									new AsyncHttpResponseHandler() {
																										@Override
																										public void onSuccess(
																												String response) {
																											try {
																												JSONObject myObject = new JSONObject(
																														response);

																												String success = myObject
																														.getString("success");

																												if (success
																														.equals("1")) {
																													make(getResources()
																															.getString(R.string.profil11));
																												} else if (success
																														.equals("2")) {
																													// This dialog's positive button opens
																													// SponsorPayActivity; the negative button only
																													// closes it.
																													AlertDialog.Builder builder = new AlertDialog.Builder(
																															_activity);
																													builder.setMessage(
																															getResources()
																																	.getString(R.string.profil12))
																															.setCancelable(
																																	false)
																															.setPositiveButton(
																																	getResources()
																																			.getString(R.string.profil13),
																																	new DialogInterface.OnClickListener() {
																																		public void onClick(
																																				DialogInterface dialog,
																																				int id) {
																																			Intent myIntent = new Intent(
																																					_activity.getBaseContext(),
																																					SponsorPayActivity.class);
																																			startActivityForResult(
																																					myIntent,
																																					0);
																																		}
																																	})
																															.setNegativeButton(
																																	getResources()
																																			.getString(R.string.cancel),
																																	new DialogInterface.OnClickListener() {
																																		public void onClick(
																																				DialogInterface dialog,
																																				int id) {
																																		}
																																	});
																													AlertDialog alert = builder
																															.create();
																													alert.show();
																												} else if (success
																														.equals("3")) {
																													make(getResources()
																															.getString(R.string.profil14));
																												} else {
																													make("error");
																												}
																											} catch (JSONException e) {
																												e.printStackTrace();
																											}
																											progressBarBan
																													.dismiss();
																										}

																										@Override
																										public void onFailure(
																												Throwable e,
																												String response) {
																											progressBarBan
																													.dismiss();
																											make(getResources()
																													.getString(R.string.verbindungsfehler));
																										}
																									});
																						}
																					})
																			.setNeutralButton(
																					getResources().getString(R.string.gp6),
																					new DialogInterface.OnClickListener() {
																						// The neutral button opens a store details page
																						// through an ACTION_VIEW intent, then calls
																						// System.exit(0), which ends the whole app process
																						// right after the intent is sent.
																						public void onClick(
																								DialogInterface dialog,
																								int id) {
																							Intent intent = new Intent(
																									Intent.ACTION_VIEW);
																							intent.setData(Uri
																									.parse("market://details?id=example.chat.pro"));
																							startActivity(intent);
																							System.exit(0);
																						}
																					});
																	AlertDialog alert = builder
																			.create();
																	alert.show();
																}

																// Code "0" shows profil15 with a single OK button
																// that only closes the dialog.
																if (fail.equals("0")) {
																	AlertDialog.Builder builder = new AlertDialog.Builder(
																			_activity);
																	builder.setMessage(
																			getResources().getString(R.string.profil15))
																			.setCancelable(
																					false)
																			.setPositiveButton(
																					"OK",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int id) {
																						}
																					});
																	AlertDialog alert = builder
																			.create();
																	alert.show();
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
															// Reached after any parsed code and after a JSON
															// error, so the progress dialog never stays open
															// once a response arrives.
															progressBarBan
																	.dismiss();
														}

														@Override
														public void onFailure(
																Throwable e,
																String response) {
															progressBarBan
																	.dismiss();
															make(getResources().getString(R.string.verbindungsfehler));
														}
													});

										}

									}
								});

							}

						};

						dialog.setTitle(openProfil);
						dialog.setCanceledOnTouchOutside(true);
						dialog.setCancelable(true);
						dialog.show();
					}
				}
			};

			// With this permission argument, the receiver takes broadcasts only from senders that
			// hold the package's C2D_MESSAGE permission.
			registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
			isReceiverRegistered = true;
		}
	}

	/**
	 * The "" + e concatenation turns a null message into the text "null" instead of throwing.
	 */
	public void make(String e) {
		Toast.makeText(this, "" + e, Toast.LENGTH_LONG).show();
	}

	/**
	 * Back is consumed here and never reaches the default handling; all other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always leads to ChatauswahlActivity and finishes this screen, whatever the stack
		// holds beneath it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent myIntent = new Intent(_activity.getBaseContext(),
					ChatauswahlActivity.class);
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
