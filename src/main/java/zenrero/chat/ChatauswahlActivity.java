package zenrero.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ListActivity, so the chats live in the framework's list view, and getListView() is used both
 * to swap adapters and as the Context for many intents. The screen has no title bar and is held in
 * portrait outside the picture flow.
 */
public class ChatauswahlActivity extends ListActivity {

    /**
     * Opened with this activity as context when the instance is built. on2 and the broadcast
     * receiver use it to list, add, mark and delete local chats, while several network callbacks
     * open their own Sqlite instance instead.
     */
    Sqlite db = new Sqlite(ChatauswahlActivity.this);

    /**
     * Static copy of the stored username, refreshed by every on2 call. getOpenChats and the
     * group-creation callback use it as the owner key, so they rely on on2 having run first.
     */
    public static String username = null;

    public static String chatpartner = null;
    /**
     * Progress dialog for the random-partner search in addButton, kept in a field so the nested
     * confirm and response callbacks can show and hide the same instance.
     */
    ProgressDialog progressBar2;

    /**
     * Current rows of the list. Each refresh assigns a new list from getOpenChats and wraps it in
     * a new AwesomeAdapterChat rather than changing this list in place.
     */
    ArrayList<Chat> chat = new ArrayList<Chat>();
    /**
     * Character index for the group-name check in addButton. It is reset to 0 before each check so
     * that an earlier run does not make the loop skip characters.
     */
    private int i = 0;
    Activity _activity;
    /**
     * Private preferences that hold the username, profile fields, premium and shop flags and the
     * prompt counters. Every value, even numbers and timestamps, is stored as a string and parsed
     * when read.
     */
    SharedPreferences prefs;
    /**
     * Single editor taken in onCreate and reused for every write. Each write is followed by
     * commit(), which saves synchronously, so the value is in place before later code reads it
     * back.
     */
    SharedPreferences.Editor editor;
    EditText text;
    RequestParams params = new RequestParams();

    public Dialog dialog;
    /**
     * Room member counts as strings, overwritten by the checkGcmId reply. While anzahlG1 is still
     * "0", addButton lists the room names without numbers; only anzahlG1 decides this, for all
     * rooms at once.
     */
    String anzahlG1 = "0";
    String anzahlG2 = "0";
    String anzahlG3 = "0";
    String anzahlG4 = "0";
    String anzahlG5 = "0";
    String anzahlG6 = "0";
    String anzahlG7 = "0";
    String anzahlG8 = "0";
    String anzahlG9 = "0";
    String anzahlG10 = "0";
    String anzahlG11 = "0";
    String anzahlG12 = "0";
    String anzahlG13 = "0";
    String anzahlG14 = "0";
    String anzahlG15 = "0";
    /**
     * Last "rate" value taken from the checkGcmId reply, kept exactly as received.
     */
    String rate = "0";


    static String sender;
    static Random rand = new Random();
    /**
     * True only when the sprache string resource is exactly "DE". It chooses between the German
     * and English random-search endpoints, and it decides whether addButton option 3 shows the
     * room menu or opens the international room directly.
     */
    boolean deutsch;
    /**
     * Created and registered in on2 and unregistered in onPause and onDestroy. The flag below
     * stops a second registration and skips unregistering when nothing is registered.
     */
    private BroadcastReceiver receiver;
    private boolean isReceiverRegistered = false;

    /**
     * Adapter bound to the list; it is replaced together with chat on every refresh.
     */
    AwesomeAdapterChat adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call must stay ahead
        // of the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        prefs = getSharedPreferences("Chatro", MODE_PRIVATE);
        if (prefs.getString("ispro", "false").contains("true") || prefs.getString("noads", "false").contains("true")) {

        } else {
        }
        editor = prefs.edit();
        // The comparison is exact and case-sensitive, so a resource value such as "de" counts as
        // non-German.
        if (getResources().getString(R.string.sprache).equals("DE")) {
            deutsch = true;
        } else {
            deutsch = false;
        }
        // The layout holds the list, the premium image and the three badge buttons that checkGcmId
        // later labels.
        setContentView(R.layout.chatauswahl);
        getWindow().setBackgroundDrawableResource(
                R.drawable.test);
        // Portrait is the resting state. The profile-picture flow temporarily requests the current
        // orientation and later resets it to UNSPECIFIED.
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keeps this instance for the anonymous listeners and network callbacks, which use it as
        // the context for dialogs, Sqlite and intents.
        _activity = this;






        // The premium prompt is wired up only for users with neither ispro nor noads set.
        // contains("true") accepts any stored text that includes that word, and a missing key
        // reads as "false".
        if (prefs.getString("ispro", "false").contains("true") || prefs.getString("noads", "false").contains("true")) {

        } else {
            // Throttle: the prompt is set up only if more than 30000 ms have passed since the
            // stored timestampAdold. Example: stored 1000000 and now 1025000 give 1025000 - 30000
            // = 995000, which is not greater than 1000000. In that case nothing is set up, and the
            // image keeps its layout picture with no click listener.
            long timestampAd = System.currentTimeMillis();
            if (timestampAd - 30000 > Long.parseLong(prefs.getString("timestampAdold", "0"))) {
                // The new time is saved before the dialog is built, so a relaunch within the next
                // 30 seconds skips this whole block.
                this.editor.putString("timestampAdold", "" + timestampAd);
                this.editor.commit();

                // Anonymous Dialog that sets its content view and looks up its buttons in its own
                // onCreate. The framework runs that onCreate on the first show(), not here.
                final Dialog dialog2 = new Dialog(_activity) {
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        setContentView(R.layout.getpremium);
                        // Fills the whole window instead of the default dialog size.
                        getWindow().setLayout(LayoutParams.FILL_PARENT,
                                LayoutParams.FILL_PARENT);

                        final Button button1 = (Button) findViewById(R.id.button1);
                        final Button button2 = (Button) findViewById(R.id.button2);

                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Opens the store page for the premium package through the market
                                // scheme. System.exit(0) then ends the whole process rather than
                                // just this activity.
                                intent.setData(Uri.parse("market://details?id=zenrero.chat.pro"));
                                startActivity(intent);
                                System.exit(0);
                            }
                        });

                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dialog has no getBaseContext, startActivityForResult or finish,
                                // so these calls go to the enclosing activity: the shop opens and
                                // the list screen closes.
                                Intent myIntent = new Intent(getBaseContext(), ChatroShopActivity.class);
                                startActivityForResult(myIntent, 0);
                                System.gc();
                                finish();
                            }
                        });


                    }

                };

                // Touching outside closes the prompt; the back key is handled by the key listener
                // below.
                dialog2.setCancelable(true);
                dialog2.setCanceledOnTouchOutside(true);

                // Returns true for every key, so the dialog consumes all key events. Back hides
                // the dialog instead of running the default cancel.
                dialog2.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog2.hide();
                        }
                        return true;
                    }
                });

                dialog2.setTitle("Premium");

                // The premium image belongs to the activity layout, not to the dialog. Tapping it
                // is the only way dialog2 gets shown.
                ImageView img1 = (ImageView) _activity.findViewById(R.id.imageView1);
                img1.setImageResource(R.drawable.prem);

                img1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2.show();
                    }
                });
            }
        }


        // Rating prompt counter, stored as a string with default "1". Each onCreate adds one while
        // it is below 100000, and the prompt appears at 100, at 150 and at every multiple of 200.
        // Example: stored "199" becomes 200, which fails the first two tests, but 200 % 200 == 0,
        // so askRate runs. After a rating, askRate stores 9999999, which ends the counting; a
        // parse failure is swallowed by the catch.
        try {
            int askRateCount = Integer.parseInt(prefs.getString("askRateCount", "1"));

            if (askRateCount < 100000) {
                askRateCount++;
                this.editor.putString("askRateCount", "" + askRateCount);
                this.editor.commit();

                if (askRateCount == 100) {
                    askRate();
                } else if (askRateCount == 150) {
                    askRate();
                } else if ((askRateCount % 200) == 0) {
                    askRate();
                }
            }
        } catch (Exception e) {
        }


    }


    /**
     * Each of the three badge buttons opens its screen and then finishes this activity; on2 runs
     * again when the list is reopened. System.gc() is only a hint to the runtime.
     */
    public void chatanfrage(View v) {
        Intent myIntent = new Intent(_activity.getBaseContext(), ChatanfragenActivity.class);
        startActivityForResult(myIntent, 0);
        System.gc();
        finish();
    }
    public void chatanfragematch(View v) {
        Intent myIntent = new Intent(_activity.getBaseContext(), NextGameActivity.class);
        startActivityForResult(myIntent, 0);
        System.gc();
        finish();
    }
    public void chatanfrageherz(View v) {
        Intent myIntent = new Intent(_activity.getBaseContext(), DailyMatchesActivity.class);
        startActivityForResult(myIntent, 0);
        System.gc();
        finish();
    }


    /**
     * Menu for adding chats, with six entries matched by the which blocks below: 0 adds by
     * username, 1 asks for a random partner, 2 runs a search that sends the known partners, 3
     * opens group rooms, 4 creates a group and 5 opens the search screen.
     */
    public void addButton(View v) {

        CharSequence[] colors = new CharSequence[] {getResources().getString(R.string.chatauswahlL1), getResources().getString(R.string.chatauswahlL2), getResources().getString(R.string.chatauswahlL3),getResources().getString(R.string.chatauswahlL4), getResources().getString(R.string.chatauswahlL5), getResources().getString(R.string.chatauswahlL6)};
        // One EditText per menu call. It becomes the view of whichever text dialog, option 0 or
        // option 4, gets opened.
        final EditText input = new EditText(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(ChatauswahlActivity.this);
        builder.setItems(colors, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which==0) {
                    new AlertDialog.Builder(ChatauswahlActivity.this)
                            .setTitle(getResources().getString(R.string.chatauswahlL1))
                            .setMessage("" + getResources().getString(R.string.loginBenutzername) + ":")
                            .setView(input)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                // "" + value turns the field content into a String, so an empty
                                // field sends an empty username rather than null.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editable value = input.getText();
                                    final String add = "" + value;
                                    try {
                                        // The port arguments set plain HTTP on 80 and HTTPS on
                                        // 443, and false keeps the library's default SSL socket
                                        // factory. Cookies that the WebView cookie manager holds
                                        // for the server host are copied into a Cookie header.
                                        // Every request in this class uses this same header setup.
                                        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                        client.addHeader("Accept", "application/json");
                                        client.addHeader("Content-type", "application/json");
                                        String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                                        client.addHeader("Cookie", cookies);
                                        RequestParams params = new RequestParams();
                                        params.put("username", add);
                                        // Cancelable, so the user can dismiss it. Dismissing does
                                        // not stop the request, and its callbacks still call
                                        // hide().
                                        final ProgressDialog progressBar = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                                        progressBar.setCancelable(true);
                                        progressBar.show();
                                        // The reply's chatpartner field holds either a username
                                        // longer than 3 characters, which opens that user's
                                        // profile with kommeVon "1", or a short code. Codes "1"
                                        // and "2" each show a message after the typed name.
                                        client.post("https://" + Conf.servername + "/smartphone/addUsernamev2.php", params,
                                                new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(String response) {
                                                        try {
                                                            JSONObject myObject = new JSONObject(response);
                                                            final String chatpartner = myObject.getString("chatpartner");
                                                            // Length is tested first, so one-character codes
                                                            // never reach the profile branch. A value of 2 or 3
                                                            // characters, such as "ab", matches no branch and
                                                            // only hides the progress dialog.
                                                            if (chatpartner != null && chatpartner.length() > 3) {
                                                                Intent myIntent = new Intent(_activity.getBaseContext(), UserdataActivity.class);
                                                                myIntent.putExtra("chatpartner", chatpartner);
                                                                myIntent.putExtra("kommeVon", "1");
                                                                startActivityForResult(myIntent, 0);
                                                                System.gc();
                                                                finish();
                                                            } else if (chatpartner.equals("1")) {
                                                                make("" + add + " " + getResources().getString(R.string.chatauswahlAF1));
                                                            } else if (chatpartner.equals("2")) {
                                                                make("" + add + " " + getResources().getString(R.string.chatauswahlAF2));
                                                            }
                                                            progressBar.hide();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            progressBar.hide();
                                                            make(getResources().getString(R.string.verbindungsfehler));
                                                        }


                                                    }

                                                    @Override
                                                    public void onFailure(Throwable e, String response) {
                                                        progressBar.hide();
                                                        make(getResources().getString(R.string.verbindungsfehler));
                                                    }
                                                });
                                    } catch (Exception e) {
                                    }
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                }
                            }).show();
                }
                if(which==1){

                    // Created with show() and hidden at once, so the field already holds a dialog
                    // before the confirmation appears. It is not cancelable, and the request below
                    // shows it again.
                    progressBar2 = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                    progressBar2.setCancelable(false);
                    progressBar2.hide();


                    AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                    // Confirmation comes first: nothing is sent unless the positive button is
                    // pressed.
                    builder.setMessage(getResources().getString(R.string.chatauswahlPCP1)).setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.chatauswahlPCP2), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                    client.addHeader("Accept", "application/json");
                                    client.addHeader("Content-type", "application/json");

                                    // Sets up the legacy CookieSyncManager singleton with this
                                    // context before the cookie manager is read.
                                    CookieSyncManager.createInstance(getBaseContext());
                                    String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                                    client.addHeader("Cookie", cookies);

                                    progressBar2.show();
                                    // Replaces the shared params field with an empty set, so this
                                    // request posts no form fields and carries only the cookie
                                    // header.
                                    params = new RequestParams();

                                    client.post("https://" + Conf.servername + "/smartphone/findchatv2.php", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(String response) {

                                            progressBar2.hide();
                                            JSONObject myObject;
                                            try {
                                                myObject = new JSONObject(response);
                                                // getInt and getString throw when a key is missing,
                                                // and the catch then skips both branches. Status 0
                                                // shows the PCP3 message. Status 1 stores a first
                                                // local message for the returned partner, so the
                                                // chat exists in the list, and then opens it in
                                                // MessageActivity.
                                                int status = myObject.getInt("status");
                                                String newchatpartner = myObject.getString("chatpartner");

                                                if (status == 0) {
                                                    make(getResources().getString(R.string.chatauswahlPCP3));
                                                }
                                                if (status == 1) {
                                                    Sqlite db = new Sqlite(_activity);
                                                    db.add(prefs.getString("username", null), newchatpartner, getResources().getString(R.string.chatauswahlPCP4), 0, null);

                                                    Intent myIntent = new Intent(getListView().getContext(),
                                                            MessageActivity.class);
                                                    myIntent.putExtra("chatpartner", newchatpartner);
                                                    startActivityForResult(myIntent, 0);
                                                    System.gc();
                                                    finish();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable e, String response) {
                                            // On failure the user has to confirm a non-cancelable
                                            // dialog. Its OK restarts MainActivityNew with
                                            // activityfinish "true" and closes this screen.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                                            builder.setMessage(getResources().getString(R.string.verbindungsfehler)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent myIntent = new Intent(_activity.getBaseContext(), MainActivityNew.class);
                                                    myIntent.putExtra("activityfinish", "true");
                                                    startActivityForResult(myIntent, 0);
                                                    System.gc();
                                                    finish();

                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                    });
                                }
                            });

                    builder.create().show();


                }

                // Posts the locally known partners: "a" holds the full count, while keys "0" to
                // "99" hold at most the first 100 names. Example: 120 partners send a=120 and keys
                // 0 to 99; no partners send a=0 and no name keys.
                if(which==2){

                    Sqlite db = new Sqlite(_activity);
                    String[] chatpartners = db.getChatpartners(prefs.getString("username", null));

                    AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                    client.addHeader("Accept", "application/json");
                    client.addHeader("Content-type", "application/json");

                    String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                    client.addHeader("Cookie", cookies);

                    RequestParams params = new RequestParams();
                    params.put("a", "" + chatpartners.length);

                    int i = 0;
                    while (i < chatpartners.length && i < 100) {
                        params.put("" + i, "" + chatpartners[i]);
                        i++;
                    }

                    final ProgressDialog progressBar = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                    progressBar.setCancelable(true);
                    progressBar.show();

                    // German builds post to findchat2v2.php and all others to findchat2v2EN.php.
                    // The value set here is always replaced by the branch below.
                    String helplink = "https://" + Conf.servername + "/smartphone/findchat2v2.php";

                    if (deutsch) {
                        helplink = "https://" + Conf.servername + "/smartphone/findchat2v2.php";
                    } else {
                        helplink = "https://" + Conf.servername + "/smartphone/findchat2v2EN.php";
                    }


                    client.post(helplink, params,
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        JSONObject myObject = new JSONObject(response);
                                        String chatpartner = myObject.getString("chatpartner");

                                        // Same reply rule as option 0: a value longer than 3
                                        // characters is a partner name. That partner is stored in
                                        // Sqlite with the PCP4 text and opened in MessageActivity,
                                        // while "1" shows PCP3.
                                        if (chatpartner != null && chatpartner.length() > 3) {
                                            String message = getResources().getString(R.string.chatauswahlPCP4);
                                            Sqlite db = new Sqlite(_activity);
                                            db.add(prefs.getString("username", null), chatpartner, message, 0, null);

                                            Intent myIntent = new Intent(getListView().getContext(),
                                                    MessageActivity.class);
                                            myIntent.putExtra("chatpartner", chatpartner);
                                            startActivityForResult(myIntent, 0);
                                            System.gc();
                                            finish();
                                        } else if (chatpartner.equals("1")) {
                                            make(getResources().getString(R.string.chatauswahlPCP3));
                                        }
                                        progressBar.hide();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFailure(Throwable e, String response) {
                                    progressBar.hide();
                                    make(getResources().getString(R.string.verbindungsfehler));
                                }
                            });


                }

                // Group rooms: German builds get a six-entry room menu, and other builds go
                // straight to the room named Gruppenchat11.
                if (which == 3) {

                    if (deutsch) {


                        // With no stored age, a refresh of the user data from the server is
                        // started. Every age read below falls back to "30" whenever the key is
                        // absent.
                        if (prefs.getString("alter", null) == null) {
                            Userdata.getDataFromServer(_activity, getBaseContext());
                        }

                        CharSequence[] colors2;

                        // If anzahlG1 is still "0", the labels are plain names; otherwise each
                        // label carries its room's count in parentheses.
                        if (anzahlG1.equals("0")) {

                            // Age bands are under 18, over 25, and 18 to 25 inclusive. Example: 25
                            // gives "18-25", 26 gives the over-thirty label and 17 gives "Unter
                            // 18".
                            String ageGroup;
                            if (Integer.parseInt(prefs.getString("alter", "30")) < 18) {
                                ageGroup = "Unter 18";
                            } else if (Integer.parseInt(prefs.getString("alter", "30")) > 25) {
                                ageGroup = "Ü30";
                            } else {
                                ageGroup = "18-25";
                            }

                            // Users under 18 always get the second under-18 room. Otherwise,
                            // geschlecht and cpgeschlecht both "m" give Gay and both "w" give
                            // Lesbian. Any other pair, including missing values read as
                            // keineAngebe, gives Love.
                            String genderGroup;
                            if (Integer.parseInt(prefs.getString("alter", "30")) < 18) {
                                genderGroup = "Unter 18 R2";
                            } else if (prefs.getString("geschlecht", "keineAngebe").equals("m") && prefs.getString("cpgeschlecht", "keineAngebe").equals("m")) {
                                genderGroup = "Gay";
                            } else if (prefs.getString("geschlecht", "keineAngebe").equals("w") && prefs.getString("cpgeschlecht", "keineAngebe").equals("w")) {
                                genderGroup = "Lesbian";
                            } else {
                                genderGroup = "Love";
                            }



                            colors2 = new CharSequence[] {"Hauptchat", "Herzklopfen" , "Chiller Lounge", ageGroup, genderGroup, "International"};
                        } else {
                            // Counters used in the labels: G1, G2 and G3 for the three fixed
                            // rooms, G5 for under 18, G4 for over 25 and G6 for 18 to 25. G7, G8,
                            // G10 and G9 go with the four gender-row rooms, and G11 with the
                            // international room.
                            String ageGroup;
                            if (Integer.parseInt(prefs.getString("alter", "30")) < 18) {
                                ageGroup = "Unter 18  ("+anzahlG5+")";
                            } else if (Integer.parseInt(prefs.getString("alter", "30")) > 25) {
                                ageGroup = "Ü30 ("+anzahlG4+")";
                            } else {
                                ageGroup = "18-25 ("+anzahlG6+")";
                            }

                            String genderGroup;
                            if (Integer.parseInt(prefs.getString("alter", "30")) < 18) {
                                genderGroup = "Unter 18 R2 ("+anzahlG7+")";
                            } else if (prefs.getString("geschlecht", "keineAngebe").equals("m") && prefs.getString("cpgeschlecht", "keineAngebe").equals("m")) {
                                genderGroup = "Gay ("+anzahlG8+")";
                            } else if (prefs.getString("geschlecht", "keineAngebe").equals("w") && prefs.getString("cpgeschlecht", "keineAngebe").equals("w")) {
                                genderGroup = "Lesbian ("+anzahlG10+")";
                            } else {
                                genderGroup = "Love ("+anzahlG9+")";
                            }

                            colors2 = new CharSequence[] {"Hauptchat (" + anzahlG1 + ")", "Herzklopfen (" + anzahlG2 + ")", "Chiller Lounge ("+anzahlG3+")", ageGroup, genderGroup, "International ("+anzahlG11+")"};
                        }


                        AlertDialog.Builder builder2 = new AlertDialog.Builder(_activity);
                        builder2.setItems(colors2,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Entries 0 to 2 and 5 open fixed rooms. Entries 3 and 4
                                        // repeat the age and gender tests used for the labels, so
                                        // any change to the label rules must be copied here, or a
                                        // label and the room it opens will disagree.
                                        if (which == 0) {
                                            final Intent myIntent = new Intent(getListView().getContext(),
                                                    MessageActivity.class);
                                            myIntent.putExtra("chatpartner", "Gruppenchat");
                                            startActivityForResult(myIntent, 0);
                                            System.gc();
                                            finish();
                                        }
                                        if (which == 1) {
                                            final Intent myIntent = new Intent(getListView().getContext(),
                                                    MessageActivity.class);
                                            myIntent.putExtra("chatpartner", "Gruppenchat2");
                                            startActivityForResult(myIntent, 0);
                                            System.gc();
                                            finish();
                                        }if (which == 2) {
                                            final Intent myIntent = new Intent(getListView().getContext(),
                                                    MessageActivity.class);
                                            myIntent.putExtra("chatpartner", "Gruppenchat3");
                                            startActivityForResult(myIntent, 0);
                                            System.gc();
                                            finish();
                                        }
                                        if (which == 3) {
                                            final Intent myIntent = new Intent(getListView().getContext(),
                                                    MessageActivity.class);
                                            // Example: a stored age of 30 is above 25, so entry 3
                                            // opens Gruppenchat4, while an age of 20 opens
                                            // Gruppenchat6.
                                            if (Integer.parseInt(prefs.getString("alter", "30")) < 18) {
                                                myIntent.putExtra("chatpartner", "Gruppenchat5");
                                            } else if (Integer.parseInt(prefs.getString("alter", "30")) > 25) {
                                                myIntent.putExtra("chatpartner", "Gruppenchat4");
                                            } else {
                                                myIntent.putExtra("chatpartner", "Gruppenchat6");
                                            }
                                            startActivityForResult(myIntent, 0);
                                            System.gc();
                                            finish();
                                        }
                                        if (which == 4) {
                                            final Intent myIntent = new Intent(getListView().getContext(),
                                                    MessageActivity.class);
                                            if (Integer.parseInt(prefs.getString("alter", "30")) < 18) {
                                                myIntent.putExtra("chatpartner", "Gruppenchat7");
                                            } else if (prefs.getString("geschlecht", "keineAngebe").equals("m") && prefs.getString("cpgeschlecht", "keineAngebe").equals("m")) {
                                                myIntent.putExtra("chatpartner", "Gruppenchat8");
                                            } else if (prefs.getString("geschlecht", "keineAngebe").equals("w") && prefs.getString("cpgeschlecht", "keineAngebe").equals("w")) {
                                                myIntent.putExtra("chatpartner", "Gruppenchat10");
                                            } else {
                                                myIntent.putExtra("chatpartner", "Gruppenchat9");
                                            }

                                            startActivityForResult(myIntent, 0);
                                            System.gc();
                                            finish();
                                        }
                                        if (which == 5) {
                                            final Intent myIntent = new Intent(getListView().getContext(),
                                                    MessageActivity.class);
                                            myIntent.putExtra("chatpartner", "Gruppenchat11");
                                            startActivityForResult(myIntent, 0);
                                            System.gc();
                                            finish();
                                        }
                                    }
                                });
                        builder2.show();
                    } else {
                        final Intent myIntent = new Intent(getListView().getContext(),
                                MessageActivity.class);
                        myIntent.putExtra("chatpartner", "Gruppenchat11");
                        startActivityForResult(myIntent, 0);
                        System.gc();
                        finish();
                    }

                }

                // Create a group: the name must be 4 to 10 characters long and contain only ASCII
                // letters. Example: "Abc" fails the length test and shows CGC3, then CGC6 as well
                // through the else branch. "Abc1" passes the length test, but the digit stops the
                // loop, so only CGC6 appears.
                if(which==4) {
                    new AlertDialog.Builder(ChatauswahlActivity.this)
                            .setTitle(getResources().getString(R.string.chatauswahlCGC1))
                            .setMessage("" + getResources().getString(R.string.chatauswahlCGC2) + ":")
                            .setView(input)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editable value = input.getText();
                                    final String add = "" + value;

                                    boolean erlaubt = true;
                                    i=0;
                                    if(add.length()>10||add.length()<4){
                                        make(getResources().getString(R.string.chatauswahlCGC3));
                                        erlaubt = false;
                                    }
                                    // The loop stops at the first non-letter, because erlaubt
                                    // turns false. Each character is tested on its own against a
                                    // one-character class.
                                    while(i<add.length()&&erlaubt){
                                        String help3 = ""+add.charAt(i);
                                        if(!help3.matches("[A-Za-z]")){
                                            erlaubt = false;
                                        }
                                        i++;
                                    }

                                    if(erlaubt){
                                        try {
                                            // Group names are sent with a leading "#". The
                                            // broadcast receiver uses the same prefix to tell
                                            // groups apart from users and built-in rooms.
                                            final String add2 = "#"+add;

                                            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                            client.addHeader("Accept", "application/json");
                                            client.addHeader("Content-type", "application/json");
                                            String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                                            client.addHeader("Cookie", cookies);
                                            RequestParams params = new RequestParams();
                                            params.put("username", add2);
                                            final ProgressDialog progressBar = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                                            progressBar.setCancelable(true);
                                            progressBar.show();


                                            client.post("https://" + Conf.servername + "/smartphone/addGruppe.php", params,
                                                    new AsyncHttpResponseHandler() {
                                                        @Override
                                                        public void onSuccess(String response) {
                                                            try {
                                                                JSONObject myObject = new JSONObject(response);
                                                                final  String chatpartner = myObject.getString("chatpartner");
                                                                if (chatpartner != null && chatpartner.length() > 3) {
                                                                    // Uses the static username set in on2 as the owner
                                                                    // and stores the CGC4 text as the first message
                                                                    // before opening the new group.
                                                                    db.add(username, chatpartner, getResources().getString(R.string.chatauswahlCGC4), 0, null);
                                                                    final Intent myIntent = new Intent(getListView().getContext(),
                                                                            MessageActivity.class);
                                                                    myIntent.putExtra("chatpartner", chatpartner);
                                                                    startActivityForResult(myIntent, 0);
                                                                    System.gc();
                                                                    finish();
                                                                } else if (chatpartner.equals("1")) {
                                                                    // Reply "1" shows a fixed error code. Reply "2"
                                                                    // shows CGC5 after the typed name, which is shown
                                                                    // without the "#".
                                                                    make("Fehlercode 1");
                                                                } else if (chatpartner.equals("2")) {
                                                                    make("" + add  + ": "+ getResources().getString(R.string.chatauswahlCGC5));
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }


                                                            progressBar.hide();
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable e, String response) {
                                                            progressBar.hide();
                                                            make(getResources().getString(R.string.verbindungsfehler));
                                                        }
                                                    });
                                        } catch (Exception e) {
                                        }
                                    }else{
                                        make(getResources().getString(R.string.chatauswahlCGC6));
                                    }
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                }
                            }).show();
                }

                if(which==5){
                    Intent myIntent = new Intent(_activity.getBaseContext(), SearchActivity.class);
                    startActivityForResult(myIntent, 0);
                    System.gc();
                    finish();
                }
            }
        });
        builder.show();
    }


    /**
     * Four-entry main menu: 0 opens the profile submenu, 1 opens the premium store page and then
     * exits the process, 2 opens the shop while this screen stays, and 3 shows an About page in a
     * WebView.
     */
    public void backButton(View v) {
        CharSequence[] colors = new CharSequence[] { getResources().getString(R.string.chatauswahlList1), getResources().getString(R.string.chatauswahlList2), getResources().getString(R.string.chatauswahlList3), getResources().getString(R.string.chatauswahlList4)};

        AlertDialog.Builder builder = new AlertDialog.Builder(ChatauswahlActivity.this);
        builder.setCancelable(true);
        builder.setItems(colors, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {

                    // Profile submenu with seven entries; index 6 is logout, and each index has
                    // its own branch below.
                    CharSequence[] colors2 = new CharSequence[] { getResources().getString(R.string.chatauswahlList2P1), getResources().getString(R.string.chatauswahlList2P2), getResources().getString(R.string.chatauswahlList2P3), getResources().getString(R.string.chatauswahlList2P4), getResources().getString(R.string.chatauswahlList2P5), getResources().getString(R.string.chatauswahlList2P6), getResources().getString(R.string.newProfilLogout)};
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(_activity);
                    builder2.setItems(colors2, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                Intent myIntent = new Intent(getListView().getContext(),
                                        UserdataActivity.class);
                                // Opens the user's own profile through the same screen used for
                                // other users, with kommeVon "1".
                                myIntent.putExtra("chatpartner", prefs.getString("username", null));
                                myIntent.putExtra("kommeVon", "1");
                                startActivityForResult(myIntent, 0);
                                System.gc();
                                finish();
                            } else if (which == 1) {
                                Intent myIntent0 = new Intent(getBaseContext(), EditProfilActivity.class);
                                myIntent0.putExtra("newaccount", "false");
                                startActivityForResult(myIntent0, 0);
                                System.gc();
                                finish();
                            } else if (which == 2) {

                                // Picture menu: after a notice dialog, a second dialog offers
                                // three choices: delete the picture, pick one from the gallery or
                                // take a photo.
                                AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
                                builder4.setMessage(getResources().getString(R.string.chatauswahlListAPB1)).setCancelable(true)
                                        .setTitle(getResources().getString(R.string.chatauswahlListAPB2) + "!")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Locks the current orientation while the picture
                                                // flow runs. Configuration.ORIENTATION_PORTRAIT and
                                                // ActivityInfo.SCREEN_ORIENTATION_PORTRAIT are both
                                                // 1, so portrait passes through unchanged. Landscape
                                                // (2) must be translated to
                                                // SCREEN_ORIENTATION_LANDSCAPE (0). The delete
                                                // choice, cancelling, a failed picker result and
                                                // both upload callbacks set UNSPECIFIED again.
                                                int test = getResources().getConfiguration().orientation;
                                                if(test==Configuration.ORIENTATION_LANDSCAPE)test=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                                setRequestedOrientation(test);
                                                AlertDialog.Builder alert1 = new AlertDialog.Builder(_activity);

                                                alert1.setTitle(getResources().getString(R.string.chatauswahlListAPB3));
                                                alert1.setCancelable(true).setNegativeButton(getResources().getString(R.string.chatauswahlListAPB4), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                                                        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                                        client.addHeader("Accept", "application/json");
                                                        client.addHeader("Content-type", "application/json");
                                                        String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                                                        client.addHeader("Cookie", cookies);
                                                        RequestParams params = new RequestParams();

                                                        AlertDialog.Builder alert = new AlertDialog.Builder(ChatauswahlActivity.this);
                                                        // Progress for the delete request; it is cancelable,
                                                        // and both response callbacks hide it.
                                                        final ProgressDialog progressBarBan = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                                                        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                progressBarBan.hide();
                                                            }
                                                        });
                                                        alert.setCancelable(true);
                                                        progressBarBan.setCancelable(true);
                                                        progressBarBan.show();


                                                        // The delete request posts no fields, and success
                                                        // shows APB5 whatever the reply body holds.
                                                        client.post("https://" + Conf.servername + "/smartphone/pbildloeschenUser.php", params,
                                                                new AsyncHttpResponseHandler() {
                                                                    @Override
                                                                    public void onSuccess(String response) {
                                                                        make(getResources().getString(R.string.chatauswahlListAPB5));
                                                                        progressBarBan.hide();
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Throwable e, String response) {
                                                                        progressBarBan.hide();
                                                                        make(getResources().getString(R.string.verbindungsfehler));
                                                                    }
                                                                });
                                                    }
                                                }).setNeutralButton(getResources().getString(R.string.chatauswahlListAPB6), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Intent intent = new Intent();
                                                        intent.setType("image/*");
                                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                                        // Gallery pick: any image type through
                                                        // ACTION_GET_CONTENT inside a chooser. The result
                                                        // comes back with request code 1.
                                                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
                                                    }
                                                }).setPositiveButton(getResources().getString(R.string.chatauswahlListAPB7), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                                                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                            // resolveActivity returns null when no app can
                                                            // handle the capture intent, and then nothing is
                                                            // launched.
                                                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                                                // Create the File where the photo should go
                                                                photoFile = null;
                                                                try {
                                                                    photoFile = createImageFile();
                                                                } catch (IOException e) {
                                                                }
                                                                // Continue only if the File was successfully created
                                                                if (photoFile != null) {
                                                                    Uri photoURI = FileProvider.getUriForFile(_activity,
                                                                            "com.example.android.fileprovider",
                                                                            photoFile);
                                                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                                                    startActivityForResult(takePictureIntent,  4);
                                                                }
                                                            }

                                                        }else{
                                                            // define the file-name to save photo taken by Camera activity
                                                            timestamp = String.valueOf(System.currentTimeMillis());

                                                            File imageStorageDir = new File(
                                                                    Environment
                                                                            .getExternalStorageDirectory(),
                                                                    "Chatro");

                                                            if (!imageStorageDir.exists()) {
                                                                imageStorageDir.mkdir();
                                                            }

                                                            filePath = imageStorageDir
                                                                    + File.separator + "IMG_" + timestamp + ".jpg";

                                                            filePathfolder = imageStorageDir
                                                                    + File.separator;

                                                            fileName =  "IMG_" + timestamp + ".jpg";

                                                            File file = new File(filePath);

                                                            // create Intent to take a picture and return control to the calling application
                                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)); // set the image file name

                                                            // start the Open Camera application
                                                            startActivityForResult(intent, 2);

                                                        }

                                                    }
                                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    // Closing the picture dialog without a choice also
                                                    // releases the orientation lock.
                                                    @Override
                                                    public void onCancel(DialogInterface arg0) {
                                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                                                    }
                                                });
                                                AlertDialog alert = alert1.create();
                                                alert.show();
                                            }
                                        });
                                AlertDialog alert = builder4.create();
                                alert.show();

                            }else if(which==3){

                                // Account link dialog. The positive button opens
                                // ConnectInstagramActivity and closes this screen. The neutral
                                // button posts deleteInstagram.php with no fields and shows Insta5
                                // on any successful reply.
                                AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
                                builder4.setTitle(getResources().getString(R.string.chatauswahlInsta1));
                                builder4.setMessage(getResources().getString(R.string.chatauswahlInsta2)).setCancelable(true)
                                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        }).setPositiveButton(getResources().getString(R.string.chatauswahlInsta3), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent myIntent0 = new Intent(getBaseContext(), ConnectInstagramActivity.class);
                                                startActivityForResult(myIntent0, 0);
                                                System.gc();
                                                finish();
                                            }
                                        }).setNeutralButton(getResources().getString(R.string.chatauswahlInsta4), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                                client.addHeader("Accept", "application/json");
                                                client.addHeader("Content-type", "application/json");
                                                String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                                                client.addHeader("Cookie", cookies);
                                                RequestParams params = new RequestParams();


                                                AlertDialog.Builder alert = new AlertDialog.Builder(ChatauswahlActivity.this);
                                                final ProgressDialog progressBarBan = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                                                alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        progressBarBan.hide();
                                                    }
                                                });
                                                alert.setCancelable(true);
                                                progressBarBan.setCancelable(true);
                                                progressBarBan.show();

                                                client.post("https://" + Conf.servername + "/smartphone/deleteInstagram.php", params,
                                                        new AsyncHttpResponseHandler() {
                                                            @Override
                                                            public void onSuccess(String response) {
                                                                make(getResources().getString(R.string.chatauswahlInsta5));
                                                                progressBarBan.hide();

                                                            }

                                                            @Override
                                                            public void onFailure(Throwable e, String response) {
                                                                progressBarBan.hide();
                                                                make(getResources().getString(R.string.verbindungsfehler));
                                                            }
                                                        });


                                            }
                                        });


                                AlertDialog alert = builder4.create();
                                alert.show();



                            }else if(which==4){
                                Intent myIntent = new Intent(_activity.getBaseContext(), EinstellungenActivity.class);
                                startActivityForResult(myIntent, 0);
                                System.gc();
                                finish();
                            }else if(which==5){

                                // Account deletion needs a typed confirmation: "JA", "Ja", "ja" or
                                // the localized AccountDelete3 string. Anything else, an empty
                                // field included, only shows AccountDelete5. The typed word itself
                                // is posted as the username field.
                                final EditText input = new EditText(_activity);
                                new AlertDialog.Builder(ChatauswahlActivity.this)
                                        .setTitle(getResources().getString(R.string.chatauswahlAccountDelete1))
                                        .setMessage(getResources().getString(R.string.chatauswahlAccountDelete2))
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                Editable value = input.getText();
                                                final String add = "" + value;
                                                if (add != null && (add.equals("JA") || add.equals("Ja") || add.equals("ja") || add.equals(getResources().getString(R.string.chatauswahlAccountDelete3)))) {
                                                    try {
                                                        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                                        client.addHeader("Accept", "application/json");
                                                        client.addHeader("Content-type", "application/json");
                                                        String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                                                        client.addHeader("Cookie", cookies);
                                                        RequestParams params = new RequestParams();
                                                        params.put("username", add);
                                                        final ProgressDialog progressBar = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                                                        progressBar.setCancelable(true);
                                                        progressBar.show();
                                                        client.post("https://" + Conf.servername + "/smartphone/accloeschen.php", params,
                                                                new AsyncHttpResponseHandler() {
                                                                    @Override
                                                                    public void onSuccess(String response) {
                                                                        // On any successful reply the user is told and sent
                                                                        // to MainActivityNew, and this screen finishes.
                                                                        progressBar.hide();
                                                                        make(getResources().getString(R.string.chatauswahlAccountDelete4));
                                                                        Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
                                                                        myIntent.putExtra("activityfinish", "true");
                                                                        startActivityForResult(myIntent, 0);
                                                                        System.gc();
                                                                        finish();
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Throwable e, String response) {
                                                                        progressBar.hide();
                                                                        make(getResources().getString(R.string.verbindungsfehler));
                                                                    }
                                                                });
                                                    } catch (Exception e) {
                                                    }
                                                } else {
                                                    make(getResources().getString(R.string.chatauswahlAccountDelete5));
                                                }
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Canceled.
                                            }
                                        }).show();




                            }else if(which==6){

                                // Logout dialog: the neutral button only moves the task to the
                                // background, and the positive button posts logoutNew.php.
                                AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
                                builder4.setTitle(getResources().getString(R.string.newProfilLogout));
                                builder4.setMessage(getResources().getString(R.string.chatauswahlLogout1)).setCancelable(true)
                                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        }).setNeutralButton(getResources().getString(R.string.chatauswahlLogout2), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                _activity.moveTaskToBack(true);
                                            }
                                        }).setPositiveButton(getResources().getString(R.string.newProfilLogout), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                                client.addHeader("Accept", "application/json");
                                                client.addHeader("Content-type", "application/json");
                                                String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                                                client.addHeader("Cookie", cookies);
                                                RequestParams params = new RequestParams();


                                                AlertDialog.Builder alert = new AlertDialog.Builder(ChatauswahlActivity.this);
                                                final ProgressDialog progressBarBan = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                                                alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        progressBarBan.hide();
                                                    }
                                                });
                                                alert.setCancelable(false);
                                                // The progress dialog cannot be cancelled, so it
                                                // stays until the logout reply or the failure
                                                // arrives.
                                                progressBarBan.setCancelable(false);
                                                progressBarBan.show();

                                                client.post("https://" + Conf.servername + "/smartphone/logoutNew.php", params,
                                                        new AsyncHttpResponseHandler() {
                                                            @Override
                                                            public void onSuccess(String response) {
                                                                progressBarBan.hide();
                                                                // Clearing every WebView cookie on success means
                                                                // that later requests carry none of the old server
                                                                // cookies.
                                                                CookieManager.getInstance().removeAllCookie();

                                                                Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
                                                                myIntent.putExtra("activityfinish", "true");
                                                                startActivityForResult(myIntent, 0);
                                                                System.gc();
                                                                finish();
                                                            }

                                                            @Override
                                                            public void onFailure(Throwable e, String response) {
                                                                progressBarBan.hide();
                                                                make(getResources().getString(R.string.verbindungsfehler));
                                                            }
                                                        });


                                            }
                                        });
                                AlertDialog alert = builder4.create();
                                alert.show();



                            }
                        }
                    });
                    builder2.show();
                }

                else if (which == 1) {
                    // Same store page and process exit as the premium dialog in onCreate.
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=zenrero.chat.pro"));
                    startActivity(intent);
                    System.exit(0);
                }

                else if (which == 2) {
                    // Unlike most branches, this one does not finish, so leaving the shop with
                    // back returns to this list.
                    Intent myIntent = new Intent(getBaseContext(), ChatroShopActivity.class);
                    startActivityForResult(myIntent, 0);
                }


                else if (which == 3) {

                    final AlertDialog.Builder alert = new AlertDialog.Builder(_activity);

                    alert.setTitle("About");

                    // Returning true after loadUrl keeps every link followed from the About page
                    // inside this WebView instead of handing it to another app.
                    WebView wv = new WebView(_activity);
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                    // The page is bundled in the app's assets, so it loads without a network
                    // request.
                    wv.loadUrl("file:///android_asset/www/smartphone/kontackt.html");

                    alert.setView(wv);
                    alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }

            }
        });
        builder.show();
    }


    public void newButton(View v) {

        // Restarts MainActivityNew with activityfinish "true", the same route used after logout,
        // account deletion and a failed status check.
        Intent myIntent = new Intent(v.getContext(), MainActivityNew.class);
        myIntent.putExtra("activityfinish", "true");
        startActivityForResult(myIntent, 0);
        System.gc();
        finish();

    }


    public void onclickText(View v) {

    }

    void addNewMessage(Message m) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The flag and this catch let onPause and onDestroy both run this code without
        // an exception escaping.
        if (isReceiverRegistered) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
            isReceiverRegistered = false;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause means NEW_GCM broadcasts are handled only while the list is in
        // the foreground; onResume registers a new receiver through on2.
        if (isReceiverRegistered) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
            isReceiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // All setup that depends on current preferences and server state runs here on every
        // resume, not once in onCreate.
        on2();



    }

    public void test() {
        onCreate(null);
    }


    /**
     * Resume sequence. It warns about an old premium package, starts the status request, and
     * redirects when the username, gender or minimum-age preference is missing. It then seeds
     * default rooms when asked, reloads the list and registers the receiver. finish() does not
     * leave this method, so after a redirect the remaining steps still run on the finishing
     * instance.
     */
    public void on2() {



        // A premium package with versionCode below 2 blocks the screen with a non-cancelable
        // dialog. Its only button opens the store page and exits the process. getPackageVersion
        // would return 0 for a missing package, so the installed check comes first.
        if (isPackageInstalled("zenrero.chat.pro", _activity)) {
            if (getPackageVersion("zenrero.chat.pro", _activity) < 2) {
                AlertDialog.Builder builder3 = new AlertDialog.Builder(_activity);
                builder3.setMessage(getResources().getString(R.string.oldpremium)).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=zenrero.chat.pro"));
                                startActivity(intent);
                                finish();
                                System.exit(0);
                            }
                        });
                AlertDialog alert = builder3.create();
                alert.show();

            }
        }

        // Asynchronous: the counts, badges and premium flags it sets arrive after the rest of on2
        // has already run.
        checkGcmId();

        username = prefs.getString("username", null);

        // Without a stored username, the user is sent to MainActivityNew and "nousername" appears
        // as a toast.
        if (prefs.getString("username", null) == null) {
            Intent myIntent1 = new Intent(getListView().getContext(),
                    MainActivityNew.class);
            make("nousername");
            myIntent1.putExtra("activityfinish", "true");
            startActivityForResult(myIntent1, 0);
            System.gc();
            finish();
        }

        // A stored username whose gender is missing, or stored as the text "null", sends the user
        // to profile creation.
        if (prefs.getString("username", null) != null && (prefs.getString("geschlecht", null) == null || prefs.getString("geschlecht", null).equals("null"))) {
            Intent myIntent2 = new Intent(_activity.getBaseContext(), NewProfilActivity.class);
            startActivityForResult(myIntent2, 0);
            System.gc();
            finish();
        }

        // The addChatrooms extra seeds default rooms into the local list and marks them as read.
        // German builds add Gruppenchat, and for an age above 26 also Gruppenchat4; other builds
        // add Gruppenchat11. Example: age 26 adds only Gruppenchat, age 27 adds both, and a
        // missing age reads as 30 and adds both.
        if(getIntent().getStringExtra("addChatrooms")!= null){
            if (deutsch) {
                db.add(prefs.getString("username", null), "Gruppenchat", "", 1, null);
                db.markAsGelesen(prefs.getString("username", null), "Gruppenchat");

                if (Integer.parseInt(prefs.getString("alter", "30")) > 26) {
                    db.add(prefs.getString("username", null), "Gruppenchat4", "", 1, null);
                    db.markAsGelesen(prefs.getString("username", null), "Gruppenchat4");
                }
            } else {
                db.add(prefs.getString("username", null), "Gruppenchat11", "", 1, null);
                db.markAsGelesen(prefs.getString("username", null), "Gruppenchat11");
            }
        }

        // A set gender with no minAlter preference, or minAlter stored as the text "null", opens
        // the profile editor.
        if (prefs.getString("geschlecht", "null").equals("null") == false && (prefs.getString("minAlter", null) == null || prefs.getString("minAlter", null).equals("null"))) {
            Intent myIntent9 = new Intent(_activity.getBaseContext(), EditProfilActivity.class);
            startActivityForResult(myIntent9, 0);
            System.gc();
            finish();
        }

        // Show the users in the gui:
        ArrayList<Chat> openchats = db.getOpenChats(username, _activity);
        // Loads the open chats for the static username and binds a new adapter; setSelection(0)
        // scrolls back to the first row on every resume.
        chat = openchats;
        adapter = new AwesomeAdapterChat(ChatauswahlActivity.this, chat, ChatauswahlActivity.this);
        setListAdapter(adapter);
        getListView().setSelection(0);

        // A new receiver object is created at each registration, and the flag keeps the number
        // registered at one.
        if (!isReceiverRegistered) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("NEW_GCM");
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // One NEW_GCM intent may carry several extras. Each of the three handlers
                        // below sits in its own try, so a failure in one does not stop the others.
                        final String gotochat = intent.getStringExtra("gotochat");

                        // gotochat "add" opens the add menu; addButton does not read its view
                        // argument. Any other non-empty value is a chat partner to open in
                        // MessageActivity.
                        if (gotochat != null && gotochat.length() > 0) {
                            if (gotochat.equals("add")) {
                                addButton(getWindow().getDecorView().findViewById(android.R.id.content));
                            } else {
                                Intent myIntent = new Intent(getListView().getContext(), MessageActivity.class);
                                myIntent.putExtra("chatpartner", gotochat);
                                startActivityForResult(myIntent, 0);
                                System.gc();
                                finish();
                            }
                        }
                    } catch (Exception e) {
                    }

                    /*broadcast*/
                    try {
                        final String chatpartner3 = intent.getStringExtra("chatpartner");
                        String message = intent.getStringExtra("message");
                        // A new message for a chat outside the built-in rooms reloads the list
                        // from Sqlite. A message extra without a chatpartner extra makes
                        // startsWith throw, the catch absorbs it, and the list stays as it was.
                        if (message != null && message.length() > 0 && !chatpartner3.startsWith("Gruppenchat")) {
                            ArrayList<Chat> openchats = db.getOpenChats(username, _activity);
                            chat = openchats;
                            adapter = new AwesomeAdapterChat(_activity, chat, _activity);
                            setListAdapter(adapter);
                        }
                    } catch (Exception e) {
                    }

                    /*delete*/

                    try {

                        // deleteChat selects an action by its value. Names starting with
                        // "Gruppenchat" are removed locally after confirmation. Names starting
                        // with "#" are left on the server first and then removed. "add" runs the
                        // same random search as addButton option 2, and any other value is treated
                        // as a user with profile, delete and ban options.
                        final String deleteChat = intent.getStringExtra("deleteChat");
                        if (deleteChat != null && deleteChat.length() > 0) {

                            if (deleteChat.startsWith("Gruppenchat")) {
                                AlertDialog.Builder builder3 = new AlertDialog.Builder(_activity);
                                builder3.setTitle(getResources().getString(R.string.chatauswahlbroadcast1));
                                builder3.setMessage(getResources().getString(R.string.chatauswahlbroadcast2)).setCancelable(true)
                                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        }).setPositiveButton(getResources().getString(R.string.chatauswahlListAPB4), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Built-in rooms are only removed from the local
                                                // store; no request is sent.
                                                db.deleteChat(prefs.getString("username", null), deleteChat);
                                                ArrayList<Chat> openchats = db.getOpenChats(username, _activity);
                                                chat = openchats;
                                                adapter = new AwesomeAdapterChat(_activity, chat, _activity);
                                                setListAdapter(adapter);
                                            }
                                        });
                                builder3.create().show();
                            } else if (deleteChat.startsWith("#")) {
                                AlertDialog.Builder builder3 = new AlertDialog.Builder(_activity);
                                builder3.setTitle(deleteChat);
                                builder3.setMessage(getResources().getString(R.string.chatauswahlbroadcast3)).setCancelable(true)
                                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        }).setPositiveButton(getResources().getString(R.string.chatauswahlbroadcast4), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                                client.addHeader("Accept", "application/json");
                                                client.addHeader("Content-type", "application/json");
                                                String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                                                client.addHeader("Cookie", cookies);
                                                RequestParams params = new RequestParams();


                                                // The group name, "#" included, goes in the username
                                                // field, the same field used when the group was
                                                // created.
                                                params.put("username", deleteChat);

                                                AlertDialog.Builder alert = new AlertDialog.Builder(ChatauswahlActivity.this);
                                                final ProgressDialog progressBarBan = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                                                alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        progressBarBan.hide();
                                                    }
                                                });
                                                alert.setCancelable(true);
                                                progressBarBan.setCancelable(true);
                                                progressBarBan.show();

                                                client.post("https://" + Conf.servername + "/smartphone/verlasseGruppe.php", params,
                                                        new AsyncHttpResponseHandler() {
                                                            @Override
                                                            public void onSuccess(String response) {
                                                                // Local removal and the list reload happen only
                                                                // after the server answers the leave request; on
                                                                // failure the chat stays.
                                                                make("" + deleteChat + " " + getResources().getString(R.string.chatauswahlbroadcast5));
                                                                db.deleteChat(prefs.getString("username", null), deleteChat);
                                                                ArrayList<Chat> openchats = db.getOpenChats(username, _activity);
                                                                chat = openchats;
                                                                adapter = new AwesomeAdapterChat(_activity, chat, _activity);
                                                                setListAdapter(adapter);
                                                                progressBarBan.hide();

                                                            }

                                                            @Override
                                                            public void onFailure(Throwable e, String response) {
                                                                progressBarBan.hide();
                                                                make(getResources().getString(R.string.verbindungsfehler));
                                                            }
                                                        });


                                            }
                                        });
                                builder3.create().show();
                            } else if (deleteChat.equals("add")) {


                                // Same request and reply handling as addButton option 2, run here
                                // when a broadcast asks for it.
                                Sqlite db = new Sqlite(_activity);
                                String[] chatpartners = db.getChatpartners(prefs.getString("username", null));

                                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                client.addHeader("Accept", "application/json");
                                client.addHeader("Content-type", "application/json");

                                String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                                client.addHeader("Cookie", cookies);

                                RequestParams params = new RequestParams();
                                params.put("a", "" + chatpartners.length);

                                int i = 0;
                                while (i < chatpartners.length && i < 100) {
                                    params.put("" + i, "" + chatpartners[i]);
                                    i++;
                                }

                                final ProgressDialog progressBar = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                                progressBar.setCancelable(true);
                                progressBar.show();

                                String helplink = "https://" + Conf.servername + "/smartphone/findchat2v2.php";

                                if (deutsch) {
                                    helplink = "https://" + Conf.servername + "/smartphone/findchat2v2.php";
                                } else {
                                    helplink = "https://" + Conf.servername + "/smartphone/findchat2v2EN.php";
                                }


                                client.post(helplink, params,
                                        new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(String response) {
                                                try {
                                                    JSONObject myObject = new JSONObject(response);

                                                    String chatpartner = myObject.getString("chatpartner");

                                                    if (chatpartner != null && chatpartner.length() > 3) {
                                                        String message = getResources().getString(R.string.chatauswahlPCP4);
                                                        Sqlite db = new Sqlite(_activity);
                                                        db.add(prefs.getString("username", null), chatpartner, message, 0, null);

                                                        Intent myIntent = new Intent(getListView().getContext(),
                                                                MessageActivity.class);
                                                        myIntent.putExtra("chatpartner", chatpartner);
                                                        startActivityForResult(myIntent, 0);
                                                        System.gc();
                                                        finish();
                                                    } else if (chatpartner.equals("1")) {
                                                        make(getResources().getString(R.string.chatauswahlPCP3));
                                                    }
                                                    progressBar.hide();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                            @Override
                                            public void onFailure(Throwable e, String response) {
                                                progressBar.hide();
                                                make(getResources().getString(R.string.verbindungsfehler));
                                            }
                                        });
                            } else {
                                // Three user actions: 0 opens the profile, and 1 deletes the chat
                                // locally after confirmation. 2 posts addban.php with the name in
                                // chatpartner and removes the chat locally once the server
                                // replies.
                                CharSequence[] colors = new CharSequence[] { getResources().getString(R.string.chatauswahlbroadcast6), getResources().getString(R.string.chatauswahlbroadcast7), getResources().getString(R.string.chatauswahlbroadcast8)};

                                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                                builder.setCancelable(true);
                                builder.setItems(colors, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (which == 0) {
                                            final Intent myIntent = new Intent(_activity.getBaseContext(), UserdataActivity.class);
                                            myIntent.putExtra("chatpartner", deleteChat);
                                            myIntent.putExtra("kommeVon", "1");
                                            startActivityForResult(myIntent, 0);
                                            System.gc();
                                            finish();
                                        }
                                        else if (which == 1) {

                                            AlertDialog.Builder builder3 = new AlertDialog.Builder(_activity);
                                            builder3.setTitle(deleteChat);
                                            builder3.setMessage(getResources().getString(R.string.chatauswahlbroadcast9)).setCancelable(true)
                                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    }).setPositiveButton(getResources().getString(R.string.chatauswahlListAPB4), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            db.deleteChat(prefs.getString("username", null), deleteChat);
                                                            ArrayList<Chat> openchats = db.getOpenChats(username, _activity);
                                                            chat = openchats;
                                                            adapter = new AwesomeAdapterChat(_activity, chat, _activity);
                                                            setListAdapter(adapter);
                                                        }
                                                    }).show();

                                        }
                                        else if (which == 2) {
                                            AlertDialog.Builder builder3 = new AlertDialog.Builder(_activity);
                                            builder3.setTitle(deleteChat);
                                            builder3.setMessage(getResources().getString(R.string.chatauswahlbroadcast10)).setCancelable(true)
                                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    }).setPositiveButton(getResources().getString(R.string.chatauswahlbroadcast11), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {

                                                            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                                            client.addHeader("Accept", "application/json");
                                                            client.addHeader("Content-type", "application/json");
                                                            String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                                                            client.addHeader("Cookie", cookies);
                                                            RequestParams params = new RequestParams();


                                                            params.put("chatpartner", deleteChat);

                                                            AlertDialog.Builder alert = new AlertDialog.Builder(ChatauswahlActivity.this);
                                                            final ProgressDialog progressBarBan = ProgressDialog.show(ChatauswahlActivity.this, getResources().getString(R.string.bitteWarten), getResources().getString(R.string.laden));
                                                            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    progressBarBan.hide();
                                                                }
                                                            });
                                                            alert.setCancelable(true);
                                                            progressBarBan.setCancelable(true);
                                                            progressBarBan.show();

                                                            client.post("https://" + Conf.servername + "/smartphone/addban.php", params,
                                                                    new AsyncHttpResponseHandler() {
                                                                        @Override
                                                                        public void onSuccess(String response) {
                                                                            make("" + deleteChat + " " + getResources().getString(R.string.chatauswahlbroadcast12));

                                                                            db.deleteChat(prefs.getString("username", null), deleteChat);
                                                                            ArrayList<Chat> openchats = db.getOpenChats(username, _activity);
                                                                            chat = openchats;
                                                                            adapter = new AwesomeAdapterChat(_activity, chat, _activity);
                                                                            setListAdapter(adapter);

                                                                            progressBarBan.hide();

                                                                        }

                                                                        @Override
                                                                        public void onFailure(Throwable e, String response) {
                                                                            progressBarBan.hide();
                                                                            make(getResources().getString(R.string.verbindungsfehler));
                                                                        }
                                                                    });


                                                        }
                                                    }).show();


                                        }

                                    }
                                });
                                builder.create().show();
                            }
                        }
                    } catch (Exception e) {
                    }


                    /*end broadcast*/

                }

            };

            // Registers with a broadcast permission, so only senders that hold the permission
            // named by Manifest.permission.C2D_MESSAGE can deliver NEW_GCM here. The null handler
            // makes onReceive run on the main thread.
            registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
            isReceiverRegistered = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back moves the whole task to the background and consumes the key, so this activity
            // is kept rather than finished.
            _activity.moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Short toast; "" + e turns a null argument into the text "null" instead of passing null on.
     */
    public void make(String e) {
        Toast.makeText(ChatauswahlActivity.this, "" + e,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Blocking message: the dialog can be closed only with its OK button.
     */
    public void make2(String e) {
        AlertDialog.Builder builder4 = new AlertDialog.Builder(_activity);
        builder4.setMessage(e).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder4.create();
        alert.show();
    }


    /**
     * Camera target path for the pre-API-24 capture. It is set when that capture starts and read
     * by onActivityResult for request code 2, and it exists only in this instance.
     */
    private String filePath;
    private String fileName;
    /**
     * Absolute path of the last file made by createImageFile.
     */
    String mCurrentPhotoPath;

    private String filePathfolder;
    private String timestamp;
    /**
     * File given to the camera through FileProvider on API 24 and above; request code 4 reads it
     * back.
     */
    File photoFile;

    /**
     * Request codes: 1 is a gallery pick, 2 a legacy camera file, 3 a bitmap in the "data" extra
     * and 4 a FileProvider camera file. For 1, 2 and 4, a cancelled result shows a message and
     * releases the orientation lock, and an image that cannot be decoded shows its own numbered
     * error toast. Results from activities started with code 0 match no branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen image as a URI in the intent data.
                Uri selectedImageUri = intent.getData();

                Bitmap bitmap = null;

                try {
                    bitmap = decodeUri(selectedImageUri);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                if (bitmap != null) {
                    uploadImage(bitmap);
                } else {
                    make("error 101");
                }
            } else {
                make(getResources().getString(R.string.chatauswahlBildUpdload1));
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else if (requestCode == 2) {

            if (resultCode == RESULT_OK) {

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                Bitmap bitmap = null;
                File imgFile = new File(filePath);
                // decodeUri reads through the content resolver, which also opens file URIs, so the
                // camera file is decoded the same way as a gallery pick.
                if (imgFile.exists()) {
                    Uri test = Uri.fromFile(imgFile);
                    try {
                        bitmap = decodeUri(test);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    uploadImage(bitmap);
                } else {
                    make("error 102");
                }
            } else {
                make(getResources().getString(R.string.chatauswahlBildUpdload1));
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else if (requestCode == 3) {
            Bitmap imageBitmap = (Bitmap) intent.getExtras().get("data");
            if (imageBitmap != null) {
                uploadImage(imageBitmap);
            } else {
                make("error 103");
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {

                Bitmap bitmap = null;
                if (photoFile.exists()) {
                    Uri test = Uri.fromFile(photoFile);
                    try {
                        bitmap = decodeUri(test);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    uploadImage(bitmap);
                } else {
                    make("error 104");
                }
            } else {
                make("Kein Bild ausgewählt");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }


    }

    /**
     * Scales the image so that neither side exceeds 800 pixels, keeping the aspect ratio; height
     * is checked first, then width. Example, 1600 wide and 1200 high: 1200 / 800 = 1.5 gives
     * 1066.67 by 800, then 1066.67 / 800 = 1.333 gives 800 by 600. An image already within 800 on
     * both sides keeps its size.
     */
    public void uploadImage(Bitmap bitmap) {
        float bitmapHeight = (float) bitmap.getHeight();
        float bitmapWidth = (float) bitmap.getWidth();

        final int max = 800;

        if ((int) bitmapHeight > max) {
            float help = bitmapHeight / max;
            bitmapHeight /= help;
            bitmapWidth /= help;
        }
        if ((int) bitmapWidth > max) {
            float help = bitmapWidth / max;
            bitmapHeight /= help;
            bitmapWidth /= help;
        }


        // The int casts drop fractions, so sizes round down, and true asks for filtering while
        // scaling.
        final Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) bitmapWidth, (int) bitmapHeight, true);


        // Preview dialog kept in the field so the upload callbacks can hide it. It shows the
        // scaled bitmap, rotates it in quarter turns and sends it.
        dialog = new Dialog(ChatauswahlActivity.this) {
            private Dialog mydialog;
            // Working copy of the image: rotate replaces it, and send compresses whatever it holds
            // at that moment.
            private Bitmap diabitmap = bitmap2;
            private int rotate = 90;
            private ImageView img;

            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.uploadmg);
                getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                // Reset to the scaled image whenever the dialog's content is created, so rotations
                // start from the image as it was passed in.
                diabitmap = bitmap2;

                img = (ImageView) findViewById(R.id.imageView1);
                img.setImageBitmap(diabitmap);

                // laden3 rotates the preview, and button1 uploads it.
                Button button = (Button) findViewById(R.id.laden3);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotate(v);

                    }
                });

                Button button1 = (Button) findViewById(R.id.button1);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        send(v);
                    }
                });
            }

            // Encodes the current bitmap as JPEG at quality 85, then as Base64 with DEFAULT flags,
            // which inserts line breaks, and posts it as the form field "image".
            public void send(View v) {

                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                client.addHeader("Accept", "application/json");
                client.addHeader("Content-type", "application/json");
                CookieSyncManager.createInstance(ChatauswahlActivity.this.getBaseContext());
                String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
                client.addHeader("Cookie", cookies);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                diabitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);

                byte[] byte_arr = stream.toByteArray();
                String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);

                RequestParams params = new RequestParams();
                params.add("image", image_str);

                new AlertDialog.Builder(_activity).create();
                // Non-cancelable progress dialog with its own cancel button. That button stops the
                // wait by restarting MainActivityNew and finishing this screen.
                final ProgressDialog progressBar = new ProgressDialog(ChatauswahlActivity.this);
                progressBar.setMessage(getResources().getString(R.string.bitteWarten));
                progressBar.setTitle(getResources().getString(R.string.laden));
                progressBar.setCancelable(false);
                progressBar.setCanceledOnTouchOutside(false);
                progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(ChatauswahlActivity.this.getBaseContext(), MainActivityNew.class);
                        myIntent.putExtra("activityfinish", "true");
                        ChatauswahlActivity.this.startActivityForResult(myIntent, 0);
                        System.gc();
                        ChatauswahlActivity.this.finish();
                    }
                });
                progressBar.show();

                client.post("https://" + Conf.servername + "/smartphone/uploadProfilbild2.php",
                        params, new AsyncHttpResponseHandler() {

                            // Success and failure both hide the progress and preview dialogs and
                            // release the orientation lock; they differ only in the toast.
                            @Override
                            public void onSuccess(String response) {
                                make(getResources().getString(R.string.chatauswahlBildUpdload2));
                                progressBar.hide();
                                dialog.hide();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }

                            @Override
                            public void onFailure(Throwable e, String response) {

                                make(getResources().getString(R.string.verbindungsfehler));
                                progressBar.hide();
                                dialog.hide();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        });


            }

            // Each press rotates the preview by 90 degrees with a Matrix and makes a new bitmap
            // with width and height swapped. Example: 800 by 600 becomes 600 by 800, and four
            // presses bring it back to the start.
            public void rotate(View v) {
                Matrix matrix = new Matrix();
                matrix.preRotate(90);
                Bitmap rotatedBitmap = Bitmap.createBitmap(diabitmap, 0, 0, diabitmap.getWidth(), diabitmap.getHeight(), matrix, true);
                diabitmap = rotatedBitmap;
                img.setImageBitmap(diabitmap);
            }


        };

        // The preview cannot be cancelled or closed by touching outside; the back key is handled
        // below instead.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back restarts this activity and finishes the current instance, which discards
                // the preview; other keys are consumed and do nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Intent myIntent = new Intent(_activity.getBaseContext(), ChatauswahlActivity.class);
                    startActivityForResult(myIntent, 0);
                    System.gc();
                    finish();
                }
                return true;
            }
        });

        dialog.setTitle(getResources().getString(R.string.bitteWarten));

        dialog.show();
    }

    /**
     * Two passes over the same URI: the first reads only the image bounds, and the second decodes
     * with a power-of-two sample size. The stream is opened twice because the first pass uses it
     * up, and try-with-resources closes both.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {

        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(in, null, o);
        }

        final int REQUIRED_SIZE = 300;

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Halves the size while both halves stay at 300 or more. Example, 4000 by 3000: 2000 by
        // 1500 (scale 2), then 1000 by 750 (4), then 500 by 375 (8). The next halves, 250 and 187,
        // are below 300, so scale stays 8 and the decoded bitmap is about 500 by 375. If the
        // bounds could not be read, outWidth and outHeight are -1, the loop breaks at once and
        // scale stays 1.
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            // Returns null when the data is not a decodable image; every caller treats null as an
            // error and shows a numbered toast.
            return BitmapFactory.decodeStream(in, null, o2);
        }

    }


    /**
     * Sends device, premium and installer details to checkGcmId.php. The reply sets the badge
     * texts, room counts, shop flags and the ispro flag, or sends the user back to MainActivityNew
     * when it reports a problem.
     */
    public void checkGcmId() {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-type", "application/json");

        // createInstance(...).sync() sets up the legacy sync manager and asks for a cookie sync
        // before the cookie is read.
        CookieSyncManager.createInstance(_activity).sync();
        String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
        client.addHeader("Cookie", cookies);


        final RequestParams params2 = new RequestParams();


        String deviceid = "0";

        // Without a telephony service the placeholder "0" stays; getDeviceId itself may also
        // return null.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            deviceid = telephonyManager.getDeviceId();

        // An id shorter than 5 characters, "0" and null included, is replaced by a Google account
        // name that matches the email pattern. With several matches the last one wins, and with
        // none the id stays as it was. Exceptions while reading accounts are swallowed.
        if (deviceid == null || deviceid.length() < 5) {
            try {
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                AccountManager accountManager = AccountManager.get(getBaseContext());
                Account[] accounts = accountManager.getAccountsByType("com.google");
                for (Account account : accounts) {
                    if (emailPattern.matcher(account.name).matches()) {
                        final String possibleEmail = account.name;
                        deviceid = possibleEmail;
                    }
                }
            } catch (Exception e) {
            }
        }

        params2.add("deviceid", deviceid);

        // isPro is sent as "1" only when the stored flag contains "true".
        if (prefs.getString("ispro", "false").contains("true")) {
            params2.add("isPro", "1");
        } else {
            params2.add("isPro", "0");
        }

        // The installer of the premium package is reported, or "unknown" when the platform has no
        // record of one. No installer field is sent when the package is absent.
        if (isPackageInstalled("zenrero.chat.pro", _activity)) {

            String installer = getPackageManager().getInstallerPackageName("zenrero.chat.pro");
            if (installer == null) {
                installer = "unknown";
            }
            if (installer != null) {
                params2.add("installer", installer);
            }
        }

        client.post("https://" + Conf.servername + "/smartphone/checkGcmId.php", params2,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {

                        // The badge buttons are looked up in this activity's layout when the reply
                        // arrives.
                        final Button buttonChatanfrage = (Button) findViewById(R.id.buttonChatanfrage);
                        final Button buttonMatch = (Button) findViewById(R.id.ButtonMatch);
                        final Button buttonHerz = (Button) findViewById(R.id.ButtonHerz);

                        try {


                            // Every field read with getString is required: a missing one throws
                            // JSONException, and the catch at the end skips all later updates,
                            // badges and premium checks included. The anzahlG counters are
                            // assigned before the shop block.
                            JSONObject myObject = new JSONObject(response);
                            final String success = myObject.getString("success");
                            final String chatanfragen = myObject.getString("chatanfragen");
                            final String match = myObject.getString("match");
                            final String cpoint = myObject.getString("cpoint");

                            anzahlG1 = myObject.getString("anzahlG1");
                            anzahlG2 = myObject.getString("anzahlG2");
                            anzahlG3 = myObject.getString("anzahlG3");
                            anzahlG4 = myObject.getString("anzahlG4");
                            anzahlG5 = myObject.getString("anzahlG5");
                            anzahlG6 = myObject.getString("anzahlG6");
                            anzahlG7 = myObject.getString("anzahlG7");
                            anzahlG8 = myObject.getString("anzahlG8");
                            anzahlG9 = myObject.getString("anzahlG9");
                            anzahlG10 = myObject.getString("anzahlG10");
                            anzahlG11 = myObject.getString("anzahlG11");
                            anzahlG12 = myObject.getString("anzahlG12");
                            anzahlG13 = myObject.getString("anzahlG13");
                            anzahlG14 = myObject.getString("anzahlG14");
                            anzahlG15 = myObject.getString("anzahlG15");

                            rate = myObject.getString("rate");

                            boolean boughtpro = false;
                            try {
                                JSONObject jsonhelp = myObject.getJSONObject("shop");
                                // Shop ids: id1 sets smileypaket, id2 sets noads and id3 marks a
                                // premium purchase. putString with null removes the key, so later
                                // reads get their defaults, for example "false" in onCreate's ad
                                // check. Any failure in this block shows "fail3" and leaves
                                // boughtpro false.
                                if (jsonhelp.getString("id1").equals("1")) {
                                    editor.putString("smileypaket", "true");
                                    editor.commit();
                                } else {
                                    editor.putString("smileypaket", null);
                                    editor.commit();
                                }
                                if (jsonhelp.getString("id2").equals("1")) {
                                    editor.putString("noads", "true");
                                    editor.commit();
                                } else {
                                    editor.putString("noads", null);
                                    editor.commit();
                                }
                                if (jsonhelp.getString("id3").equals("1")) {
                                    boughtpro = true;
                                }

                            } catch (Exception e) {
                                make("fail3");
                            }


                            final int cpointInt = Integer.parseInt(cpoint);



                                // An installed premium package grants premium only when its
                                // installer name contains one of the two store package names;
                                // otherwise the flag is removed and a toast appears. Without the
                                // package, a shop purchase (id3) also grants it, and when neither
                                // holds the flag is removed. When the flag turns on,
                                // MainActivityNew is restarted and this screen finishes; if it was
                                // already on, nothing more happens.
                                if (isPackageInstalled("zenrero.chat.pro", _activity)) {
                                    String installer = getPackageManager().getInstallerPackageName("zenrero.chat.pro");
                                    if (installer == null) {
                                        installer = "null";
                                    }
                                    if (installer.contains("com.android.vending") || installer.contains("com.google.android.feedback")) {
                                        if (prefs.getString("ispro", "false").contains("true") == false) {
                                            editor.putString("ispro", "true");
                                            editor.commit();
                                            Intent myIntent = new Intent(getListView().getContext(),
                                                    MainActivityNew.class);
                                            myIntent.putExtra("activityfinish", "true");
                                            startActivityForResult(myIntent, 0);
                                            System.gc();
                                            finish();

                                        }
                                    } else {
                                        make("Chatro Premium Upgrade failed, not bought");
                                        editor.putString("ispro", null);
                                        editor.commit();
                                    }
                                } else if(boughtpro){
                                    if (prefs.getString("ispro", "false").contains("true") == false) {
                                        editor.putString("ispro", "true");
                                        editor.commit();
                                        Intent myIntent = new Intent(getListView().getContext(),
                                                MainActivityNew.class);
                                        myIntent.putExtra("activityfinish", "true");
                                        startActivityForResult(myIntent, 0);
                                        System.gc();
                                        finish();

                                    }
                                }else{
                                    editor.putString("ispro", null);
                                    editor.commit();
                                }



                            // success "1" updates the request and match badges, leaving each blank
                            // when its count is 0 or less. Any other value shows "gcmerror" and
                            // sends the user to MainActivityNew, and "2" adds a chatauswahl1 toast
                            // first.
                            if (success.equals("1")) {
                                if (Integer.parseInt(chatanfragen) > 0) {
                                    buttonChatanfrage.setText("" + chatanfragen);
                                } else {
                                    buttonChatanfrage.setText("");
                                }
                                if (Integer.parseInt(match) > 0) {
                                    buttonMatch.setText("" + match);
                                } else {
                                    buttonMatch.setText("");
                                }
                            } else {
                                if(success.equals("2")) make(getResources().getString(R.string.chatauswahl1));
                                make("gcmerror");
                                Intent myIntent1 = new Intent(_activity.getBaseContext(), MainActivityNew.class);
                                myIntent1.putExtra("activityfinish", "true");
                                startActivityForResult(myIntent1, 0);
                                System.gc();
                                finish();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }



                    }

                    // Network failures change nothing, so the badges and counters keep their
                    // earlier values.
                    @Override
                    public void onFailure(Throwable e, String response) {


                    }
                });
    }

    /**
     * Two-step prompt: a non-cancelable question, then a star rating. A rating above 3 opens the
     * store page of the premium package if it is installed, or of the base package otherwise; 3 or
     * less opens FeedbackActivity. After Ok, askRateCount becomes 9999999, above the 100000 limit
     * in onCreate, so no more prompts follow. The negative buttons leave the counter as it is for
     * the next milestone.
     */
    public void askRate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setMessage(getResources().getString(R.string.chatauswahl2)).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.chatauswahl3), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final RatingBar ratingbar = new RatingBar(_activity);
                        final LinearLayout ratinglayout = new LinearLayout(_activity);
                        // Whole-star steps, so the rating is a whole number, and only 4 or more
                        // counts as above 3.
                        ratingbar.setStepSize(1);
                        ratinglayout.addView(ratingbar);

                        new AlertDialog.Builder(ChatauswahlActivity.this)
                                .setTitle(getResources().getString(R.string.chatauswahl3))
                                .setView(ratinglayout)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        final double rating = ratingbar.getRating();

                                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                                        if (rating > 3) {
                                            if (isPackageInstalled("zenrero.chat.pro", _activity)) {
                                                intent.setData(Uri.parse("market://details?id=zenrero.chat.pro"));
                                            } else {
                                                intent.setData(Uri.parse("market://details?id=zenrero.chat"));
                                            }
                                            startActivity(intent);
                                        } else {
                                            final Intent myIntent = new Intent(getListView().getContext(),
                                                    FeedbackActivity.class);
                                            startActivityForResult(myIntent, 0);
                                        }
                                        editor.putString("askRateCount", "9999999");
                                        editor.commit();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Canceled.
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.chatauswahl4), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * turned into false.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * versionCode of the package, or 0 when it is not installed.
     */
    private int getPackageVersion(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        int version = 0;
        try {
            version = pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Makes a unique empty JPEG file in the app's external pictures folder. createTempFile inserts
     * random digits between the prefix and ".jpg", so two calls in the same second still get
     * different names. If getExternalFilesDir returns null because the storage is unavailable,
     * createTempFile uses the system temp directory instead.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The path is kept in mCurrentPhotoPath, and the returned File is the one the camera
        // writes to.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

}
