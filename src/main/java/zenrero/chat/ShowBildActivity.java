/*
 * Shows the image whose URL arrives as the "openimage" extra in a zoomable WebView, in a
 * full-screen window that on Jelly Bean and later is marked secure. A full-screen loading dialog
 * shows while a page loads. When loading ends the WebView is hidden, and dispatchTouchEvent shows
 * it only while a touch is held. The back key, whether pressed in the activity or in the dialog,
 * opens MessageActivity with the same chatpartner and finishes this activity.
 */
package zenrero.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ShowBildActivity extends Activity {
	private WebView webview;
	public Activity _activity;
	public String openImage, filePath, fileName, filePathfolder,
			chatpartner;

	/**
	 * Visibility changes before the event is passed on, so the down event already reaches a
	 * visible WebView. Only ACTION_UP, the last finger lifting, hides it; a pointer-up with other
	 * fingers still down carries a different action value and keeps it visible.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			webview.setVisibility(View.GONE);
		} else {
			webview.setVisibility(View.VISIBLE);
		}
		boolean ret = super.dispatchTouchEvent(ev);
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		_activity = this;
		chatpartner = getIntent().getStringExtra("chatpartner");
		openImage = getIntent().getStringExtra("openimage");
		setContentView(R.layout.bildview);
		webview = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		final Dialog dialog = new Dialog(this) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.loadbild);
				getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT);
			}
		};
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Returns true for every key, so all keys are consumed while the dialog shows; back leaves
		// the same way as onKeyDown.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Intent myIntent = new Intent(_activity.getBaseContext(),
							MessageActivity.class);
					myIntent.putExtra("chatpartner", chatpartner);
					startActivityForResult(myIntent, 0);
					System.gc();
					finish();
					dialog.dismiss();
				}
				return true;
			}
		});
		dialog.setTitle(getResources().getString(R.string.bitteWarten));
		webview.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				dialog.show();
			}

			public void onPageFinished(WebView view, String url) {
				// hide, not dismiss, keeps the dialog for the next page load, such as the error
				// page.
				dialog.hide();
				webview.setVisibility(View.GONE);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Loading the error page starts a new load, so the dialog shows and hides again
				// around it.
				webview.loadUrl("file:///android_asset/www/smartphone/"
						+ "custom_url_error_bild.html");
			}
		});
		webview.loadUrl(openImage);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent = new Intent(_activity.getBaseContext(),
					MessageActivity.class);
			myIntent.putExtra("chatpartner", chatpartner);
			startActivityForResult(myIntent, 0);
			System.gc();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void make(String b) {
		Toast.makeText(this, "" + b, Toast.LENGTH_LONG).show();
	}

}
