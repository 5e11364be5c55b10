package zenrero.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewProfilActivity extends Activity {

	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	
	String deviceid;
	
	/** Referenz auf diese Activity. */
	Activity _activity;

	/**
	 * Parameterklasse für HTTP-Request.
	 * In dieser Klasse werden alle Parameter definiert, die mit einem Request
	 * verschickt werden.
	 */
	RequestParams params = new RequestParams();

	/** Progress-Dialog, während die Userdaten vom Server geladen werden. */
	ProgressDialog progressBar;

	/** Progress-Dialog, wenn der Button gedrückt worden ist. */
	ProgressDialog progressBar2;

	/** Ergebnis der Abfrage; on2 sendet es erneut, falls es während der Pause kam. */
	Intent ergebnis;

	/** Kann verwendet werden, um festzustellen, ob eine Broadcast Receiver attached/registered ist. */
	private boolean isReceiverRegistered = false;

	/** Broadcast-Receiver, wartet auf NEW_GCM-Broadcasts. */
	private BroadcastReceiver receiver;

	/**
	 * Enthält die Google-Cloud-Registration-ID.
	 * Es wird gecheckt, ob die ID bereits existiert.
	 */
	String regId;

	/** private Variablen für Datum-Auswahl. */
	private int year, month, day;
	/** Definiert das Feld, wo das Datum steht. */
	private EditText bday;

	/** Methode, welche die Activity baut-auf. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		_activity = this;
		/** Shared Preferences beziehen. */
		prefs = getSharedPreferences("Chatro", Context.MODE_PRIVATE);
		editor = prefs.edit();
		setContentView(R.layout.profil);		
		getWindow().setBackgroundDrawableResource(R.drawable.start2);
		/** GCM-Manifest checken. */
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		/** Auf neusten Coookie-Stand bringen. */
		CookieSyncManager.createInstance(getBaseContext());
		/** Date-Picker implementieren, wenn auf das Date-Feld gedrückt worden ist. */
		bday = (EditText) _activity.findViewById(R.id.bday);
		bday.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		           case MotionEvent.ACTION_DOWN: {
		                bday(v);
		              break;
		            }
		         }
		       return true;
			}
		});
		/** Geräte-ID abfragen; fehlt sie oder ist sie zu kurz, wird die Mail-Adresse des Google-Kontos verwendet. */
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm != null) {
	    	deviceid = tm.getDeviceId();
	    }
	    if (deviceid != null) {
	    	int l = deviceid.length();
	    	try {
			if (l < 5) {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
				Account[] accounts = AccountManager.get(getBaseContext()).getAccountsByType("com.google");
				for (Account account : accounts) {
				    if (emailPattern.matcher(account.name).matches()) {
				    	String possibleEmail = account.name;
		                deviceid = possibleEmail;
				    }
				}	
			}
	    	} catch (Exception e) {
	    	}
	    } else {
	    	try {
	    	Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
			Account[] accounts = AccountManager.get(getBaseContext()).getAccountsByType("com.google");
			for (Account account : accounts) {
			    if (emailPattern.matcher(account.name).matches()) {
			    	String possibleEmail = account.name;
	                deviceid = possibleEmail;
			    }
			}
	    	} catch (Exception e) {
		    	}
	    }
	}
	
	/**
	 * Methode wird beim Schließen dieser View durchlaufen.
	 * Broadcast Receiver wird abgemeldet und hiermit die Resourcen freigegeben.
	 */
	 @Override
	 protected void onDestroy() {
        super.onDestroy();
              if (isReceiverRegistered) {
              try {
                     unregisterReceiver(receiver);
              } catch (IllegalArgumentException e) {
              }  
              isReceiverRegistered = false;
       }
	 }
	 
	 /**
	  * Methode wird durchlaufen, wenn die View pausiert wird.
	  * Hier wird der Reciever abgemeldet, um Resourcen freizugeben.
	  */
	 @Override
	 protected void onPause() {
         super.onPause();
               if (isReceiverRegistered) {
               try {
                      unregisterReceiver(receiver);
               } catch (IllegalArgumentException e) {
               }  
               isReceiverRegistered = false;
        }
	 }
	
	 /**
		 * Definiert den DatePicker.
		 * Start ist bei 1990.01.01.
		 * Date-Picker wird angezeigt auf dem Bildschirm.
		 */
		@SuppressWarnings("deprecation")
		public void bday(View v) {
			year = 1990;
			month = 00;
			day = 01;
			Context context = this;

        if (isBrokenSamsungDevice()) {
            context =  new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, pickerListener, year, month, day);
		datePickerDialog.show();
		}
		
		/**
		 * Methode gibt aus, ob es ein Samsung-Modell ist, was nicht richtig unterstützt wird.
		 */
		private static boolean isBrokenSamsungDevice() {
	        return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
	                && isBetweenAndroidVersions(
	                        Build.VERSION_CODES.LOLLIPOP,
	                        Build.VERSION_CODES.LOLLIPOP_MR1));
	    }
		
		/**
		 * Prüft, ob die Android-Versionsnummer des Geräts zwischen min und max liegt.
		 */
		private static boolean isBetweenAndroidVersions(int min, int max) {
		     return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
		}
	 
	
		/**
		 * Nach Drücken des Buttons für Daten-Eigabe, welches hiermit verschickt wird
		 * zum Server.
		 */
	public void login(View v) {
		Spinner spinnergeschlecht = (Spinner) _activity.findViewById(R.id.geschlecht);
		String geschlecht = "";
		if(spinnergeschlecht.getSelectedItemPosition() == 1 ) {
			geschlecht = "Männlich";
		}
		if(spinnergeschlecht.getSelectedItemPosition() == 2 ) {
			geschlecht = "Weiblich";
		}
		String stringbday = bday.getText().toString();
		
		if(uberprufen(stringbday.toString(), geschlecht) == null) {
			progressBar2.show();
			if(checkInternetConnection(_activity)) {
				/** HTTP-Client für Abfrage definieren. */
				AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
				client.addHeader("Accept", "application/json");
				client.addHeader("Content-type", "application/json");
				/** Sync-Manager neu registrieren. */
				CookieSyncManager.createInstance(getBaseContext());
				/** Letzten Session-Cookie-Stand auslesen. */
				String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
				/** Session-Cookie hinzufügen. */
				client.addHeader("Cookie", cookies);  
				params = new RequestParams();

				/** Parameter hinzufügen ans Server-Skript. */
				params.add("geburtsdatum", stringbday);
				params.add("geschlecht", geschlecht);
				/** Post wird zum Server verschickt. */
				client.post("https://"+Conf.servername+"/smartphone/addprofilNewPart1.php", params, new AsyncHttpResponseHandler() {
					/** Falls Success-Variable ausgegeben wird, wird die Methode ausgeführt... */
					@Override
					public void onSuccess(String response) {
						progressBar2.hide();
						/** Frage benutzername ab. */
						prefs.getString("username", null);
						int status = -1;
					    try {
					    JSONObject result = new JSONObject(response);
					    /** Status-Code auslesen. */
					    status = result.getInt("status");
					    } catch (JSONException e) {
					      e.printStackTrace();
					      onFailure(e, response);
					    }
					    /** Fehlermeldung anzeigen. */
					    if(status == 4) {
					    	make2(getResources().getString(R.string.newProfilError5));
					    } 
					    /** Profil wurde erfolgreich angelegt. */
					    if(status == 1) {
					    	progressBar.show();
					    	/** Frage Userdaten ab vom Server. alle 1s. */
					    	Userdata.getDataFromServer(_activity, getBaseContext());
							/** Liegt nach 15 Versuchen noch kein Geschlecht vor, wird statt des
							 * Erfolgs-Broadcasts ein Fehler-Broadcast (gleicher Receiver) gesendet. */
							final int maxDuration = 15;
							Thread t2 = new Thread(new Runnable() {
				                public void run() {
				                	int i = 0;
				                	int stop = 0;
				                	/** Nimm das aktuelle Geschlecht. das darf nicht null sein. */
				                	while((prefs.getString("geschlecht", "null").equals("null")) && stop < 1) {
				                    try {
				                        Thread.sleep(1000);
				                    } catch (InterruptedException e) {
				                        e.printStackTrace();
				                    }
				                	Userdata.getDataFromServer(_activity, getBaseContext());
				                	if(++i > maxDuration) {
				                		stop = 1;
				                	}
				                }
				            	if(stop < 1) {
						    	/** Wenn das ausgegeben wird, wird die Activity beendet. */	
						    	Intent broadcast = new Intent();
							    broadcast.setAction("NEW_GCM");
							    broadcast.putExtra("profilfinish", "true");
							    ergebnis = broadcast;
							    _activity.sendBroadcast(broadcast);
				            	} else {
				            	/** Die Daten konnten nicht abgefragt werden, eine Fehlermeldung wird angezeigt. */
				            	Intent broadcast = new Intent();
							    broadcast.setAction("NEW_GCM");
							    broadcast.putExtra("noprofil", "true");
							    ergebnis = broadcast;
							    _activity.sendBroadcast(broadcast);
				            	}
				            }
				            });
							t2.start();
				    	}
					    /** Fehlermeldung anzeigen. */
					    if(status == 2) {
					    	make2(getResources().getString(R.string.newProfilError1));
					    } 
					    /** Fehlermeldung anzeigen. */
					    if(status == 3) {
					    	make2(getResources().getString(R.string.newProfilError2));
					    } 
					}
					
					/**
					 * Falls Server nicht erreichbar ist, wird folgender Fehler angezeigt
					 * und die App wird geschlossen.
					 */
					@Override
					public void onFailure(Throwable e, String response) {	  
						progressBar2.dismiss();
						  android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(_activity);
							builder.setMessage(getResources().getString(R.string.verbindungsfehler))
							       .setCancelable(false)
							       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							           public void onClick(final DialogInterface dialog, final int id) {
							        	   Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
							        	   myIntent.putExtra("activityfinish", "true");
							        	   startActivityForResult(myIntent, 0);
							        	   System.gc();
							        	   finish();
							           }
							       });
							android.app.AlertDialog alert = builder.create();
							alert.show();
					  }
				});
			} else {
				/** Fehlerdialog bei fehlender Internetverbindung. */
				progressBar2.dismiss();
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(_activity);
				builder.setMessage(getResources().getString(R.string.verbindungsfehler))
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			        	   Intent intent = new Intent(Intent.ACTION_MAIN);
			        	   intent.addCategory(Intent.CATEGORY_HOME);
			        	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	   startActivity(intent);
			        	   finish();
			           }
			       });
				android.app.AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			String alert1 = uberprufen(stringbday, geschlecht);
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(_activity);
			builder.setMessage(alert1)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		           }
		       });
			android.app.AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Die Methode wird ausgeführt, wenn die View angezeigt wird.
	 */
	@Override
	public void onResume() {
		super.onResume();
		on2();
	}
	
	/*
	 * Methode, um die Geburtstag und Geschlecht-Variablen zu kontrollieren,
	 * bevor sie verschickt werden.
	 */
	public String uberprufen(String bady, String geschlecht) {
		/** Geschlecht-Spinner definieren... */
		Spinner spinnergeschlecht = (Spinner) _activity.findViewById(R.id.geschlecht);
		if(bday == null) {
			return getResources().getString(R.string.newProfilError3);
		}
		if(geschlecht == null) {
			return getResources().getString(R.string.newProfilError4);
		}
		if(bday.length() < 3) {
			return getResources().getString(R.string.newProfilError3);
		}
		if(spinnergeschlecht.getSelectedItemPosition() < 1 ) {
			return getResources().getString(R.string.newProfilError4);
		}
		return null;
	}
	
	/**
	 * Bekomme GCM-ID oder registriere sie neu.
	 */
	public void on2() {
		/** Nehme die registration-id. */
		regId = GCMRegistrar.getRegistrationId(this);
		/** Überprüfe, ob die registration id bereits existiert. Also ob das Handy dem
		 * GCM-Server bereits gemeldet wurde.
		 */
		if (regId.equals("")) {
			/** Übergabe der Project Number bei Aufruf der Methode.*/
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} 
		/** 
		 * Initilisere Broadcast receiver für NEW_GCM-Broadcasts.
		 */
		if(isReceiverRegistered == false) {
		     IntentFilter filter = new IntentFilter();
		     /** Intent Filter auf folgenden Name setzen. */
		     filter.addAction("NEW_GCM");
		     receiver = new BroadcastReceiver() {
			  /** Wenn Broadcast ankommt... */
		      @Override
		      public void onReceive(Context context, Intent intent) {
		    	 try {
		    		 final String profilfinish = intent.getStringExtra("profilfinish");
		    		 final String noprofil = intent.getStringExtra("noprofil");
		    		 /** Wenn die Profildaten geladen wurden... */
		    		 if(profilfinish != null) {
		    			 /** Progress Dialog beenden. */
		    			 progressBar.dismiss();
		    			 ergebnis = null;
		    			 /** Start Chatauswahl-Activity, weil Profildaten vorliegen. */
		    			Intent myIntent = new Intent(getBaseContext(), ChatauswahlActivity.class);
		    			myIntent.putExtra("addChatrooms", "true");
		    			startActivityForResult(myIntent, 0);
		    			System.gc();
		    			finish();
		    		 } 
		    		/** Wenn die Daten vom Server nicht abgefragt werden konnten... */
		    		 if(noprofil != null) {
		    			 /** Progress Dialog beenden. */
		    			 progressBar.hide();
		    			 ergebnis = null;
		    			 /** Fehlerdialog anzeigen, wegen Fehler bei Serverabfrage... */
		    			 android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(_activity);
		    				builder.setMessage(getResources().getString(R.string.verbindungsfehler))
		    				       .setCancelable(false)
		    				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    				           public void onClick(final DialogInterface dialog, final int id) {
		    				        	   Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
		    				        	   myIntent.putExtra("activityfinish", "true");
		    				        	   startActivityForResult(myIntent, 0);
		    				        	   System.gc();
		    				        	   finish();
		    				           }}); 
		    				android.app.AlertDialog alert = builder.create();
		    				alert.show();
		    		 }
		    	 } catch (Exception e) {
		    	 }
			}
		    };
		    registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
		    isReceiverRegistered = true;			
		}
		/** Progress-Dialogs einmal definieren, damit ein angezeigter Dialog beim Fortsetzen bleibt. */
		if (progressBar == null) {
			progressBar = ProgressDialog.show(this, getResources().getString(R.string.bitteWarten),getResources().getString(R.string.laden));
			progressBar.setCancelable(false);
			progressBar.hide();
			progressBar2 = ProgressDialog.show(this, getResources().getString(R.string.bitteWarten),getResources().getString(R.string.laden));
			progressBar2.setCancelable(false);
			progressBar2.hide();
		}
		/** Ein Ergebnis, das während der Pause kam, erneut senden. */
		if (ergebnis != null) {
			sendBroadcast(ergebnis);
		}
	}
	
	/** 
	* Ausgabe an den User, ob er die App wirklich verlassen will.
	* Logout erfolgt gleichzeitig. 
	*/
	public void backButton(View v) {
		/** Erstelle Dialog für Log-Out. */
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(_activity);
		/** Passend wird Text übersetzt. */
		builder.setMessage(getResources().getString(R.string.bistdusicher))
		       .setCancelable(false)
		       .setPositiveButton(getResources().getString(R.string.newProfilLogout), new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   /** Dieser Block definiert, was passieren soll, wenn Logout gedrückt worden ist. */
		        	   /** HTTP Client für log-out. */
		   			AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		   			client.addHeader("Accept", "application/json");
		   			client.addHeader("Content-type", "application/json");
		   			String cookies = CookieManager.getInstance().getCookie("http://" + Conf.servername);
		   			client.addHeader("Cookie", cookies); 
		   			RequestParams params = new RequestParams();
		   			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(NewProfilActivity.this);
		   			final ProgressDialog progressBarBan = ProgressDialog.show(NewProfilActivity.this, getResources().getString(R.string.bitteWarten),getResources().getString(R.string.laden));
		   		        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		   		        public void onClick(DialogInterface dialog, int which) {
		   		        	progressBarBan.hide();
		   		        }
		   			});
		   			alert.setCancelable(false);
		   			/** Progress-Dialog zeigen, dass auf Server gewartet wird. */
		   			progressBarBan.setCancelable(false);
		   			progressBarBan.show();
		   			/** Post-Request (logoutNew.php). */
		   			client.post("https://"+Conf.servername+"/smartphone/logoutNew.php", params , new AsyncHttpResponseHandler() {
		   				@Override
		   				public void onSuccess(String response) {
		   			    	progressBarBan.hide();
		   			    	/** Lösche Cookies. */
		   			    	CookieManager.getInstance().removeAllCookie();
		   			    	Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
		   		        	   myIntent.putExtra("activityfinish", "true");
		   		        	   startActivityForResult(myIntent, 0);
		   		        	   System.gc();
		   		        	   finish();
		   			    }
		   				@Override
		   			    public void onFailure(Throwable e, String response) {
		   			    	/* Fehlertoast anzeigen. */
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
		android.app.AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Methode, die das Datum verändert, sobald der DatePicker ausgefüllt worden ist.
	 */
	private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			// Show selected date //
			bday.setText(new StringBuilder().append(day)
					.append(".").append(month + 1).append(".").append(year));
		}
	};
	
	/**
	 * Überprüft, ob das Handy eine Internetverbindung hat.
	 */
	public static boolean checkInternetConnection(Activity act) {
	    ConnectivityManager conMgr = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (conMgr.getActiveNetworkInfo() != null
	    		&& conMgr.getActiveNetworkInfo().isAvailable()
	    		&& conMgr.getActiveNetworkInfo().isConnected()) {
	    	return true;
	    } else {
	    	return false;
	    }
	}
	
	/**
	 * Wenn in dieser View der Zurück-Buttonm gedrückt worden ist,
	 * wird die App in den Hintergrund geschoben.
	 */
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            _activity.moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	
	/**
	 * Initialisiert einen Toast.
	 */
	public void make(String toast) {
		/** Toast initialisieren und Text anzeigen. */
		Toast.makeText(this, "" + toast, Toast.LENGTH_LONG).show();
	}
	/**
	 * Zeigt einen Dialog mit der übergebenen Meldung an.
	 */
	public void make2(String toast) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(_activity);
		builder.setMessage(toast)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		           }
		       });
		android.app.AlertDialog alert = builder.create();
		alert.show();
	}
}
