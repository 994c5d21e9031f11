package ralnorex.totodux;

/**
 * Permission for remote control of the tunnel
 */
public final class Manifest
{
    public static final class permission
    {
        public static final String REMOTE_API = "app.openconnect.REMOTE_API";
    }
}
