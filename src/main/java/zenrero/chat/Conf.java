/*
 * Holds the server host name used to build this app's server URLs.
 */
package zenrero.chat;

public class Conf {
	public static String servername = "h.chatserver.example";
}
