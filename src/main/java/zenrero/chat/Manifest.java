package zenrero.chat;

public final class Manifest {
    /**
     * The GCM setup uses this name, which must match the permission declared in the app manifest.
     */
    public static final class permission {
        /**
         * Permission to receive Google Cloud Messaging.
         */
        public static final String C2D_MESSAGE = "zenrero.chat.permission.C2D_MESSAGE";
    }
}
