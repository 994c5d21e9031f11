package ralnorex.totodux.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralnorex.totodux.R;
import ralnorex.totodux.Util;
import stubs.Host;
import stubs.TunnelServer;
import stubs.VpnInterface;
import stubs.WebServer;

/**
 * Signing in, the tunnel, the relay, tunnel errors and disconnecting, behind the sign-in check:
 * each signs in as a user with a profile would be.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    private WebServer web;
    private TunnelServer tunnel;
    private Host host;
    /**
     * Holds each state text seen, adding one only when it differs from the last. It is never
     * cleared, so within a test it spans every signIn call.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        web = new WebServer();
        tunnel = new TunnelServer("alice", "secret");
        host = new Host(web);
        assertTrue(host.waitFor(() -> "Started".contentEquals(host.text(R.id.status).getText()), 40000));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        tunnel.close();
        web.close();
    }

    private String state() {
        return host.text(R.id.connection_state).getText().toString();
    }

    private boolean signIn(String serverHost, String password, int port, String until) throws Exception {
        // The last argument is a comma-separated package list. The first test expects only the
        // installed package among the allowed apps, because VpnInterface refuses "not.installed",
        // yet the state still reaches Connected.
        host.activity.loginSuccess("reseller", "2099-12-31", serverHost, String.valueOf(port), "alice", password,
                "ralnorex.totodux,not.installed");
        return host.waitFor(() -> {
            if (states.isEmpty() || !states.get(states.size() - 1).equals(state())) states.add(state());
            // For "Connected" it also waits for an established interface, so later lines can use
            // VpnInterface.current right away.
            return until.equals(state()) && (!until.equals("Connected") || VpnInterface.current != null);
        }, 30000);
    }

    private int drawable() {
        // Gives the resource id the status image's drawable was made from, for comparison with
        // R.drawable ids.
        return shadowOf(((ImageView) host.activity.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    private boolean relayRuns() {
        // The relay counts as running while any live thread is named CoreThread.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("CoreThread"));
    }

    @Test
    public void signedInConnectsThroughTheStages() throws Exception {
        assertTrue(signIn("localhost", "secret", tunnel.port(), "Connected"));
        SharedPreferences prefs = Util.getDefaultSharedPreferences(host.app);
        assertEquals("alice", prefs.getString("username", null));
        assertEquals(String.valueOf(tunnel.port()), prefs.getString("serverport", null));
        assertTrue(host.service.isRunning());
        List<String> stages = Arrays.asList("Sending the username…", "Sending the password…", "Authenticated", "Connected");
        // at keeps the index of the previous stage, and indexOf finds each stage's first
        // occurrence. Other states may come in between, but the four stages must appear in this
        // order; for example, "Authenticated" before "Sending the password…" fails.
        for (int at = -1, i = 0; i < stages.size(); i++) {
            assertTrue(stages.get(i) + " in " + states, states.indexOf(stages.get(i)) > at);
            at = states.indexOf(stages.get(i));
        }
        assertEquals(R.drawable.connected, drawable());
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        VpnInterface vpn = VpnInterface.current;
        assertEquals(Arrays.asList("192.0.2.2/24"), vpn.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0"), vpn.routes);
        assertEquals(1399, vpn.mtu);
        assertEquals(Arrays.asList("ralnorex.totodux"), vpn.allowedApps);
    }

    @Test
    public void relayAnswersEchoAndReportsBandwidth() throws Exception {
        assertTrue(signIn("localhost", "secret", tunnel.port(), "Connected"));
        byte[] request = {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0, (byte) 192, 0, 2, 2, (byte) 192, 0, 2, 1,
                8, 0, (byte) 0xf7, (byte) 0xfe, 0, 1, 0, 0};
        // send appends the packet to the interface file and moves the mark, so received() then
        // returns only what the app writes back afterwards.
        VpnInterface.current.send(request);
        assertTrue(host.waitFor(() -> {
            try {
                // Waits until as many bytes as the request has come back, so the whole reply is
                // there before its bytes are compared.
                return VpnInterface.current.received().length == request.length;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000));
        byte[] reply = VpnInterface.current.received();
        // echoReply swaps the two 4-byte addresses at bytes 12-19, then rewrites the type and
        // checksum of the 8-byte ICMP part at bytes 20-27.
        assertArrayEquals(new byte[]{(byte) 192, 0, 2, 1, (byte) 192, 0, 2, 2}, Arrays.copyOfRange(reply, 12, 20));
        assertArrayEquals(new byte[]{0, 0, (byte) 0xff, (byte) 0xfe, 0, 1, 0, 0}, Arrays.copyOfRange(reply, 20, 28));
        // Passes once no " 0 B" total remains, so both the upload and the download counters must
        // have moved.
        assertTrue(host.waitFor(() -> !host.text(R.id.speed).getText().toString().contains(" 0 B"), 10000));
    }

    @Test
    public void tunnelErrorsAreShownAsTheState() throws Exception {
        // The error cases run one after another on the same Host and service, and each state text
        // must appear before the next signIn.
        assertTrue(signIn("localhost", "wrong", tunnel.port(), "Authentication Failed!"));
        int closed;
        // The socket is closed as soon as its port is read, so nothing listens there and
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertTrue(signIn("localhost", "secret", closed, "Connection refused"));
        // The tunnel server's certificate names localhost only.
        assertTrue(signIn("127.0.0.1", "secret", tunnel.port(), "No subjectAltNames on the certificate match"));
        assertTrue(signIn("localhost", "secret", tunnel.port(), "Connected"));
        // close() also closes the accepted client sockets. The relay's read therefore ends, and
        // the state must change and CoreThread must end.
        tunnel.close();
        assertTrue(host.waitFor(() -> "Connection closed by the server".equals(state()) && !relayRuns(), 10000));
    }

    @Test
    public void disconnectAsksThenStops() throws Exception {
        assertTrue(signIn("localhost", "secret", tunnel.port(), "Connected"));
        // A new activity comes up while the service keeps the tunnel. It must find the connection
        // and show DISCONNECT.
        host.reopen();
        assertTrue(host.waitFor(() -> "DISCONNECT".contentEquals(host.text(R.id.connecttext).getText()), 40000));
        host.activity.findViewById(R.id.disconnectvpn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // button2 is the dialog's negative button. Declining must leave the button text and the
        // relay as they were.
        dialog.findViewById(android.R.id.button2).performClick();
        host.waitFor(() -> false, 500);
        assertFalse(dialog.isShowing());
        assertEquals("DISCONNECT", host.text(R.id.connecttext).getText());
        assertTrue(relayRuns());

        host.activity.findViewById(R.id.disconnectvpn).performClick();
        // button1, the positive button, confirms the disconnect. The service then stops, the relay
        // thread ends and the screen returns to CONNECT.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(host.waitFor(() -> "Disconnected".equals(state()) && !relayRuns(), 10000));
        assertEquals(R.drawable.disconnected, drawable());
        assertEquals("CONNECT", host.text(R.id.connecttext).getText());
        assertFalse(host.service.isRunning());
    }
}
