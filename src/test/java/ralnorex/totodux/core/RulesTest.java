/*
 * Calls the helpers that signing in and the tunnel use directly, without the service running:
 * CoreConnection's netmask, header and frame-length methods, Util's byte-count formatting and
 * field check, Strings and Http.
 */
package ralnorex.totodux.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import ralnorex.totodux.Util;
import ralnorex.totodux.util.Http;
import ralnorex.totodux.util.Strings;

/** The rules that signing in, the tunnel and the relay rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Only the helper methods of this connection are called. The same object serves every test.
     */
    private final CoreConnection connection = new CoreConnection(null, 1, "", 0, "", "", null);

    @Test
    public void netmaskToPrefix() {
        // Each full 255 byte counts 8 bits, so three of them give 24 and four give 32. A null mask
        // gives 0, and a mask whose set bits are not contiguous throws.
        assertEquals(24, connection.convertNetmaskToCIDR("255.255.255.0"));
        assertEquals(32, connection.convertNetmaskToCIDR("255.255.255.255"));
        assertEquals(0, connection.convertNetmaskToCIDR(null));
        assertThrows(IllegalArgumentException.class, () -> connection.convertNetmaskToCIDR("255.0.255.0"));
    }

    @Test
    public void headers() {
        String answer = "HTTP/1.1 200 CONNECTED\nX-CSTP-Address: 192.0.2.2\nX-CSTP-MTU: 1399";
        assertEquals("192.0.2.2", connection.getHeader(answer, "X-CSTP-Address:"));
        // An absent header gives null.
        assertNull(connection.getHeader(answer, "X-CSTP-Netmask:"));
        // The MTU line is the last one and no line break follows it. null is expected here too, so
        // a header is only read when a newline ends it.
        assertNull(connection.getHeader(answer, "X-CSTP-MTU:"));
    }

    @Test
    public void frameLengthBytes() {
        byte[] frame = new byte[8];
        connection.writeFrameLength(frame, 1400);
        // 1400 is 0x0578. Its high byte goes to index 4 and its low byte to index 5, the same
        // place TunnelServer.relay reads the length from, and the other bytes stay 0.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0x05, 0x78, 0, 0}, frame);
        assertEquals(1400, connection.readFrameLength(frame));
        // 0x1FFFF needs 17 bits. Only the low 16 survive in bytes 4 and 5, so it reads back as
        // 0xFFFF.
        connection.writeFrameLength(frame, 0x1FFFF);
        assertEquals(0xFFFF, connection.readFrameLength(frame));
    }

    @Test
    public void bandwidthUnits() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Bit rates multiply by 8 and step by 1000: 125 bytes is 1000 bits, which gives 1.0
        // KBIT/S. Byte counts step by 1024: 1536/1024 = 1.5 KB. 2<<40 bytes is 2048 × 2^30, so GB
        // is the largest unit used.
        assertEquals("0 BIT/S", Util.humanReadableByteCount(0, true, res));
        assertEquals("1.0 KBIT/S", Util.humanReadableByteCount(125, true, res));
        assertEquals("1.5 KB", Util.humanReadableByteCount(1536, false, res));
        assertEquals("2048.0 GB", Util.humanReadableByteCount(2L << 40, false, res));
    }

    @Test
    public void pinCheck() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        // The arguments are the value, a label, a minimum length of 1, a maximum of 100, and a
        // flag. The flag limits the value to the characters named in the error text.
        assertTrue(Util.check("1234", "PIN", 1, 100, false, field));
        assertNull(field.getError());
        // The bad values are null, empty, 101 characters (one over the maximum) and one containing
        // '<'. The '<' is refused even with the flag off.
        for (String bad : new String[]{null, "", "1".repeat(101), "12<4"}) {
            assertFalse(Util.check(bad, "PIN", 1, 100, false, field));
        }
        assertFalse(Util.check("a-b", "PIN", 1, 100, true, field));
        assertEquals("Only characters a - z,0 - 9 and underscore are allowed", field.getError().toString());
    }

    @Test
    public void answerItems() {
        // Items are read in order and trimmed, and an empty element gives "". After the last one,
        // nextP gives null. A null answer reads as empty.
        Strings answer = new Strings(new StringBuilder("<p> reseller </p><p>2099-12-31</p>\n<p></p>"));
        assertEquals("reseller", answer.nextP());
        assertEquals("2099-12-31", answer.nextP());
        assertEquals("", answer.nextP());
        assertNull(answer.nextP());
        assertNull(new Strings(null).nextP());
    }

    @Test
    public void noAnswerFromClosedPort() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A request to a port where nothing listens fails inside sendFull, which prints the
        // exception and returns null. The null value goes as an empty authstring.
        assertNull(Http.sendFull("http://127.0.0.1:" + port + "/auth.jsp", new String[][]{{"authstring", null}}, null));
    }
}
