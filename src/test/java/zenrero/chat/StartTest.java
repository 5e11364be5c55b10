/*
 * Checks where the start screen leads. Without a user it goes to login; with a session it goes to
 * the chat list. A denied permission leads to the permission request. Pausing and resuming while
 * connecting must still connect only once. A GCM id that the server has given to another account
 * must be replaced by a new one.
 */
package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AblaufTest {

	@Test
	public void ohneNutzerZumLogin() {
		starte(MainActivityNew.class);
		weiter(LoginActivity.class);
	}

	@Test
	public void mitSitzungZurChatliste() throws Exception {
		Nutzer n = angemeldet("1.1.1990", "Männlich");
		starte(MainActivityNew.class);
		ChatauswahlActivity liste = weiter(ChatauswahlActivity.class);
		assertEquals(n.name, prefs().getString("username", null));
	}

	@Test
	public void zurueckBeimVerbindenVerbindetEinmal() throws Exception {
		angemeldet("1.1.1990", "Männlich");
		// setup runs the whole lifecycle, so the connection starts right away.
		ActivityController<MainActivityNew> start = Robolectric.buildActivity(MainActivityNew.class).setup();
		warte(() -> start.get().progressBar2.isShowing());
		start.pause().resume();
		// Counts distinct dialogs still showing. A second progress dialog opened by the resume
		// would make this 2.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
		naechste(ChatauswahlActivity.class);
		// Waits two seconds, long enough for a second connection to start another screen, before
		// checking that none did.
		long ende = System.currentTimeMillis() + 2000;
		warte(() -> System.currentTimeMillis() > ende);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void ohneBerechtigungZurAbfrage() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		// Android destroys an activity that finishes in onCreate without resuming it.
		Robolectric.buildActivity(MainActivityNew.class).create();
		naechste(AskPermissionsActivity.class);
	}

	@Test
	public void falscheGcmIdWirdErsetzt() throws Exception {
		Nutzer n = angemeldet("1.1.1990", "Männlich");
		String alt = GCMRegistrar.getRegistrationId(app);
		// Another account takes this device's registration id, so the server answers status 0.
		nutzer(alt, "1.1.1990", "Weiblich");
		auf(MainActivityNew.class);
		folge(MainActivityNew.class);
		folge(ChatauswahlActivity.class);
		String neu = GCMRegistrar.getRegistrationId(app);
		assertNotEquals(alt, neu);
		// The server now sends this user's pushes to the new id.
		anderer("1.1.1990", "Weiblich").post("smartphone/sendMessage.php", "chatpartner", n.name, "message", "Hallo");
		// The message to this user is delivered as exactly one push, which shows the server now
		// holds the new id.
		assertEquals(1, pushesZustellen());
	}
}
