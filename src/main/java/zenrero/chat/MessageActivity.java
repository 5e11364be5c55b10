/*
 * Runs one chat screen. onCreate reads the partner and origin from the intent and wires the header
 * and send buttons; each resume runs on2, which requires a stored username, loads and marks read
 * the kept lines of users and own groups, rebuilds the adapter and registers a NEW_GCM receiver
 * that onPause removes. Sent and incoming lines both reach the list only through addNewMessage.
 * Leaving by the header or Back starts another activity and finishes this one, so each return
 * builds the screen anew.
 */
package zenrero.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat with one partner: a user, a public room ("Gruppenchat…", whose lines are not kept) or
 * an own group ("#name").
 */
public class MessageActivity extends ListActivity {

	/** The pictures of the smileys #smi?1 to #smi?20, as AwesomeAdapter shows them. */
	static final int[] SMILEYS = { R.drawable.lachen, R.drawable.love, R.drawable.freuen, R.drawable.hand,
			R.drawable.traurig, R.drawable.kiss, R.drawable.sleep, R.drawable.mh, R.drawable.schrei, R.drawable.rh,
			R.drawable.wat, R.drawable.ahh, R.drawable.ahh2, R.drawable.heulen, R.drawable.zwinker, R.drawable.ruhe,
			R.drawable.heulen2, R.drawable.bitte, R.drawable.cool, R.drawable.sleep2 };

	/**
	 * Built before onCreate; the database is opened only when a query asks for it.
	 */
	Sqlite db = new Sqlite(this);
	Activity _activity;
	SharedPreferences prefs;
	String username;
	String chatpartner;
	/**
	 * "2" sends Back to NextGameActivity instead of ChatauswahlActivity.
	 */
	String kommeVon;
	/**
	 * True only for public rooms; their lines live only in messages for the life of this activity
	 * and never touch Sqlite.
	 */
	boolean gruppenchat;
	EditText text;
	AwesomeAdapter adapter;
	/**
	 * Shared by the adapter and addNewMessage; on2 replaces it with the kept lines of non-room
	 * chats, which is why the adapter is rebuilt right after.
	 */
	ArrayList<Message> messages = new ArrayList<Message>();
	private BroadcastReceiver receiver;
	/**
	 * Guards against registering twice across resumes and against unregistering a receiver that is
	 * not registered.
	 */
	private boolean isReceiverRegistered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.chat);
		getWindow().setBackgroundDrawableResource(R.drawable.test);
		_activity = this;
		prefs = getSharedPreferences("Chatro", MODE_PRIVATE);

		chatpartner = getIntent().getStringExtra("chatpartner");
		kommeVon = getIntent().getStringExtra("kommeVon");
		// Precondition: the intent carries chatpartner, since startsWith is called on it.
		gruppenchat = chatpartner.startsWith("Gruppenchat");

		text = (EditText) findViewById(R.id.editTextMessage);
		Button kopf = (Button) findViewById(R.id.buttonHeader);
		// The header shows the raw name, e.g. "#name" for an own group.
		kopf.setText(chatpartner);
		kopf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				kopfButton();
			}
		});
		findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nachricht = "" + text.getText();
				// An empty field sends nothing; the field is cleared before the request, so a
				// failed send survives only as the error line.
				if (nachricht.length() > 0) {
					text.setText("");
					sendMessage(nachricht);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading on each resume makes lines kept or received while paused appear when the screen
		// returns.
		on2();
	}

	public void on2() {
		username = prefs.getString("username", null);
		// Without a stored user name the screen hands over to MainActivityNew and closes before
		// touching the database or the receiver.
		if (username == null) {
			Intent myIntent = new Intent(_activity.getBaseContext(), MainActivityNew.class);
			myIntent.putExtra("activityfinish", "true");
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();
			return;
		}
		if (!gruppenchat) {
			// Lines are read first and then marked read, so anzahlNeueNachrichten and getOpenChats
			// stop counting this partner's lines as unread.
			messages = db.getNachrichten(username, chatpartner);
			db.markAsGelesen(username, chatpartner);
		}
		adapter = new AwesomeAdapter(_activity, messages, _activity);
		setListAdapter(adapter);
		// Scrolls to the last line so the newest is in view.
		getListView().setSelection(messages.size() - 1);

		if (!isReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("NEW_GCM");
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String message = intent.getStringExtra("message");
					// Only lines whose chatpartner extra equals this partner exactly are shown;
					// kept chats are marked read again since the line arrives while the chat is
					// open.
					if (message != null && chatpartner.equals(intent.getStringExtra("chatpartner"))) {
						addNewMessage(new Message(message, false, intent.getStringExtra("newImage"),
								intent.getStringExtra("vonGruppe"), false, chatpartner));
						if (!gruppenchat) {
							db.markAsGelesen(username, chatpartner);
						}
					}

					// The remaining extras are checked independently, so one broadcast may act on
					// several of them.
					String openImage = intent.getStringExtra("openImage");
					if (openImage != null) {
						Intent myIntent = new Intent(_activity.getBaseContext(), ShowBildActivity.class);
						myIntent.putExtra("openimage", openImage);
						myIntent.putExtra("chatpartner", chatpartner);
						startActivityForResult(myIntent, 0);
						System.gc();
						finish();
					}

					String clickGruppenChat = intent.getStringExtra("clickGruppenChat");
					if (clickGruppenChat != null) {
						Intent myIntent = new Intent(_activity.getBaseContext(), UserdataActivity.class);
						myIntent.putExtra("chatpartner", clickGruppenChat);
						myIntent.putExtra("kommeVon", "3");
						// help carries this chat's name, alongside kommeVon "3", while chatpartner
						// takes the name from clickGruppenChat.
						myIntent.putExtra("help", chatpartner);
						startActivityForResult(myIntent, 0);
						System.gc();
						finish();
					}

					// Resent through sendMessage, so a second failure adds another error line.
					String sendErrorAgain = intent.getStringExtra("sendErrorAgain");
					if (sendErrorAgain != null) {
						sendMessage(sendErrorAgain);
					}
				}
			};
			// Only senders holding the C2D_MESSAGE permission of Manifest reach this receiver.
			registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
			isReceiverRegistered = true;
		}
	}

	/**
	 * Sends a line. Once the server has delivered it, it shows as the user's own and is kept (not
	 * in rooms); else an error line holds it between ''' marks, and a tap sends it again.
	 */
	public void sendMessage(final String nachricht) {
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		client.addHeader("Accept", "application/json");
		client.addHeader("Content-type", "application/json");
		String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
		client.addHeader("Cookie", cookies);
		RequestParams params = new RequestParams();
		params.put("chatpartner", chatpartner);
		params.put("message", nachricht);
		// Cookies read for the http address go with the https post, as in FeedbackActivity.
		client.post("https://" + Conf.servername + "/smartphone/sendMessage.php", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						try {
							// Success needs a JSON body with status 1; any other status, a missing
							// key or a body that is not JSON ends in sendefehler below.
							if (new JSONObject(response).getInt("status") == 1) {
								addNewMessage(new Message(nachricht, true, null, null, false, username));
								if (!gruppenchat) {
									// Stored with flag 1, so Sqlite treats it as the user's own
									// and already read.
									db.add(username, chatpartner, nachricht, 1, null);
								}
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendefehler(nachricht);
					}

					@Override
					public void onFailure(Throwable e, String response) {
						sendefehler(nachricht);
					}
				});
	}

	/** Offers smileys 1 to 9, all 20 with the smiley pack or Premium; the chosen one is sent. */
	public void smileyButton(View v) {
		// The pack counts when either preference holds the string "true"; without both, the dialog
		// lists #smi?1 to #smi?9.
		boolean paket = "true".equals(prefs.getString("smileypaket", null)) || "true".equals(prefs.getString("ispro", null));
		final ArrayList<String> codes = new ArrayList<String>();
		// Codes start at 1, so code i pairs with SMILEYS[i - 1], the entry at dialog position i -
		// 1.
		for (int i = 1; i <= (paket ? SMILEYS.length : 9); i++) {
			codes.add("#smi?" + i);
		}
		ArrayAdapter<String> bilder = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, codes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView smiley = (TextView) super.getView(position, convertView, parent);
				// The text is cleared so each entry shows only its picture; position p shows
				// SMILEYS[p], matching code p + 1.
				smiley.setText(null);
				smiley.setCompoundDrawablesWithIntrinsicBounds(SMILEYS[position], 0, 0, 0);
				return smiley;
			}
		};
		new AlertDialog.Builder(this).setAdapter(bilder, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen code itself is sent as the line's text.
				sendMessage(codes.get(which));
			}
		}).show();
	}

	void sendefehler(String nachricht) {
		// The text is the localised error followed by the line between ''' marks, e.g. hi gives
		// the error text then '''hi'''; it is never stored, so in kept chats it is gone after the
		// next resume.
		addNewMessage(new Message(getResources().getString(R.string.nachrichtFehler) + " '''" + nachricht
				+ "'''", true, null, null, true, username));
	}

	void addNewMessage(Message m) {
		// Appends at the end and scrolls to it; adapter must already exist, which on2 ensures
		// before the receiver is registered.
		messages.add(m);
		adapter.notifyDataSetChanged();
		getListView().setSelection(messages.size() - 1);
	}

	/** The partner's profile, the room's users, or the group's members. */
	public void kopfButton() {
		Intent myIntent;
		// Rooms are tested first, then "#" groups; any other name is taken as a user.
		if (gruppenchat) {
			myIntent = new Intent(_activity.getBaseContext(), OnlineActivity.class);
			myIntent.putExtra("chatpartner", chatpartner);
		} else if (chatpartner.startsWith("#")) {
			myIntent = new Intent(_activity.getBaseContext(), GruppenAdminActivity.class);
			myIntent.putExtra("gruppenname", chatpartner);
		} else {
			myIntent = new Intent(_activity.getBaseContext(), UserdataActivity.class);
			myIntent.putExtra("chatpartner", chatpartner);
			// kommeVon gets the partner's name here, unlike the "3" used by the receiver.
			myIntent.putExtra("kommeVon", chatpartner);
		}
		startActivityForResult(myIntent, 0);
		System.gc();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent;
			// Any value but "2", null included, goes to ChatauswahlActivity.
			if ("2".equals(kommeVon)) {
				myIntent = new Intent(_activity.getBaseContext(), NextGameActivity.class);
			} else {
				myIntent = new Intent(_activity.getBaseContext(), ChatauswahlActivity.class);
			}
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();
			// Returning true consumes Back, so the default handling is skipped.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isReceiverRegistered) {
			try {
				// The exception is ignored so a receiver already gone does not stop the pause; the
				// flag is cleared either way so the next resume registers anew.
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
			}
			isReceiverRegistered = false;
		}
	}
}
