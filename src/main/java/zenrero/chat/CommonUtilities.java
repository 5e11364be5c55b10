package zenrero.chat;

public final class CommonUtilities {
	/**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
