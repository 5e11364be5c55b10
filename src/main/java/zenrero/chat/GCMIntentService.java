/*
 * Handles GCM push messages for the chat app. onMessage works out the chat partner and the local
 * recipient, rewriting targets that start with '#' or equal "all". It then reads the two
 * notification switches written by EinstellungenActivity. Normal messages are stored through the
 * Sqlite helper, broadcast as NEW_GCM and turned into a status-bar notification whose icon, text
 * and target screen depend on the unread count and on smiley codes. Messages carrying noNoti
 * instead trigger a POST to the server. The other callbacks mainly log.
 */
package zenrero.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Built as a field initializer with the service itself as context; onMessage uses it both to
	 * store messages and to count unread ones.
	 */
	Sqlite db = new Sqlite(this);
	/**
	 * Kept across onMessage calls on the same service instance and used to number notifications.
	 */
	private int count = 0;
	private static final String TAG = "===GCMIntentService===";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "unregistered");
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		client.addHeader("Accept", "application/json");
		client.addHeader("Content-type", "application/json");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "new message= ");

		// Any of these extras may be null; the code below checks an, von, image, noNoti and
		// message before using them.
		String message = intent.getStringExtra("message");
		String title = intent.getStringExtra("meinTitle");
		String von = intent.getStringExtra("von");
		String an = intent.getStringExtra("an");
		String image = intent.getStringExtra("image");
		String noNoti = intent.getStringExtra("noNoti");
		String vonGruppe = intent.getStringExtra("gruppevon");
		
		File imageStorageDir = new File(
				Environment
						.getExternalStorageDirectory(),
				"Chatro");
		if (!imageStorageDir.exists()) {
			imageStorageDir.mkdir();
		}
		boolean isEigeneGruppe = false;
		
		if(an != null){
			// A target starting with '#' marks a group: the group name becomes the chat partner,
			// and the recipient is replaced by the user's own name.
			if(an.startsWith("#")){
				von = an;
				isEigeneGruppe = true;
				context.getAssets();
				String fName = imageStorageDir
						+ File.separator + "data.txt";
				try {
					// data.txt is parsed like the settings files, so "'''anna'''" yields "anna";
					// if reading or splitting fails, the saved username is used, and without one
					// the group name stays.
					String meinName = getStringFromFile(fName);
					String[] split = meinName.split("'''");
					an = split[1];
				} catch (Exception e) {
					e.printStackTrace();
					an = getSharedPreferences("Chatro", MODE_PRIVATE).getString("username", an);
				}

			}
		}
		String fName = imageStorageDir + File.separator + "setNotiPN.txt";
		String fName2 = imageStorageDir + File.separator + "setNotiG.txt";
		
		// Both switches start on, so a missing or malformed settings file still allows
		// notifications.
		boolean getNotiPN = true;
		boolean getNotiG = true;
		try {
			String activated = getStringFromFile(fName);
			String[] split = activated.split("'''");
			activated = split[1];
			if(activated.equals("1")){
				getNotiPN = true;
			}else{
				getNotiPN = false;
			}
			
			String activated2 = getStringFromFile(fName2);
			String[] split2 = activated2.split("'''");
			activated2 = split2[1];
			if(activated2.equals("1")){
				getNotiG = true;
			}else{
				getNotiG = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		long sent = intent.getLongExtra("timestamp", -1);

		// One intent is shared by the "all" branch and the normal path, so extras set for "all"
		// stay on it.
		Intent broadcastIntent = new Intent();
		
		boolean gruppenchat = false;
		if(an != null){
			// "all" marks a group message: it is broadcast at once with the saved username as
			// recipient, and gruppenchat then skips both storing and the noNoti request.
			if(an.equals("all")){
				SharedPreferences sp = getSharedPreferences("Chatro", MODE_PRIVATE);
				String pString = sp.getString("username", null);
				
				if(pString != null){
					an = sp.getString("username", null);
				}
				broadcastIntent.putExtra("vonGruppe", vonGruppe);
				gruppenchat = true;
				broadcastIntent.setAction("NEW_GCM");
				broadcastIntent.putExtra("message", message);
				broadcastIntent.putExtra("username", an);
				broadcastIntent.putExtra("chatpartner", von);
				sendBroadcast(broadcastIntent);
			}
		}
		broadcastIntent.setAction("NEW_GCM");
		broadcastIntent.putExtra("message", message);
		broadcastIntent.putExtra("username", an);
		broadcastIntent.putExtra("chatpartner", von);
		
		// Only normal messages get here: noNoti missing and not sent to "all".
		if (noNoti == null && !gruppenchat) {
			if (image != null){
				// A non-empty image name adds the newImage extra and is stored with the message;
				// an empty or missing one is stored as null.
				if(image.length() > 0){
					broadcastIntent.putExtra("newImage", image);
					if(von != null){
						// Messages whose sender is "1" are never stored, though they are still
						// broadcast and may be notified.
						if(!von.equals("1"))
							db.add(an, von, message, 0, image);
					}
				}else{
					if(von != null){
						if(!von.equals("1"))
							db.add(an, von, message, 0, null);
					}
				}
			}else{
				if(von != null){
					if(!von.equals("1"))
						db.add(an, von, message, 0, null);
				}
			}
			
			
			sendBroadcast(broadcastIntent);
			// The unread count for the recipient decides the notification form; with more than one
			// unread, e.g. 3, the text becomes gcm1P1 + " 3 " + gcm1P2 under the title Chatro.
			int anzahlNeuerNachrichten = db.anzahlNeueNachrichten(an);
			if (anzahlNeuerNachrichten > 1) {
				title = "Chatro";

				message = getResources().getString(R.string.gcm1P1) + " "
						+ anzahlNeuerNachrichten + " "
						+ getResources().getString(R.string.gcm1P2);
			}

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification note = null;
			try {

				if (anzahlNeuerNachrichten > 1) {
					note = new Notification(R.drawable.ic_launcher, title,
							System.currentTimeMillis());
				} else {

					// A single new message that exactly matches a smiley code gets that smiley as
					// its icon and an empty text. Since equals is used, "#smi?1" does not match
					// "#smi?10".
					try {
						if (message != null) {
							if (message.equals("#smi?1")) {
								note = new Notification(R.drawable.lachen,
										title, System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?2")) {
								note = new Notification(R.drawable.love,
										title, System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?3")) {
								note = new Notification(R.drawable.freuen,
										title, System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?4")) {
								note = new Notification(R.drawable.hand, title,
										System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?5")) {
								note = new Notification(R.drawable.traurig,
										title, System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?6")) {
								note = new Notification(R.drawable.kiss, title,
										System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?7")) {
								note = new Notification(R.drawable.sleep, title,
										System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?8")) {
								note = new Notification(R.drawable.mh, title,
										System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?9")) {
								note = new Notification(R.drawable.schrei,
										title, System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?10")) {
								note = new Notification(R.drawable.rh, title,
										System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?11")) {
								note = new Notification(R.drawable.wat, title,
										System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?12")) {
								note = new Notification(R.drawable.ahh, title,
										System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?13")) {
								note = new Notification(R.drawable.ahh2, title,
										System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?14")) {
								note = new Notification(R.drawable.heulen,
										title, System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?15")) {
								note = new Notification(R.drawable.zwinker,
										title, System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?16")) {
								note = new Notification(R.drawable.ruhe, title,
										System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?17")) {
								note = new Notification(R.drawable.heulen2,
										title, System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?18")) {
								note = new Notification(R.drawable.bitte,
										title, System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?19")) {
								note = new Notification(R.drawable.cool, title,
										System.currentTimeMillis());
								message = "";
							}
						}
						if (message != null) {
							if (message.equals("#smi?20")) {
								note = new Notification(R.drawable.sleep2,
										title, System.currentTimeMillis());
								message = "";
							}
						}
					} catch (Exception e) {
						note = new Notification(R.drawable.ic_launcher, title,
								System.currentTimeMillis());
					}

					// Unmatched messages, and any failure while building one, fall back to the
					// launcher icon, so note is never null below.
					if (null == note) {
						note = new Notification(R.drawable.ic_launcher, title,
								System.currentTimeMillis());
					}
				}
			} catch (Exception e) {
				note = new Notification(R.drawable.ic_launcher, title,
						System.currentTimeMillis());
			}

			if (null == note) {
				note = new Notification(R.drawable.ic_launcher, title,
						System.currentTimeMillis());
			}
			Intent notificationIntent;
			// Several unread messages open the chat list, a single one opens that chat, and sender
			// "1" or a missing sender opens ChatanfragenActivity.
			if (von != null) {
				if (!von.equals("1")) {
					if (anzahlNeuerNachrichten > 1) {
						notificationIntent = new Intent(context,
								ChatauswahlActivity.class);
					} else {
						notificationIntent = new Intent(context,
								MessageActivity.class);
					}
				} else {

					notificationIntent = new Intent(context,
							ChatanfragenActivity.class);

				}
			} else {

				notificationIntent = new Intent(context,
						ChatanfragenActivity.class);

			}
			notificationIntent.putExtra("chatpartner", von);
			// Marks the intent so the target screen can tell it was opened for several unread
			// messages.
			if (anzahlNeuerNachrichten > 1) {
				notificationIntent.putExtra("vieleNeueNachrichten", "true");
			}
			// CLEAR_TASK together with CLEAR_TOP replaces the app's task, so tapping the
			// notification starts the target screen fresh.
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);

			// Request code 0 with FLAG_UPDATE_CURRENT means intents for the same activity share
			// one PendingIntent, whose extras are replaced by the newest message.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_ONE_SHOT
							| PendingIntent.FLAG_UPDATE_CURRENT);
			note.setLatestEventInfo(context, title, message, pendingIntent);
			// The number gets the value before the increment and notify gets the one after it,
			// e.g. number 0 and id 1 for the first message.
			note.number = count++;
			note.defaults |= Notification.DEFAULT_VIBRATE;
			note.defaults |= Notification.DEFAULT_SOUND;
			note.flags |= Notification.FLAG_SHOW_LIGHTS;
			note.flags |= Notification.FLAG_AUTO_CANCEL;

			// The colour is opaque magenta in ARGB, blinking for 1 s on and 5 s off.
			note.ledARGB = 0xffff00ff;
			note.ledOnMS = 1000;
			note.ledOffMS = 5000;
			// Own-group messages obey the G switch and all others the PN switch; with no sender,
			// nothing is shown.
			if(von != null && isEigeneGruppe && getNotiG){
				notificationManager.notify(count, note);
			}else{
				if(von != null && !isEigeneGruppe && getNotiPN){
					notificationManager.notify(count, note);
				}
			}
		} else {
			// Here noNoti is set: the server's ichbinda.php gets an empty POST with the WebView's
			// cookies, and the response is ignored.
			if (noNoti != null && !gruppenchat) {
				AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
				client.addHeader("Accept", "application/json");
				client.addHeader("Content-type", "application/json");

				CookieSyncManager.createInstance(this);
				CookieManager manager = CookieManager.getInstance();
				// Cookies are looked up for the http address but sent to the https endpoint.
				String cookies = manager
						.getCookie("http://" + Conf.servername);

				client.addHeader("Cookie", cookies);

				RequestParams params = new RequestParams();
				client.post("https://" + Conf.servername
						+ "/smartphone/ichbinda.php", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String result) {
							}
						});

			}
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Works the same as EinstellungenActivity's copy: a newline after each line, the default
	 * charset, and the stream closed by the reader.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;

		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}

		reader.close();
		return sb.toString();
	}

	/**
	 * Throws on a missing file, which onMessage catches to keep its defaults.
	 */
	public static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}
}
