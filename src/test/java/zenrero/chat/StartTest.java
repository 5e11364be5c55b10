package zenrero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest extends AppTest {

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
}
