/*
 * Fetches the current user's profile from the chat server and saves it to the app's "Chatro"
 * SharedPreferences, and saves the username to a text file on external storage. getDataFromServer
 * sends an asynchronous POST that carries the WebView cookie stored for the server host. The JSON
 * reply is handled in onSuccess, which stores each field, derives one "true"/"false" flag per code
 * checked in cpaus, writes the file and finally sets "userdatafinish" to "true". The method
 * returns before the reply arrives, so that preference, not the return value, marks completion.
 */
package zenrero.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class Userdata {
	/**
	 * Process-wide values that start at 0 and are shared by every caller of this class;
	 * getDataFromServer neither reads nor changes them.
	 */
	public static int lastsearchRadio = 0;
	public static int lastNextGameRadio = 0;
	
	public static boolean getDataFromServer(final Activity activity,
			final Context context) {

		AsyncHttpClient client = new AsyncHttpClient();

		client.addHeader("Accept", "application/json");
		client.addHeader("Content-type", "application/json");
		CookieSyncManager.createInstance(context);
		String sessionid = CookieManager.getInstance().getCookie(
				"http://" + Conf.servername);
		client.addHeader("Cookie", sessionid);
		RequestParams params = new RequestParams();
		params.put("username", "sampleuser");
		client.post("https://" + Conf.servername
				+ "/smartphone/getUsernameNew.php", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						try {

							// A malformed body or any missing key throws JSONException and jumps
							// to the catch below. Fields committed before that point stay saved,
							// but userdatafinish is not set.
							JSONObject myObject = new JSONObject(response);

							SharedPreferences prefs = activity
									.getSharedPreferences("Chatro",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();

							
							// getString turns a JSON null into the text "null", so these keys may
							// hold that literal text.
							editor.putString("userid", myObject.getString("id"));
							editor.putString("cpoint", myObject.getString("cpoint"));
							editor.putString("username",
									myObject.getString("username"));
							// commit writes synchronously and persists every put made so far on
							// this editor, so a later exception cannot undo these values.
							editor.commit();
							editor.putString("isadmin",
									myObject.getString("isadmin"));
							editor.commit();
							editor.putString("geschlecht",
									myObject.getString("geschlecht"));
							editor.commit();
							editor.putString("cpgeschlecht",
									myObject.getString("cpgeschlecht"));
							editor.commit();
							editor.putString("geburtsdatum",
									myObject.getString("geburtsdatum"));
							editor.commit();
							editor.putString("alter",
									myObject.getString("alter"));
							editor.commit();
							String minAlter = myObject.getString("minAlter");
							// Only the two age bounds map "null" to a real null. putString with
							// null removes the key, so a later getString for it returns the
							// caller's default.
							if (minAlter.equals("null")) {
								minAlter = null;
							}
							String maxAlter = myObject.getString("maxAlter");
							if (maxAlter.equals("null")) {
								maxAlter = null;
							}
							editor.putString("minAlter", minAlter);
							editor.commit();
							editor.putString("maxAlter", maxAlter);
							editor.commit();
							editor.putString("aus", myObject.getString("aus"));
							editor.commit();
							editor.putString("ubermich",
									myObject.getString("ubermich"));
							editor.commit();

							// Each flag is stored as "true" when its code appears in cpaus
							String cpaus = myObject.getString("cpaus");
							// Example: cpaus "de2de7" stores de2 and de7 as "true" and the other
							// de0..de9 as "false". dea and des test the single letters a and s
							// anywhere in cpaus, so here both are "false".
							if (cpaus.contains("de0")) {
								editor.putString("de0", "true");
								}
								else {
									editor.putString("de0", "false");
								}
							if (cpaus.contains("de1")) {
								editor.putString("de1", "true");
								}
								else {
									editor.putString("de1", "false");
								}
							if (cpaus.contains("de2")) {
								editor.putString("de2", "true");
								}
								else {
									editor.putString("de2", "false");
								}
							if (cpaus.contains("de3")) {
								editor.putString("de3", "true");
								}
								else {
									editor.putString("de3", "false");
								}
							if (cpaus.contains("de4")) {
								editor.putString("de4", "true");
								}
								else {
									editor.putString("de4", "false");
								}
							if (cpaus.contains("de5")) {
								editor.putString("de5", "true");
								}
								else {
									editor.putString("de5", "false");
								}
							if (cpaus.contains("de6")) {
								editor.putString("de6", "true");
								}
								else {
									editor.putString("de6", "false");
								}
							if (cpaus.contains("de7")) {
								editor.putString("de7", "true");
								}
								else {
									editor.putString("de7", "false");
								}
							if (cpaus.contains("de8")) {
								editor.putString("de8", "true");
								}
								else {
									editor.putString("de8", "false");
								}
							if (cpaus.contains("de9")) {
								editor.putString("de9", "true");
								}
								else {
									editor.putString("de9", "false");
								}
							if (cpaus.contains("a")) {
								editor.putString("dea", "true");
								}
								else {
									editor.putString("dea", "false");
								}
							if (cpaus.contains("s")) {
								editor.putString("des", "true");
								}
								else {
									editor.putString("des", "false");
								}
							editor.commit();
							
							// Reads back the username just committed, not the JSON value.
							String username = prefs.getString("username", null);
							
							if (username != null) {
								// The Chatro folder is created at the external storage root if
								// missing. The result of mkdir is not checked, so a failure shows
								// up as an exception when the file is opened below.
								File f = new File(
										Environment.getExternalStorageDirectory(),
										"Chatro");
								if (!f.exists()) {
									f.mkdir();
								}
								String accounts = f + File.separator + "data.txt";
								File myFile = new File(accounts);
								try {
									myFile.createNewFile();
									// FileOutputStream truncates the file, so it holds only the
									// latest username wrapped in three single quotes, e.g.
									// '''u1'''. The writer uses the platform default charset.
									FileOutputStream fOut = new FileOutputStream(
											myFile);
									try {
										OutputStreamWriter myOutWriter = new OutputStreamWriter(
												fOut);
										myOutWriter.write("'''" + username
												+ "'''");
										myOutWriter.close();
									} finally {
										fOut.close();
									}
								} catch (Exception e) {
									Toast.makeText(activity,
											e.getMessage(),
											Toast.LENGTH_SHORT).show();
								}
							}
							// Set last, so it is "true" only once every field above was parsed and
							// stored.
							editor.putString("userdatafinish", "true");
							editor.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				});
		// Always true, and returned before the request finishes.
		return true;
	}

}
