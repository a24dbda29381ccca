package at.kfv.stopandgov2;

/* Custom permission the app defines for cloud-to-device (GCM) messages. */
public final class Manifest {
    public static final class permission {
        /**
         * Prefixed with the app package, so the name stays unique to this app.
         */
        public static final String C2D_MESSAGE = "at.kfv.stopandgov2.permission.C2D_MESSAGE";
    }
}
