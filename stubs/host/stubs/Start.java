package stubs;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralnorex.totodux.R;

/**
 * The start: `mvn test -Dtest=Start -Dpin=PIN` opens the app on the host stand-in with the web
 * server stand-in, types the PIN, taps the button and prints the screen until it settles.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        try (WebServer server = new WebServer(); Host host = new Host(server)) {
            host.waitFor(() -> host.activity.findViewById(R.id.disconnectvpn).isEnabled(), 40000);
            ((EditText) host.activity.findViewById(R.id.pin)).setText(System.getProperty("pin", ""));
            host.activity.findViewById(R.id.disconnectvpn).performClick();
            for (boolean changed = true; changed; ) {
                String screen = host.screen();
                changed = host.waitFor(() -> !host.screen().equals(screen), 3000);
            }
        }
    }
}
