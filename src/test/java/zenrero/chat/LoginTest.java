/*
 * Tests the login screen in three cases: submitting with the keyboard, leaving while the request
 * runs, and a wrong password followed by the switch to registration. eingeben registers with GCM,
 * opens the screen and fills both fields before each test acts.
 */
package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LoginTest extends AblaufTest {

	LoginActivity eingeben(String name, String passwort) {
		GCMRegistrar.register(app);
		LoginActivity login = auf(LoginActivity.class);
		((EditText) login.findViewById(R.id.benutzername)).setText(name);
		((EditText) login.findViewById(R.id.passwort)).setText(passwort);
		return login;
	}

	@Test
	public void anmeldenMitDerTastatur() throws Exception {
		Nutzer n = anderer("1.1.1990", "Männlich");
		LoginActivity login = eingeben(n.name, PASSWORT);
		((EditText) login.findViewById(R.id.passwort)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		folge(ChatauswahlActivity.class);
		Nutzer hier = aufGeraet();
		// The device gets its own session cookie, distinct from the one made for this user, yet
		// the server maps it to the same name.
		assertNotEquals(n.cookie, hier.cookie);
		assertEquals(n.name, hier.post("smartphone/getUsernameNew.php").getString("username"));
		assertEquals(n.name, prefs().getString("username", null));
		assertEquals("m", prefs().getString("geschlecht", null));
		// data.txt holds the name wrapped in three single quotes on each side.
		assertEquals("'''" + n.name + "'''", new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "Chatro/data.txt").toPath()), "UTF-8"));
	}

	@Test
	public void weggehenWaehrendDesLadens() throws Exception {
		Nutzer n = anderer("1.1.1990", "Männlich");
		LoginActivity login = eingeben(n.name, PASSWORT);
		login.login(null);
		// Waiting for the progress dialog makes sure the screen is left in the middle of the
		// request.
		warte(() -> login.progressBar.isShowing());
		wegBis(() -> prefs().getString("username", null) != null);
		naechste(ChatauswahlActivity.class);
		// Leaving mid-request still reaches the chat list and leaves no dialog behind.
		keinDialog();
	}

	@Test
	public void falschesPasswortUndZurRegistrierung() throws Exception {
		Nutzer n = anderer("1.1.1990", "Männlich");
		LoginActivity login = eingeben(n.name, PASSWORT + "x");
		login.login(null);
		meldung(text(R.string.loginBenutzerOrPwWrong));
		login.reg(null);
		naechste(RegActivity.class);
	}
}
