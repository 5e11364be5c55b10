/*
 * Keeps the current user's profile in static fields shared across the whole process and fills them
 * from the chat server on demand. Each getter checks username and, while it is null, calls
 * getDataFromServer. That method starts an asynchronous POST and returns at once, so the getter
 * returns whatever the field holds at that moment, which is usually null on the first call. When
 * the reply arrives, onSuccess resets the fields, parses the JSON into them, clears the flags
 * whose codes are missing from cpaus and writes the username to a file on external storage. Once
 * username is non-null, no further requests are made.
 */
package zenrero.chat;

import android.app.Activity;
import android.content.Context;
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

public class UserdataCopy {
	/**
	 * null means either not yet loaded or sent as JSON null. username also serves as the loaded
	 * marker for the getters and for getDataFromServer.
	 */
	public static String username = null;
	public static String geburtsdatum = null;
	public static String geschlecht = null;
	public static String cpgeschlecht = null;
	public static String minAlter = null;
	public static String maxAlter = null;
	public static String aus = null;
	public static String ubermich = null;
	/**
	 * Starts as "false" but may become null or any string the server sends. onSuccess does not
	 * reset it before parsing.
	 */
	public static String isadmin = "false";
	public static boolean isPro = false;
	public static int lastNextGameRadio = 0;
	public static String lastNextGame = null;
	/**
	 * These flags default to true and are only ever cleared, by onSuccess, when their code is
	 * absent from cpaus.
	 */
	public static boolean de0 = true;
	public static boolean de1 = true;
	public static boolean de2 = true;
	public static boolean de3 = true;
	public static boolean de4 = true;
	public static boolean de5 = true;
	public static boolean de6 = true;
	public static boolean de7 = true;
	public static boolean de8 = true;
	public static boolean de9 = true;
	public static boolean dea = true;
	public static boolean des = true;
	public static int adcount = 0;
	
	
	/**
	 * Setting a non-null name makes every getter skip the server request and return the other
	 * cached fields as they stand. Setting null lets the next getter call fetch again.
	 */
	public static void setusername(String _uname){
		username = _uname;
		
	}

	public static String getusername(final Activity activity,
			final Context context) {
		// Every call made while username is null sends a new request, so several calls before the
		// first reply trigger several requests.
		if (username == null) {
			getDataFromServer(activity, context);
		}

		// Right after the first request this is still null, because the reply has not been handled
		// yet.
		return username;

	}

	public static String getGeburtsdatum(final Activity activity,
			final Context context) {
		if (username == null) {
			getDataFromServer(activity, context);
		}

		return geburtsdatum;

	}

	public static String getMaxAlter(final Activity activity,
			final Context context) {
		if (username == null) {
			getDataFromServer(activity, context);
		}

		return maxAlter;

	}

	public static String getMinAlter(final Activity activity,
			final Context context) {
		if (username == null) {
			getDataFromServer(activity, context);
		}

		return minAlter;

	}

	public static String getGeschlecht(final Activity activity,
			final Context context) {
		if (username == null) {
			getDataFromServer(activity, context);
		}

		return geschlecht;

	}

	public static String getCpgeschlecht(final Activity activity,
			final Context context) {
		if (username == null) {
			getDataFromServer(activity, context);
		}

		return cpgeschlecht;

	}

	public static boolean getDataFromServer(final Activity activity,
			final Context context) {
		// This repeats the getters' check, so direct calls also stop sending requests once a
		// username is known.
		if (username == null) {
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
					+ "/smartphone/getUsername.php", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							// Everything is reset first, so a JSONException partway through leaves
							// the fields not yet parsed as null and the flags as true. isadmin is
							// not reset here.
							username = null;
							geschlecht = null;
							cpgeschlecht = null;
							geburtsdatum = null;
							minAlter = null;
							maxAlter = null;
							aus = null;
							ubermich = null;
							de0 = true;
							de1 = true;
							de2 = true;
							de3 = true;
							de4 = true;
							de5 = true;
							de6 = true;
							de7 = true;
							de8 = true;
							de9 = true;
							dea = true;
							des = true;
							try {
								JSONObject myObject = new JSONObject(response);
								// getString returns JSON null as the text "null", and each field
								// converts that back to a real null. If username ends up null, the
								// getters keep sending requests.
								username = myObject.getString("username");
								if (username.equals("null")) {
									username = null;
								}
								isadmin = myObject.getString("isadmin");
								if (isadmin.equals("null")) {
									isadmin = null;
								}
								geschlecht = myObject.getString("geschlecht");

								if (geschlecht.equals("null")) {
									geschlecht = null;
								}

								cpgeschlecht = myObject
										.getString("cpgeschlecht");

								if (cpgeschlecht.equals("null")) {
									cpgeschlecht = null;
								}

								geburtsdatum = myObject
										.getString("geburtsdatum");

								if (geburtsdatum.equals("null")) {
									geburtsdatum = null;
								}
								minAlter = myObject.getString("minAlter");

								if (minAlter.equals("null")) {
									minAlter = null;
								}
								maxAlter = myObject.getString("maxAlter");

								if (maxAlter.equals("null")) {
									maxAlter = null;
								}
								aus = myObject.getString("aus");

								if (aus.equals("null")) {
									aus = null;
								}
								ubermich = myObject.getString("ubermich");
								if (ubermich.equals("null")) {
									ubermich = null;
								}

								// A flag is cleared when its code is missing from cpaus
								String cpaus = myObject.getString("cpaus");
								// Example: cpaus "de0de3" keeps de0 and de3 true and sets de1, de2
								// and de4..de9 to false. dea and des test the single letters a and
								// s anywhere in cpaus.
								if (cpaus.contains("de0")) {
								} else {
									de0 = false;
								}
								if (cpaus.contains("de1")) {
								} else {
									de1 = false;
								}
								if (cpaus.contains("de2")) {
								} else {
									de2 = false;
								}
								if (cpaus.contains("de3")) {
								} else {
									de3 = false;
								}
								if (cpaus.contains("de4")) {
								} else {
									de4 = false;
								}
								if (cpaus.contains("de5")) {
								} else {
									de5 = false;
								}
								if (cpaus.contains("de6")) {
								} else {
									de6 = false;
								}
								if (cpaus.contains("de7")) {
								} else {
									de7 = false;
								}
								if (cpaus.contains("de8")) {
								} else {
									de8 = false;
								}
								if (cpaus.contains("de9")) {
								} else {
									de9 = false;
								}
								if (cpaus.contains("a")) {
								} else {
									dea = false;
								}
								if (cpaus.contains("s")) {
								} else {
									des = false;
								}
								// Writes the username wrapped as '''name''' to Chatro/data.txt
								// under external storage, replacing any earlier content. Creation
								// and write errors become a short toast.
								if (username != null) {
									File f = new File(
											Environment
													.getExternalStorageDirectory(),
											"Chatro");
									if (!f.exists()) {
										f.mkdir();
									}
									String accounts = f + File.separator
											+ "data.txt";
									File myFile = new File(accounts);
									try {
										myFile.createNewFile();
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
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					});
		}
		// Returns true whether or not a request was sent or succeeded.
		return true;
	}

}
