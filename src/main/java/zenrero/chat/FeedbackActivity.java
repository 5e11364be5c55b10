/*
 * Shows a form and posts its text as the feedback parameter over HTTPS, along with the cookies
 * CookieManager holds for the server's http address. senden takes a View, the shape of a click
 * handler. On success a toast confirms and the activity closes; on failure only an error toast
 * shows and the typed text stays for another try.
 */
package zenrero.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends the user's feedback to the server, then closes.
 */
public class FeedbackActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
	}

	public void senden(View v) {
		EditText text = (EditText) findViewById(R.id.feedbackText);
		// Uses the standard ports 80 and 443.
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		client.addHeader("Accept", "application/json");
		client.addHeader("Content-type", "application/json");
		// Cookies are read for the http form of the host name but sent with the https request.
		String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
		client.addHeader("Cookie", cookies);
		RequestParams params = new RequestParams();
		// The "" prefix turns the Editable into a String; an empty field is still posted.
		params.put("feedback", "" + text.getText());
		client.post("https://" + Conf.servername + "/smartphone/feedback.php", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						make(getResources().getString(R.string.feedback2));
						// Closes only after the server answered, so a failed post leaves the text
						// in place.
						finish();
					}

					@Override
					public void onFailure(Throwable e, String response) {
						make(getResources().getString(R.string.verbindungsfehler));
					}
				});
	}

	public void make(String e) {
		// The "" prefix turns e into a string before it is shown.
		Toast.makeText(this, "" + e, Toast.LENGTH_SHORT).show();
	}
}
