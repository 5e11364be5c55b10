package zenrero.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Stand-in for the SponsorPay offer wall, an ad service that is not rebuilt here: a screen with
 * one line saying that no offers can be had. It credits no CP; Back closes it.
 */
public class SponsorPayActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView text = new TextView(this);
		text.setText(R.string.sponsorpay1);
		text.setPadding(24, 24, 24, 24);
		setContentView(text);
	}
}
