/*
 * Shows one candidate user at a time as a profile picture page in a WebView and lets the user
 * accept or skip them by buttons or by a horizontal swipe. The current candidate lives in
 * chatpartner: it is stored in the "Chatro" preferences as "lastNextGame" and restored in
 * onCreate. A skip posts to nextgame.php, and an accept posts to addnext.php and then runs the
 * same skip path to fetch the next candidate. dispatchTouchEvent slides the WebView and both
 * button layouts with the finger. The other handlers open a profile, a purchase dialog or another
 * screen.
 */
package zenrero.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class NextGameActivity extends Activity {
	/**
	 * Set to this in onCreate so the anonymous listeners and handlers can reach the activity as a
	 * Context.
	 */
	Activity _activity;
	/**
	 * Current candidate's user name; null until it is restored from preferences or returned by
	 * nextgame.php, and jabutton and profilbutton do nothing while it is null.
	 */
	public String chatpartner = null;
	public String lastchatpartner = null;
	/**
	 * Loading overlay, shown while an accept or skip request runs and hidden again in both
	 * response handlers.
	 */
	LinearLayout layoutLaden;
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	/**
	 * X position of the last ACTION_DOWN; each drag offset and the swipe threshold are measured
	 * from it.
	 */
	float lasttouch;
	float touch;

	/**
	 * The three margin params are cached once and then changed in place on every touch event, so
	 * each change only shows after setLayoutParams is called again.
	 */
	private LinearLayout dislikeButton;
	private ViewGroup.MarginLayoutParams dislikeButtonParams;
	private LinearLayout likeButton;
	private ViewGroup.MarginLayoutParams likeButtonParams;
	private ViewGroup.MarginLayoutParams webviewParams;
	
	WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set before super.onCreate, and requestWindowFeature must come
		// before setContentView, or Android throws an AndroidRuntimeException.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Hole Speicher
		prefs= getSharedPreferences("Chatro", Context.MODE_PRIVATE);
		editor = prefs.edit();

		// set view
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.test2);
		setContentView(R.layout.nextgame3);		
		_activity = this;		
		webview = (WebView)findViewById(R.id.webView1);
		// Transparent, so the window background drawable shows behind the page.
		webview.setBackgroundColor(0x00000000);
		// Local placeholder page; the next block replaces it when a candidate was saved.
		webview.loadUrl("file:///android_asset/www/smartphone/nextgame.html");		
		webviewParams = (ViewGroup.MarginLayoutParams)webview.getLayoutParams();     

		dislikeButton = (LinearLayout)findViewById(R.id.linearLayout1);
		dislikeButtonParams = (ViewGroup.MarginLayoutParams)dislikeButton.getLayoutParams();
		likeButton = (LinearLayout)findViewById(R.id.LinearLayout);
		likeButtonParams = (ViewGroup.MarginLayoutParams)likeButton.getLayoutParams();
		layoutLaden = (LinearLayout)findViewById(R.id.laden);
		layoutLaden.setVisibility(View.GONE);
		
		// A missing value or one of three characters or fewer leaves chatpartner null, so no
		// candidate is restored.
		if(prefs.getString("lastNextGame", null) != null) {
			if( prefs.getString("lastNextGame", null).length() > 3) {
				chatpartner = prefs.getString("lastNextGame", null);
				webview.loadUrl("https://" + Conf.servername + "/smartphone/getProfilbild.php?user="+chatpartner);
			}
		}
		
		// The two port arguments are the HTTP and HTTPS ports of the loopj client.
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		client.addHeader("Accept", "application/json");
		client.addHeader("Content-type", "application/json");
		// Copies the cookies that the WebView's CookieManager holds for the server host into the
		// request, so these calls carry the same cookies as the pages.
		String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
		client.addHeader("Cookie", cookies);
		RequestParams params = new RequestParams();
		client.post("https://" + Conf.servername + "/smartphone/getMatchCount.php", params, new AsyncHttpResponseHandler() {
			@Override public void onSuccess(String response) {
				try {
					JSONObject myObject = new JSONObject(response);

					// org.json getString turns a JSON null into the text "null", which the check
					// below shows as "0".
					String points = myObject.getString("points");
					Button buttonanfrage = (Button)findViewById(R.id.buttonChatanfrage);
					if(points.equals("null")) {
						points = "0";
					}
					buttonanfrage.setText(points);

				} catch (JSONException e) {
					// A parse failure is only logged, and the button keeps the text from its
					// layout.
					e.printStackTrace();
				}	
			}
			@Override public void onFailure(Throwable e, String response) {
				make(getResources().getString(R.string.verbindungsfehler));
			}
		});
	}



	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The offset below is rawX minus this value. For example, a down at 100 and a move to raw
		// x 250 give 150: the WebView's left margin becomes 150 and its right margin -150, so its
		// width stays the same.
		if(ev.getAction()  == MotionEvent.ACTION_DOWN) {
			lasttouch = ev.getX();
		}

		webviewParams.leftMargin = (int)ev.getRawX()-(int)lasttouch;
		webviewParams.rightMargin = -((int)ev.getRawX()-(int)lasttouch);

		// Same offset of 150: dislike top 50, bottom -50, left -75, right 75. Java integer
		// division truncates toward zero, so an offset of -7 gives 2 and -2.
		dislikeButtonParams.topMargin = ((int)ev.getRawX()-(int)lasttouch)/3;
		dislikeButtonParams.bottomMargin = -((int)ev.getRawX()-(int)lasttouch)/3;
		dislikeButtonParams.leftMargin = -((int)ev.getRawX()-(int)lasttouch)/2;
		dislikeButtonParams.rightMargin = ((int)ev.getRawX()-(int)lasttouch)/2;
		dislikeButton.setLayoutParams(dislikeButtonParams);

		// The like layout gets the opposite vertical shift, top -50 and bottom 50, with the same
		// horizontal shift.
		likeButtonParams.topMargin = -((int)ev.getRawX()-(int)lasttouch)/3;
		likeButtonParams.bottomMargin = ((int)ev.getRawX()-(int)lasttouch)/3;
		likeButtonParams.leftMargin = -((int)ev.getRawX()-(int)lasttouch)/2;
		likeButtonParams.rightMargin = ((int)ev.getRawX()-(int)lasttouch)/2;
		likeButton.setLayoutParams(likeButtonParams);

		webview.setLayoutParams(webviewParams);

		// The swipe needs more than 200 pixels. A down at 100 and an up at 320 call jabutton. A
		// down at 500 and an up at 250 call nextbutton. Anything shorter snaps all margins back to
		// zero.
		if(ev.getAction()  == MotionEvent.ACTION_UP) {
			// Wenn Nutzer nach rechts swipt Nutzer liken
			if( lasttouch+200 < ev.getX() ) {
				// After a swipe the views stay where they were released; the margins only go back
				// to zero in nextbutton's success handler.
				jabutton(getWindow().getDecorView().findViewById(android.R.id.content));
			} 
			// Wenn Nutzer nach links swipt Nutzer ablehnen
			else if( lasttouch-200 > ev.getX() ) {
				nextbutton(getWindow().getDecorView().findViewById(android.R.id.content));
			}	else {
				webviewParams.leftMargin = 0;
				webviewParams.rightMargin = 0;
				dislikeButtonParams.topMargin = 0;
				dislikeButtonParams.bottomMargin = 0;
				dislikeButtonParams.leftMargin = 0;
				dislikeButtonParams.rightMargin = 0;
				dislikeButton.setLayoutParams(dislikeButtonParams);

				likeButtonParams.topMargin = 0;
				likeButtonParams.bottomMargin = 0;
				likeButtonParams.leftMargin = 0;
				likeButtonParams.rightMargin = 0;
				likeButton.setLayoutParams(likeButtonParams);

				webview.setLayoutParams(webviewParams);
			}
		}

		// The event is still passed on, so the buttons and the WebView get taps even though the
		// layout moved.
		boolean ret =super.dispatchTouchEvent(ev);
		return ret;
	}





	public void jabutton(View v) {		
		if(chatpartner != null) {		
			AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
			client.addHeader("Accept", "application/json");
			client.addHeader("Content-type", "application/json");
			// Creates the CookieSyncManager singleton before CookieManager is used, as older
			// WebView APIs expect.
			CookieSyncManager.createInstance(this);
			String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
			client.addHeader("Cookie", cookies);
			RequestParams params = new RequestParams();
			params.add("chatpartner",chatpartner);

			layoutLaden.setVisibility(View.VISIBLE);

			// The response body is ignored: any success counts as accepted.
			client.post("https://" + Conf.servername + "/smartphone/addnext.php", params, new AsyncHttpResponseHandler() {
				@Override public void onSuccess(String response) {
					layoutLaden.setVisibility(View.GONE);
					webview.loadUrl("about:blank");
					make(getResources().getString(R.string.nextgame1));
					// Chains into the skip path so the next candidate loads straight away.
					nextbutton(getWindow().getDecorView().findViewById(android.R.id.content));
				}
				@Override public void onFailure(Throwable e, String response) {
					layoutLaden.setVisibility(View.GONE);
					make(getResources().getString(R.string.verbindungsfehler));
				}
			});
		}
	}



	public void nextbutton(View v) {
		// Clears the current picture at once, so the old candidate is not shown while the request
		// runs.
		webview.loadUrl("about:blank");

		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		client.addHeader("Accept", "application/json");
		client.addHeader("Content-type", "application/json");
		CookieSyncManager.createInstance(this);
		String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
		client.addHeader("Cookie", cookies);
		RequestParams params = new RequestParams();
		params.add("geschlecht", "none");

		layoutLaden.setVisibility(View.VISIBLE);
		client.post("https://" + Conf.servername + "/smartphone/nextgame.php", params, new AsyncHttpResponseHandler() {
			@Override public void onSuccess(String response) {
				layoutLaden.setVisibility(View.GONE);

				// Margins are reset before the parse, so the views are centred again even when the
				// JSON turns out to be bad.
				webviewParams.leftMargin = 0;
				webviewParams.rightMargin = 0;
				dislikeButtonParams.topMargin = 0;
				dislikeButtonParams.bottomMargin = 0;
				dislikeButtonParams.leftMargin = 0;
				dislikeButtonParams.rightMargin = 0;
				dislikeButton.setLayoutParams(dislikeButtonParams);

				likeButtonParams.topMargin = 0;
				likeButtonParams.bottomMargin = 0;
				likeButtonParams.leftMargin = 0;
				likeButtonParams.rightMargin = 0;
				likeButton.setLayoutParams(likeButtonParams);

				webview.setLayoutParams(webviewParams);


				try {			


					JSONObject myObject = new JSONObject(response);
					lastchatpartner = chatpartner;
					// If "chatpartner" is missing, getString throws before this assignment, so the
					// old candidate stays and the picture stays blank.
					chatpartner = myObject.getString("chatpartner");
					// commit writes the value synchronously, so the next onCreate restores this
					// candidate.
					editor.putString("lastNextGame", chatpartner);
					editor.commit(); 	
					webview.loadUrl("https://" + Conf.servername + "/smartphone/getProfilbild.php?user="+chatpartner);

				} catch (JSONException e) {
					e.printStackTrace();
					make(getResources().getString(R.string.verbindungsfehler));
				}	
			}
			@Override public void onFailure(Throwable e, String response) {
				layoutLaden.setVisibility(View.GONE);
				make(getResources().getString(R.string.verbindungsfehler));
			}
		});
	}


	



	public void profilbutton(final View v)  {
		// Opens the profile directly when the "ispro" preference is "true" or the candidate name
		// is shorter than four characters. Otherwise, if a candidate is set, it shows a dialog
		// with three buttons.
		if(chatpartner != null && (prefs.getString("ispro", "false").equals("true") || chatpartner.length() < 4)) {
			Intent myIntent =   new Intent(_activity.getBaseContext(),UserdataActivity.class);
			myIntent.putExtra("chatpartner", chatpartner);
			myIntent.putExtra("kommeVon","2");
			// The new activity is started and this one finished, so this activity receives no
			// result.
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();
		} else if(chatpartner != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			builder.setMessage(getResources().getString(R.string.nextgame2))
			.setCancelable(false)
			// was machen wenn ja geklickt wird
			.setPositiveButton(getResources().getString(R.string.shop14), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
					client.addHeader("Accept", "application/json");
					client.addHeader("Content-type", "application/json");
					String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
					client.addHeader("Cookie", cookies);
					// The purchase request sends no form fields, only the cookie header.
					RequestParams params = new RequestParams();

					// Posten an Server
					AlertDialog.Builder alert = new AlertDialog.Builder(NextGameActivity.this);
					// Shown while buy_write.php runs, and cancelable by the user.
					final ProgressDialog progressBarBan = ProgressDialog.show(NextGameActivity.this,getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
					alert.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							progressBarBan.hide();
						}
					});
					alert.setCancelable(true);
					progressBarBan.setCancelable(true);
					progressBarBan.show();

					client.post("https://" + Conf.servername + "/smartphone/buy_write.php", params, new AsyncHttpResponseHandler() {
						@Override public void onSuccess(String response) {
							try {			

								JSONObject myObject = new JSONObject(response);
								String status = myObject.getString("success");

								// "1" shows a toast, stores a local Sqlite entry and opens
								// MessageActivity. "2" offers SponsorPayActivity in a dialog. "3"
								// only shows a toast. Any other value shows "error".
								if (status.equals("1")) {
									make(getResources().getString(R.string.profil11));
									// Wenn erfolgreich dann an msg activity weiterleiten
									Sqlite db = new Sqlite(_activity);
									String username = prefs.getString("username", null);
									// Passes the logged-in username from preferences, the
									// candidate and the profil17 text to Sqlite.add.
									db.add(username,chatpartner , getResources().getString(R.string.profil17),1,null);
									Intent myIntent =   new Intent(_activity.getBaseContext(),MessageActivity.class);
									myIntent.putExtra("chatpartner", chatpartner);
									myIntent.putExtra("kommeVon","2");
									startActivityForResult(myIntent, 0);
									System.gc();
									finish();
								} else if (status.equals("2")) {
									AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
									builder.setMessage(getResources().getString(R.string.profil12))
									.setCancelable(false)
									// was machen wenn ja geklickt wird
									.setPositiveButton(getResources().getString(R.string.profil13), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent myIntent =   new Intent(_activity.getBaseContext(),SponsorPayActivity.class);
											startActivityForResult(myIntent, 0);
										}
									})
									.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

										}
									});
									AlertDialog alert = builder.create();
									alert.show();

								} else if (status.equals("3")) {
									make(getResources().getString(R.string.profil14));
								} else {
									make("error");
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}	
							// Runs after the catch too, so the progress dialog is closed even when
							// the response could not be parsed.
							progressBarBan.dismiss();
						}
						@Override public void onFailure(Throwable e, String response) {
							// On a network failure the progress dialog is hidden and a toast is
							// shown.
							progressBarBan.hide();
							make(getResources().getString(R.string.verbindungsfehler));
						}
					});	
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				// The cancel button only closes the dialog.
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.setNeutralButton(getResources().getString(R.string.profil13), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The neutral button opens SponsorPayActivity without any request.
					Intent myIntent =   new Intent(_activity.getBaseContext(),SponsorPayActivity.class);
					startActivityForResult(myIntent, 0);	
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}





	public void nextgameanfrage(View v) {
		// Like the back paths below, it starts the target activity and finishes this one, so this
		// screen is not left on the back stack.
		Intent myIntent =   new Intent(_activity.getBaseContext(),NextGameAnfrageActivity.class);
		startActivityForResult(myIntent, 0);	
		System.gc();
		finish();		
	}


	// Back Button Funktion
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to ChatauswahlActivity instead of the default back behaviour, and returning
		// true consumes the key. Other keys keep their default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent myIntent =   new Intent(_activity.getBaseContext(),ChatauswahlActivity.class);
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event); 
		}
	}

	// Back Button von Layout
	public void backButton(View v) {
		Intent myIntent =   new Intent(_activity.getBaseContext(),ChatauswahlActivity.class);
		startActivityForResult(myIntent, 0);
		System.gc();
		finish();
	}

	// Feste Toast Funktion
	public void make(String text) {
		// Concatenating with "" turns a null text into "null" before it reaches Toast.
		Toast.makeText(this, ""+text, Toast.LENGTH_LONG).show();
	}


}
