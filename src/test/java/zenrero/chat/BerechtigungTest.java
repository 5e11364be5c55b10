/*
 * Checks the screen that asks for the app's five permissions, with the system's answer handed
 * straight to its result callback: whether all are granted, all were granted before, or only the
 * phone permission is granted, MainActivityNew must be started next.
 */
package zenrero.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class BerechtigungTest extends AblaufTest {
	/**
	 * Must be in the exact order the screen requests them, since assertArrayEquals compares order
	 * too.
	 */
	static final String[] ALLE = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA };

	AskPermissionsActivity fragen() {
		// AppTest.verbinden grants all of them, so they are denied here, or the screen would not
		// ask.
		shadowOf(app).denyPermissions(ALLE);
		AskPermissionsActivity frage = auf(AskPermissionsActivity.class);
		PermissionsRequest anfrage = shadowOf(frage).getLastRequestedPermission();
		// 111 is the request code the callbacks below must use.
		assertEquals(111, anfrage.requestCode);
		assertArrayEquals(ALLE, anfrage.requestedPermissions);
		// The system's permission dialog.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
		return frage;
	}

	@Test
	public void alleErteiltZumStart() {
		AskPermissionsActivity frage = fragen();
		// Granted before the callback too, so the screen sees the same state in the callback and
		// in a later check of the permissions.
		shadowOf(app).grantPermissions(ALLE);
		frage.onRequestPermissionsResult(111, ALLE, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		naechste(MainActivityNew.class);
	}

	@Test
	public void alleSchonErteiltGehtWeiter() {
		// Nothing is denied here, so the screen must go on without asking.
		auf(AskPermissionsActivity.class);
		naechste(MainActivityNew.class);
	}

	@Test
	public void eineVerweigertErklaertUndGehtWeiter() {
		AskPermissionsActivity frage = fragen();
		// Only READ_PHONE_STATE ends up granted; the screen must show the permissionsPhone
		// message, and its OK leads on.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		frage.onRequestPermissionsResult(111, ALLE, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		meldung(text(R.string.permissionsPhone)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		naechste(MainActivityNew.class);
	}
}
