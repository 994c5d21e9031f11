package ralnorex.totodux.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ralnorex.totodux.R;
import ralnorex.totodux.Util;
import stubs.Host;
import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private WebServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new WebServer();
    }

    @After
    public void tearDown() {
        // host stays null when a test fails before open() assigns it. Closing it sends the service
        // its disconnect before the server goes away.
        if (host != null) host.close();
        server.close();
    }

    private void open() throws Exception {
        host = new Host(server);
        // getText() gives a CharSequence, hence contentEquals. If "Started" has not appeared
        // within 40 s, waitFor returns false and the test fails.
        assertTrue(host.waitFor(() -> "Started".contentEquals(host.text(R.id.status).getText()), 40000));
    }

    private void connectWith(String pin) {
        ((EditText) host.text(R.id.pin)).setText(pin);
        // In these tests the button with id disconnectvpn is the one that starts sign-in with the
        // typed PIN.
        host.activity.findViewById(R.id.disconnectvpn).performClick();
    }

    private String status() {
        return host.text(R.id.status).getText().toString();
    }

    @Test
    public void opensWithConnectAndZeroBandwidth() throws Exception {
        open();
        assertEquals("CONNECT", host.text(R.id.connecttext).getText());
        assertEquals("Upload 0 BIT/S 0 B \nDownload 0 BIT/S 0 B", host.text(R.id.speed).getText().toString().trim());
    }

    @Test
    public void emptyPinPutsErrorOnFieldAndSendsNothing() throws Exception {
        open();
        connectWith("");
        // The condition never holds, so this only pumps the queues for 500 ms. That gives any
        // request the click would send time to reach the server, and the false result is ignored.
        host.waitFor(() -> false, 500);
        assertNotNull(((EditText) host.text(R.id.pin)).getError());
        assertFalse(server.requests.stream().anyMatch(request -> request.contains("auth.jsp")));
        assertEquals("CONNECT", host.text(R.id.connecttext).getText());
    }

    @Test
    public void startStoresUpdatedUrlAndSignInThereIsRefused() throws Exception {
        open();
        // Host wrote /auth.jsp into urlx, so start-up is expected to have replaced the stored
        // sign-in URL with /signin/auth.jsp on the same server.
        assertEquals(server.url("/signin/auth.jsp"), Util.getURL(host.app));
        connectWith("1234");
        // The same refusal text is expected as the status, in red, and as the latest toast.
        assertTrue(host.waitFor(() -> WebServer.REFUSAL.equals(status()), 20000));
        assertEquals(Color.RED, host.text(R.id.status).getCurrentTextColor());
        assertEquals(WebServer.REFUSAL, ShadowToast.getTextOfLatestToast());
        // The last recorded request must be the sign-in to auth.jsp. Its form starts with the PIN
        // as authstring, followed by mac.
        assertTrue(server.requests.get(server.requests.size() - 1).startsWith("/signin/auth.jsp authstring=1234&mac="));
        assertEquals("CONNECT", host.text(R.id.connecttext).getText());
    }

    @Test
    public void updateCheckTellsOfNewerVersionAndSkipsUnknownApp() throws Exception {
        // Registering an entry under "43" is what makes start-up show the newer-version toast
        // below.
        server.apps.put("43", new String[]{"380103206", "/signin/auth.jsp"});
        open();
        assertEquals("A new version is available.", ShadowToast.getTextOfLatestToast());

        server.apps.clear();
        // In the second half no app is registered, urlx is set back to /auth.jsp and the activity
        // is reopened. The URL must stay /auth.jsp, so this time start-up changed nothing.
        Util.getDefaultSharedPreferences(host.app).edit().putString("urlx", server.url("/auth.jsp")).commit();
        host.reopen();
        assertTrue(host.waitFor(() -> "Started".equals(status()), 40000));
        assertEquals(server.url("/auth.jsp"), Util.getURL(host.app));
    }

    @Test
    public void noServerShowsError() throws Exception {
        open();
        // The web server is closed after start-up, so only the sign-in request fails, and the
        // status must become the generic connect error.
        server.close();
        connectWith("1234");
        assertTrue(host.waitFor(() -> "Error while trying to connect.".equals(status()), 40000));
    }
}
