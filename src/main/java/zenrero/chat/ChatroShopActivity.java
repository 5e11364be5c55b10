/*
 * Shows a shop list of three items and handles buying them from the chat server. onCreate binds
 * the list adapter to the items list and then posts to getShop.php. The JSON reply fills the list
 * and the CP total, and a failed request shows a dialog that closes the screen. While the activity
 * is in the foreground, a receiver for NEW_GCM broadcasts is registered. A broadcast carrying an
 * itemid opens a confirmation dialog; confirming posts that id to addShopBuys.php and acts on the
 * returned success code. onPause removes the receiver, and the isReceiverRegistered flag keeps
 * registering and removing paired.
 */
package zenrero.chat;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatroShopActivity extends ListActivity {
	Activity _activity;
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	private BroadcastReceiver receiver;
	/**
	 * Tells on2 whether a receiver still needs registering and tells onPause whether there is one
	 * to remove, so the receiver is registered at most once at a time.
	 */
	private boolean isReceiverRegistered = false;
	AwesomeAdapterShop adapter;
	/**
	 * This is the adapter's backing list. Only addNewItem appends to it, and it notifies the
	 * adapter after each append.
	 */
	ArrayList<ShopItem> items = new ArrayList<ShopItem>();
	/**
	 * Sent with the getShop.php request without anything ever being put into it.
	 */
	RequestParams params = new RequestParams();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is the same "Chatro" preferences file that ClickNotiActivity reads the username
		// from. Here its ispro entry can mark every item as owned.
		prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
		editor = prefs.edit();

        // A window feature must be requested before setContentView, so this call has to come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.chatro_shop);
        
		getWindow().setBackgroundDrawableResource(R.drawable.test);
        
        _activity = this;
        	        
        // The adapter is attached while items is still empty. Rows appear only once the server
        // reply has been parsed and addNewItem fills the list.
        adapter = new AwesomeAdapterShop(_activity, items, _activity);
        setListAdapter(adapter);
        
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		client.addHeader("Accept", "application/json");
		client.addHeader("Content-type", "application/json");
		String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
		client.addHeader("Cookie", cookies);
		
		client.post("https://"+Conf.servername+"/smartphone/getShop.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				
				// The loading bar is hidden as soon as any reply arrives, before parsing, so it
				// also disappears when the JSON turns out to be invalid.
				final ProgressBar ladebar = (ProgressBar) findViewById(R.id.progressBar1);
				ladebar.setVisibility(View.GONE);				
				
				try {
					
					// The reply must be an object with i1, i2 and i3, each holding owns, price and
					// id, plus a cp value. Any missing key throws JSONException.
					JSONObject myObject = new JSONObject(response);
					
					
					JSONObject jsonhelp = myObject.getJSONObject("i1");
					
					// An item counts as owned when the server sends owns "1" or the stored ispro
					// value is "true". For example, owns "0" with ispro "true" still yields true.
					boolean owns = false;
					if(jsonhelp.getString("owns").equals("1")) {
						owns = true;
					} else if(prefs.getString("ispro", "false").equals("true")) {
						owns = true;
					}
					
					
					// Title and description come from string resources. Only price, id and
					// ownership come from the reply.
					addNewItem(new ShopItem(getResources().getString(R.string.shop11),
							 getResources().getString(R.string.shop8),
							jsonhelp.getInt("price"),
							jsonhelp.getInt("id"), owns));
					
					
					
					
					// The else branch below resets owns, because the flag still holds the previous
					// item's value.
					jsonhelp = myObject.getJSONObject("i2");
					if(jsonhelp.getString("owns").equals("1")) {
						owns = true;
					} else if(prefs.getString("ispro", "false").equals("true")) {
						owns = true;
					} else {
						owns = false;
					}
					addNewItem(new ShopItem(getResources().getString(R.string.shop12),
							 getResources().getString(R.string.shop9),
							jsonhelp.getInt("price"),
							jsonhelp.getInt("id"), owns));
					jsonhelp = myObject.getJSONObject("i3");
					if(jsonhelp.getString("owns").equals("1")) {
						owns = true;
					} else if(prefs.getString("ispro", "false").equals("true")) {
						owns = true;
					} else {
						owns = false;
					}
					addNewItem(new ShopItem(getResources().getString(R.string.shop13),
							 getResources().getString(R.string.shop10),
							jsonhelp.getInt("price"),
							jsonhelp.getInt("id"), owns));
					
					// cp is read as a string and shown after a "CP: " prefix. For example, 250
					// becomes "CP: 250".
					TextView gesamt_cp_anzahl = (TextView) findViewById(R.id.text_message2);
					String cp = myObject.getString("cp");
					gesamt_cp_anzahl.setText("CP: " + cp);
					
				} catch (JSONException e1) {
					// Items added before the failing key stay in the list. For example, a reply
					// without i3 still shows the first two items next to the error toast.
					e1.printStackTrace();
					make(getResources().getString(R.string.verbindungsfehler));
				}								
				
								
			}
			// The dialog cannot be cancelled, so OK is the only way out, and OK closes the shop
			// screen.
			public void onFailure(Throwable e, String response) {
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
	           	builder.setMessage(getResources().getString(R.string.verbindungsfehler))
	           	.setCancelable(false)
	           	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           		public void onClick(DialogInterface dialog, int id) {
	           			System.gc();
						finish();       			
	           		}
	           	});
	           	AlertDialog alert = builder.create();
	           	alert.show();
			}
		});
        
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    if(isReceiverRegistered) {
	        try {
	        	// An IllegalArgumentException means the receiver was not registered. It is
	        	// ignored, and the flag is cleared either way.
	        	unregisterReceiver(receiver);
	        } catch (IllegalArgumentException e) {
	            // Do nothing
	        }   
	        isReceiverRegistered = false;
	    }
	}
	@Override
	public void onResume() {
	    super.onResume(); 
	    // Registers the purchase receiver each time the screen returns to the foreground,
	    // balancing the removal in onPause.
	    on2();
	}
	public void on2() {
        
        if(!isReceiverRegistered) {
            // Neuer Intent der gesendet wird bei neuer GCM Aktion
            final IntentFilter filter = new IntentFilter();
            filter.addAction("NEW_GCM");
            
            // A new receiver object is created for every registration. The old reference was
            // already unregistered by onPause.
            receiver = new BroadcastReceiver(){
            	@Override
                public void onReceive(Context context, Intent intent){
            		
            		// Broadcasts without an itemid extra are ignored. itemname and itemprice are
            		// used only for the dialog text.
            		final String itemid = intent.getStringExtra("itemid");
            		if(itemid != null) {
            			final String itemname = intent.getStringExtra("itemname");
                		intent.getStringExtra("itemtext");
                		final String itemprice = intent.getStringExtra("itemprice");
                		
                		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                       	// The message joins resource texts with the name in brackets and the
                       	// price. For example, name X and price 50 give "… [X] … 50 …?".
                       	builder.setMessage(getResources().getString(R.string.shop15P1)+" ["+itemname+"] "+getResources().getString(R.string.shop15P2)+" "+itemprice+" "+getResources().getString(R.string.shop15P3)+"?")
                       	.setCancelable(false)
                       	.setPositiveButton(getResources().getString(R.string.shop14), new DialogInterface.OnClickListener() {
                       		public void onClick(DialogInterface dialog, int id) {   
                       			
                           		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                        		client.addHeader("Accept", "application/json");
                        		client.addHeader("Content-type", "application/json");
                        		String cookies = CookieManager.getInstance().getCookie("http://"+Conf.servername);
                        		client.addHeader("Cookie", cookies);
                        		
                        		// This is a local params object, so the params field used for
                        		// getShop.php stays empty.
                        		RequestParams params = new RequestParams();
                        		params.put("itemid", itemid);
                        		AlertDialog.Builder alert = new AlertDialog.Builder(ChatroShopActivity.this);
                				final ProgressDialog progressBarBan;
                				progressBarBan = ProgressDialog  .show(ChatroShopActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                				alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                					public void onClick(DialogInterface dialog, int id) {
                						progressBarBan.hide();
            						}
            					});
                				alert.setCancelable(true);
                				// Cancelling only closes the progress dialog. The request keeps
                				// running, and its callbacks still dismiss or hide the dialog.
                				progressBarBan.setCancelable(true);
                				progressBarBan.show();
                        		
                        		client.post("https://"+Conf.servername+"/smartphone/addShopBuys.php", params, new AsyncHttpResponseHandler() {
                					@Override
                					public void onSuccess(String response) {
                						
                						try {
                							
                							JSONObject myObject = new JSONObject(response);
                							// success holds a status code string. "1" shows
                							// profil11 and reloads the shop, "2" offers
                							// SponsorPayActivity in a dialog, "3" shows profil14,
                							// and any other value shows a toast reading error.
                							String status = myObject.getString("success");
                							if(status.equals("1")){
                								make(getResources().getString(R.string.profil11));
                								// Starting a fresh shop activity and finishing this
                								// one reloads the list from getShop.php, so the new
                								// ownership shows.
                								Intent myIntent = new Intent(getListView().getContext(), ChatroShopActivity.class);
                						        startActivityForResult(myIntent, 0);	
                								System.gc();
                								finish();
                							} else if(status.equals("2")){
                								AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                								builder.setMessage(getResources().getString(R.string.profil12))
                								.setCancelable(false)
                								.setPositiveButton(getResources().getString(R.string.profil13), new DialogInterface.OnClickListener() {
                									public void onClick(DialogInterface dialog, int id) {
                										Intent myIntent = new Intent(_activity.getBaseContext(), SponsorPayActivity.class);
                										startActivityForResult(myIntent, 0);
                									}
                								})
                								.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                									public void onClick(DialogInterface dialog, int id) {
                									
                									}
                								});
                								AlertDialog alert = builder.create();
                								alert.show();
                							} else if(status.equals("3")){
                								make(getResources().getString(R.string.profil14));
                							} else {
                								make("error");
                							}
                							
                						} catch (JSONException e1) {
                							e1.printStackTrace();
                							make(getResources().getString(R.string.verbindungsfehler));
                						}
                						// Runs after both the parsed path and the JSONException
                						// path. On request failure, hide is called instead.
                						progressBarBan.dismiss();
                						
                					}
                					public void onFailure(Throwable e, String response) {
                						progressBarBan.hide();
                						make(getResources().getString(R.string.verbindungsfehler));
                					}
                				});
                       			
                       		}
                       	})
                       	.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                       		public void onClick(DialogInterface dialog, int id) {
                       			
                       		}
                       	});
                       	// Item id "3" gets its message ending from shop15P3V2 and an extra neutral
                       	// button that opens the store page of the zenrero.chat.pro package.
                       	if(itemid.equals("3")){
                       		builder.setMessage(getResources().getString(R.string.shop15P1)+" ["+itemname+"] "+getResources().getString(R.string.shop15P2)+" "+itemprice+" "+getResources().getString(R.string.shop15P3V2)+"?");
                       		builder.setNeutralButton("14,99 Euro", new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int id) {
                    			    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    			    intent.setData(Uri.parse("market://details?id=zenrero.chat.pro"));
                    			    startActivity(intent);
                    				// After the store link is handed to the system, the whole
                    				// process ends, not just this activity.
                    				System.exit(0);				
                    			}
                    		});
                       	}
	                   	AlertDialog alert = builder.create();
	                   	alert.show();
            		}
            	}
            };
            // Passing a permission means only senders holding Manifest.permission.C2D_MESSAGE can
            // deliver NEW_GCM broadcasts to this receiver.
            registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
            isReceiverRegistered = true;
        }
    }
	void addNewItem(ShopItem m) {
	    items.add(m);
	    // Notifying after each append lets the list redraw as each of the three items arrives.
	    adapter.notifyDataSetChanged();
	}
	/**
	 * The View parameter gives this method the signature that layout onClick handlers use.
	 */
	public void backButton(View v) {
    	System.gc();
		finish();
    }
	public void startshop(View v) {
		Intent myIntent = new Intent(_activity.getBaseContext(), SponsorPayActivity.class);
		startActivityForResult(myIntent, 0);
    }
	public void make(String e) {
		// Prefixing "" turns a null message into the text "null" instead of throwing.
		Toast.makeText(this, ""+e, Toast.LENGTH_LONG).show();
	}
}
