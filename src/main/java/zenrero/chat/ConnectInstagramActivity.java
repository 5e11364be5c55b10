package zenrero.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class ConnectInstagramActivity extends Activity {
	
	private WebView webview;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);			// Fullscreen
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// FLAG_SECURE keeps this window out of screenshots and screen recordings on Jelly Bean
			// and later.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
		// Set here so the dialog builders inside the WebViewClient callbacks have an activity
		// context.
		_activity = this;
		
        setContentView(R.layout.webview);
        
        webview = (WebView) findViewById(R.id.webView1);
        WebSettings webSettings = webview.getSettings();
        
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDefaultZoom(ZoomDensity.FAR);
        webSettings.setJavaScriptEnabled(true);
        
        final ProgressDialog progressBarbild;
		// Shown at once, then reused for every page through onPageStarted and onPageFinished.
		progressBarbild = ProgressDialog  .show(ConnectInstagramActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
        
        webview.setWebViewClient(new WebViewClient() {
        
        	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
        		// Wenn url mit zenrero:// anfängt
        		if(urlNewString.startsWith("zenrero://instagram")){
        			
        			// Cookie wieder auf 0 setzen
           			CookieManager cookieManager = CookieManager.getInstance();
           			cookieManager.getCookie("instagram.com");
           			// Overwriting sessionid with 0 means a later visit to instagram.com in the
           			// WebView does not reuse this login.
           			cookieManager.setCookie("instagram.com", "sessionid=0");
           			CookieSyncManager.getInstance().sync();
        			
           			String[] splitResult = urlNewString.split("zenrero://instagram/");
           			String instagram_username = splitResult[1];
           			
           			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                   	builder.setMessage(getResources().getString(R.string.insta1)+" "+instagram_username+" "+getResources().getString(R.string.insta2)+"")
                   	.setCancelable(false)
                   	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   		public void onClick(DialogInterface dialog, int id) {
                   			Intent myIntent = new Intent(getBaseContext(), ChatauswahlActivity.class);
        					startActivityForResult(myIntent, 0);
                   			System.gc();
                   			finish();
                   		}
                   	});
                   	AlertDialog alert = builder.create();
                   	alert.show();
        			
        		} else if(urlNewString.startsWith("zenrero://error")) {
        			
        			String[] splitResult = urlNewString.split("zenrero://error/");
        			String errorcode = splitResult[1];
        			
        			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                   	builder.setMessage("Error : "+errorcode+"")
                   	.setCancelable(false)
                   	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   		public void onClick(DialogInterface dialog, int id) {
                   			Intent myIntent = new Intent(getBaseContext(), ChatauswahlActivity.class);
        					startActivityForResult(myIntent, 0);
                   			System.gc();
                   			finish();
                   		}
                   	});
                   	AlertDialog alert = builder.create();
                   	alert.show();
        			
        		} else {
        			// Other URLs load into the same WebView, and returning true keeps the system
        			// from opening an external browser.
        			webview.loadUrl(urlNewString);
        		}
	            return true;
	        }
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBarbild.show();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBarbild.hide();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A local asset page replaces the WebView's own error page for any load failure.
				webview.loadUrl("file:///android_asset/www/smartphone/custom_url_error_bild.html");
	        }
			
        });        
		// The authorize request asks for a code response and sends Instagram's redirect to
		// connectInstagram.php on the server.
		webview.loadUrl("https://instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=https://"+Conf.servername+"/smartphone/connectInstagram.php&response_type=code"); 
	}
	
	private Activity _activity;
	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// Back always returns to ChatauswahlActivity instead of going through WebView history.
		// Returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent = new Intent(getBaseContext(), ChatauswahlActivity.class);
			startActivityForResult(myIntent, 0);
            System.gc();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	public void make(String e){
		Toast.makeText(this, ""+e, Toast.LENGTH_LONG).show();
	}

}
