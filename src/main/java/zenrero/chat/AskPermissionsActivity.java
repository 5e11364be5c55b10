/*
 * Gates the start of the app on five runtime permissions: phone state, external storage read and
 * write, accounts and camera. onCreate shows a title-less splash layout. If all five are already
 * granted, it starts MainActivityNew and finishes; otherwise it asks for all five under request
 * code 111. The answer arrives in onRequestPermissionsResult, which opens MainActivityNew when
 * everything is granted and otherwise shows the explanation dialog from make2. Pressing that
 * dialog's OK button also opens MainActivityNew, so the app goes on after a refusal too.
 */
package zenrero.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

public class AskPermissionsActivity extends Activity {
    public SharedPreferences.Editor editor;
    public SharedPreferences prefs;
    Activity activity;
    RequestParams params = new RequestParams();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activity = this;

        // Preferences are opened under the name Chatro in private mode, and one editor for them is
        // created here and kept in a field.
        prefs = this.getSharedPreferences("Chatro", Context.MODE_PRIVATE);
        editor = prefs.edit();

        setContentView(R.layout.startapp);
        getWindow().setBackgroundDrawableResource(R.drawable.start2);


        // If even one of the five is missing, all five are requested again. When all are already
        // granted, MainActivityNew opens at once.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED

                || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED

                || ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {


            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_PHONE_STATE)

                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)

                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.GET_ACCOUNTS)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CAMERA)
                    ) {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.GET_ACCOUNTS,
                                Manifest.permission.CAMERA
                        },
                        111);

            } else {

                // Request the permissions and show an explanation to the user.


                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.GET_ACCOUNTS,
                                Manifest.permission.CAMERA

                        },
                        111);

                // In the rationale case the explanation dialog opens right away, alongside the
                // system request rather than after it.
                make2(getResources().getString(R.string.permissionsPhone));


            }
        } else {
            // With all five granted the splash is skipped, and finish removes this activity so
            // Back does not lead back to it.
            startActivityForResult(new Intent(getBaseContext(), MainActivityNew.class), 0);
            finish();
        }
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 111, the one passed to requestPermissions in onCreate, is handled; any other
        // code does nothing.
        switch (requestCode) {

            case 111: {

                // Results are index-aligned with the array sent in onCreate: 0 phone state, 1
                // write storage, 2 read storage, 3 accounts, 4 camera. An empty array, as when the
                // request is interrupted, fails the length test and leads to the dialog.
                if (grantResults.length > 3 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[4] == PackageManager.PERMISSION_GRANTED) {
                    Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
                    startActivityForResult(myIntent, 0);
                    System.gc();
                    finish();
                } else {
                    make2(getResources().getString(R.string.permissionsPhone));
                }
                return;
            }

        }

    }

    /**
     * Shows a long toast; "" + e turns a null argument into the text null instead of passing null
     * on.
     */
    public void make(String e) {
        Toast.makeText(this, "" + e, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows e in a dialog that Back and outside taps cannot dismiss, so OK is its only exit. OK
     * opens MainActivityNew and finishes this activity whatever the permission result was. If
     * building or showing the dialog throws, the same text falls back to a toast through make.
     */
    public void make2(String e) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(e).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent myIntent = new Intent(getBaseContext(), MainActivityNew.class);
                    startActivityForResult(myIntent, 0);
                    System.gc();
                    finish();
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception f) {
            make(e);
        }
    }


}
