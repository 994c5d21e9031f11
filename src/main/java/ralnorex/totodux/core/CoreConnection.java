/*
 * Runs one VPN session on its own thread. It opens a TLS socket to the server and checks that the
 * certificate names the host. It then logs in with two form POSTs and a CONNECT request, and that
 * request's response headers configure the Android VPN interface. After establish(), the loop
 * moves packets between the tun descriptor and the socket, wrapping each outgoing packet in an
 * 8-byte header and unwrapping the frames that come back. Status text and byte counts leave
 * through the MessageListener, which must be set before the thread starts. disconnect clears the
 * volatile isRunning flag, which the login steps and the loop check before carrying on.
 */
package ralnorex.totodux.core;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import ralnorex.totodux.R;
import ralnorex.totodux.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CoreConnection implements Runnable {

    /**
     * 32767 bytes, of which 8 are kept for the frame header, so one tun read takes at most 32759
     * payload bytes.
     */
    private static final int MAX_PACKET_SIZE = Short.MAX_VALUE;
    private final VpnService mService;
    private PendingIntent mConfigureIntent;
    private MessageListener mMessageListener;
    private String allowedApps;
    private String serverHost, username, password;
    private final int mConnectionId;
    /**
     * Volatile because disconnect is called from another thread while run keeps reading the flag.
     */
    private volatile boolean isRunning = true;
    private int serverPort;

    public CoreConnection(
        VpnService service, int connectionId,
        String serverHost, int serverPort,
        String username, String password, String allowedApps
    ) {
        mService = service;
        mConnectionId = connectionId;
        this.allowedApps = allowedApps;

        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.username = username;
        this.password = password;
    }

    public void setConfigureIntent(PendingIntent intent) {
        mConfigureIntent = intent;
    }

    public void setMessageListener(MessageListener listener) {
        mMessageListener = listener;
    }

    @Override
    public void run() {
        SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        ParcelFileDescriptor iface = null;

        // try-with-resources closes the socket however run ends. protect keeps this socket's own
        // traffic out of the tunnel, otherwise it would be routed back into the VPN it carries.
        try (SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(serverHost, serverPort)) {
            if (!mService.protect(socket)) {
                throw new IllegalStateException("Cannot protect the tunnel");
            }
            message(R.string.xconnecting);
            // A 500 ms timeout makes readLine in read() throw SocketTimeoutException instead of
            // blocking, which is what ends each of its read rounds.
            socket.setSoTimeout(500);
            // The certificate must name serverHost: from API 24 the handshake checks it, before
            // that it is checked after the handshake.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
            }
            socket.startHandshake();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    && !HttpsURLConnection.getDefaultHostnameVerifier().verify(serverHost, socket.getSession())) {
                throw new SSLPeerUnverifiedException("Certificate does not name " + serverHost);
            }
            message(R.string.xxconnecting);

            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            {


                message(R.string.authenticating_username);
                if (!isRunning) throw new IOException("Not Running");

                // user name
                if (!write(out, new String[]{
                    "POST /auth HTTP/1.1",
                    "User-Agent: Open AnyConnect VPN Agent v5.01",
                    "Host: vpn.example",
                    "Content-Type: application/x-www-form-urlencoded",
                    "Content-Length: " + (username.length()),
                    "Accept-Language: en-us",
                    "Accept-Encoding: gzip, deflate",
                    "Connection: Keep-Alive",
                    "",
                    username,
                })) throw new IOException("Error Connecting to Host.");

                // The first response must contain both markers. Its Set-Cookie value is sent back
                // in the password and CONNECT requests.
                String l = read(in, "<message>Please enter your password.</message>", "</form></auth>", "Error Connecting to Host..");
                String cookie = getHeader(l, "Set-Cookie:");
                message(R.string.authenticating_password );
                if (!isRunning) throw new IOException("Not Running");

                //password
                if (!write(out, new String[]{
                    "POST /auth HTTP/1.1",
                    "User-Agent: Open AnyConnect VPN Agent v5.01",
                    "Host: vpn.example",
                    "Content-Type: application/x-www-form-urlencoded",
                    "Content-Length: " + (password.length()),
                    "Accept-Language: en-us",
                    "Accept-Encoding: gzip, deflate",
                    "Connection: Keep-Alive",
                    "Cookie: " + cookie,
                    "",
                    password,
                })) throw new IOException("Error Connecting to Host...");

                // If the success markers never show up within read()'s ten rounds, read throws
                // with "Authentication Failed!", which the catch below passes to the listener.
                l = read(in, "<auth id=\"success\">", "</vpn-profile-manifest>", "Authentication Failed!");

                message(R.string.authenticated);
                if (!isRunning) throw new IOException("Not Running");


                //CONNECT
                if (!write(out, new String[]{
                    "CONNECT /CSCOSSLC/tunnel HTTP/1.1",
                    "User-Agent: Open AnyConnect VPN Agent v5.01",
                    "Host: vpn.example",
                    "X-CSTP-Base-MTU: 1280",
                    "X-CSTP-Address-Type: IPv4",
                    "Cookie: " + cookie,

                })) throw new IOException("Error Connecting to Host.....");

                // The response text l is parsed below for the address, netmask, MTU and domain. A
                // header is only found if a newline follows its value.
                l = read(in, "X-CSTP-Address:", "X-CSTP-MTU:", "Error Connecting to Host......");


                message(R.string.configuring);

                if (!isRunning) throw new IOException("Not Running");

                VpnService.Builder builder = mService.new Builder();
                // A missing netmask gives prefix 0, and a missing or unparsable tunnel MTU falls
                // back to 1280.
                setIPInfo(builder,
                        getHeader(l, "X-CSTP-Address:"),
                        convertNetmaskToCIDR(getHeader(l, "X-CSTP-Netmask:")),
                        null,
                        Util.getInteger(getHeader(l, "X-CSTP-MTU:"), 1280),
                        getHeader(l, "X-CSTP-Default-Domain:") );

                // The server host is used as the session name. The configure intent opens the
                // app's activity from the system VPN UI.
                builder.setSession(serverHost).setConfigureIntent(mConfigureIntent);


                message(R.string.connect);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setAllowedVpnPackages(builder);
                }

                synchronized (mService) {
                    iface = builder.establish();
                    message(R.string.connect);
                }
                FileInputStream ifaceIn = new FileInputStream(iface.getFileDescriptor());
                FileOutputStream ifaceOut = new FileOutputStream(iface.getFileDescriptor());

                // Allocate the buffer for a single packet.
                byte[] packet = new byte[MAX_PACKET_SIZE];
                OutputStream tout = socket.getOutputStream();
                InputStream tin = socket.getInputStream();
                int length;
                // Bytes from the server wait here until they make up whole frames.
                byte[] frames = new byte[8 + 0xFFFF];
                int have = 0;
                // A 10 ms timeout keeps the loop alternating between tun and socket instead of
                // waiting long on a quiet server.
                socket.setSoTimeout(10);
                long connIn = 0, connInTotal=0, connOut = 0, connOutTotal = 0;
                int connCount = 0;
                while (isRunning) {

                    length = ifaceIn.read(packet,8, packet.length-8);
                    if (length > 0) {
                        connIn += length;
                        // The length goes into bytes 4-5 big-endian. For example, 1500 = 0x05DC
                        // gives packet[4]=0x05 and packet[5]=0xDC. writeFrameLength below writes
                        // the same two bytes again.
                        byte[] b = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(length).array();
                        // The first four bytes are the fixed marker each outgoing frame starts
                        // with. Bytes 6-7 are zero.
                        packet[0] = (byte) 0x53;
                        packet[1] = (byte) 0x54;
                        packet[2] = (byte) 0x46;
                        packet[3] = (byte) 0x01;
                        packet[4] = b[2];
                        packet[5] = b[3];
                        packet[6] = 0;
                        packet[7] = 0;
                        writeFrameLength(packet, length);

                        tout.write(packet,0, 8+length);
                    }

                    try {
                        // A read may hold several frames or part of one. Each whole frame's
                        // payload (the length in bytes 4-5, after the 8 header bytes) is
                        // forwarded; a partial frame is kept for the next read.
                        length = tin.read(frames, have, frames.length - have);
                        if (length < 0) throw new IOException("Connection closed by the server");
                        if (length > 0) {
                            connOut += length;
                            have += length;
                            int k;
                            // Example: with have=20 and bytes 4-5 giving 10, 10 <= 12, so 10
                            // payload bytes go to tun. Then have becomes 2, and those 2 leftover
                            // bytes move to the front to start the next frame.
                            while (have >= 8 && (k = readFrameLength(frames)) <= have - 8) {
                                ifaceOut.write(frames, 8, k);
                                have -= 8 + k;
                                System.arraycopy(frames, 8 + k, frames, 0, have);
                            }
                        }
                    }catch (SocketTimeoutException e){

                    }

                    // The post-increment compares the old count, so a report goes out on every
                    // 102nd pass. connIn counts bytes from tun, and connOut counts socket bytes
                    // including headers.
                    if (connCount ++ > 100) {
                        connInTotal+=connIn;
                        connOutTotal+=connOut;
                        bw(connIn, connInTotal, connOut, connOutTotal);
                        connIn = connOut = connCount=0;
                    }


                }
            }
        } catch (Exception e) {
            // Any failure ends the session, including protect, certificate, login, netmask parsing
            // or the server closing. A null exception message reaches the service, which drops
            // text messages whose obj is null.
            isRunning = false;
            e.printStackTrace();
            System.out.println("Error " + e);
            message(e.getMessage());
        } finally {

            // Closing the descriptor tears down the VPN interface. It is null if run failed before
            // establish.
            try {
                if (iface != null) {
                    iface.close();
                }
            } catch (IOException e) {

            }
        }
        System.out.println("Thread is done");
        isRunning = false;

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setAllowedVpnPackages(VpnService.Builder builder) {
        // The value is a comma-separated list of package names. Blank entries are skipped and
        // unknown packages are ignored. If none are added, the builder has no allow list, so all
        // apps use the VPN.
        if (allowedApps != null && !allowedApps.trim().equals("")) {

            for (String packageName : allowedApps.split(",")) {
                if (!packageName.trim().equals("")) {
                    try {
                        builder.addAllowedApplication(packageName.trim());

                    } catch (PackageManager.NameNotFoundException e) {

                    }
                }
            }
        }

    }
    private void setIPInfo(VpnService.Builder b, String ip, int netmask, String ipv6, int mtu, String domain) {
        int minMtu = 576;

        if (ip != null) b.addAddress(ip, netmask);

        if (ipv6 != null) {
            String[] ss = ipv6.split("/");
            if (ss.length == 2) {
                int netmask6 = Util.getInteger(ss[1], 0);
                b.addAddress(ss[0], netmask6);
                minMtu = 1280;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) minMtu = 1280;


        if (mtu < minMtu) {
            b.setMtu(minMtu);
        } else {
            b.setMtu(mtu);
        }

        b.addRoute("0.0.0.0", 0);

        if (domain != null)
            b.addSearchDomain( domain );


    }

    /**
     * With no listener set, status messages are simply dropped.
     */
    private void message(int message) { if (mMessageListener != null) mMessageListener.onMessage(message); }

    private void message(String message) {
        if (mMessageListener != null) mMessageListener.onMessage(message);
    }

    private void bw(long in, long inTotal, long out, long outTotal) {
        if (mMessageListener != null) mMessageListener.onBWMessage(in, inTotal, out, outTotal);
    }

    private final String getTag() {
        return CoreConnection.class.getSimpleName() + "[" + mConnectionId + "]";
    }

    /**
     * Callbacks run on the connection thread, so implementations must hand work to another thread
     * themselves, as CoreService does through its Handler.
     */
    public interface MessageListener {

        void onMessage(int message);

        void onMessage(String message);

        void onBWMessage(long in, long inTotal, long out, long outTotal);

    }

    /**
     * Each line is printed followed by one extra blank line. PrintWriter swallows IOExceptions, so
     * checkError after the flush is the only sign that the write failed.
     */
    public static boolean write(PrintWriter out, String[] w) {
        for (String ww: w) out.println(ww);
        out.println();
        out.flush();
        return !out.checkError();
    }

    /**
     * Each of up to ten rounds reads lines until a timeout or end of stream, joins them with "\n"
     * into l, and then checks for both markers. With the 500 ms timeout, a response missing its
     * markers fails after about five seconds.
     */
    public static String read(BufferedReader in, String startMarker, String endMarker, String exceptionMessage) throws IOException {
        String l = "";
        for (int i =0; i<10; i++) {
            try {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    System.out.println(inputLine);
                    l += (l.equals("") ? "" : "\n") + inputLine;
                }
            } catch (SocketTimeoutException e) {
            }
            if (l.contains(startMarker) && l.contains(endMarker)) {
                return l;
            }
        }
        throw new IOException(exceptionMessage);
    }

    /**
     * Returns the trimmed text after the first match of find, up to the next newline. For example,
     * "X-CSTP-MTU: 1399\n" gives "1399". It returns null if x is null, find is absent or no
     * newline follows.
     */
    public String getHeader(String x, String find) {
        if (x == null) return null;
        int i = x.indexOf(find);
        if (i < 0) return null;
        int j = x.indexOf("\n", i);
        if (j < 0) return null;
        return x.substring(i + find.length(), j).trim();
    }

    public int convertNetmaskToCIDR(String netmask)
    {
        if (netmask == null) return 0;
        String[] n = netmask.split("\\.");
        if (n.length != 4) return 0;

        byte[] netmaskBytes = new byte[]{(byte)Integer.parseInt(n[0]), (byte)Integer.parseInt(n[1]), (byte)Integer.parseInt(n[2]), (byte)Integer.parseInt(n[3])};
        int cidr = 0;
        boolean zero = false;
        for(byte b : netmaskBytes)
        {
            int mask = 0x80;

            for(int i = 0; i < 8; i++)
            {
                int result = b & mask;
                if(result == 0)
                {
                    zero = true;
                }
                else if(zero)
                {
                    throw new IllegalArgumentException("Invalid netmask.");
                }
                else
                {
                    cidr++;
                }

                mask >>>= 1;
            }
        }

        return cidr;
    }

    /**
     * Writes the low 16 bits of length big-endian into bytes 4-5. Lengths up to MAX_PACKET_SIZE
     * always fit.
     */
    void writeFrameLength(byte[] b, int length)
    {

        b[5] = (byte)(length & 0xFF);
        b[4] = (byte)((length>>8) & 0xFF);
    }

    int readFrameLength(byte[] buf){
        return (( buf[4]&0xFF) << 8) | (buf[5]&0xFF);
    }

    /**
     * Only clears the flag. run notices it at its next login check or loop pass, then closes the
     * socket and interface.
     */
    void disconnect() {
        isRunning = false;
    }
}
