/*
 * Unlike a real tunnel server, this one has one fixed account and fixed X-CSTP values apart from
 * the address, and it never removes a session. Any request that is not one of the three it knows
 * gets 401, and the connection ends.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the provider's tunnel server, on loopback with the key store stubs/tunnel.p12. It
 * speaks what CoreConnection speaks: POST /auth with the username gets a session cookie and the
 * password prompt, POST /auth with the password and the cookie gets the success page when both
 * match its one account, CONNECT with a signed-in cookie gets the X-CSTP headers with the address
 * it assigns to that session. Then frames with an 8-byte header (length in bytes 4-5) go both
 * ways: each IPv4 ICMP echo request is answered with its echo reply, as two writes (the header,
 * then the packet), anything else is dropped.
 */
public class TunnelServer implements AutoCloseable {
    private final String username;
    private final String password;
    private final ServerSocket serverSocket;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger nextAddress = new AtomicInteger(2);

    private static class Session {
        String username;
        boolean signedIn;
    }

    public TunnelServer(String username, String password) throws Exception {
        this.username = username;
        this.password = password;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tunnel.p12")) {
            keyStore.load(in, "tunnel".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "tunnel".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        serverSocket = tls.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = serverSocket.accept();
                    clients.add(client);
                    new Thread(() -> serve(client), "TunnelServer client").start();
                }
            } catch (IOException closed) {
            }
        }, "TunnelServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening and closes the open connections. */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (clients) {
            for (Socket client : clients) client.close();
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null) return;
                if (requestLine.isEmpty()) continue;
                Map<String, String> headers = new HashMap<>();
                for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                    int colon = line.indexOf(':');
                    if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    String[] nv = pair.split("=", 2);
                    if (nv.length == 2) form.put(nv[0], nv[1]);
                }
                Session session;
                synchronized (sessions) {
                    session = sessions.get(headers.get("cookie"));
                }
                if (requestLine.startsWith("POST /auth") && form.containsKey("username")) {
                    String cookie = "webvpn=" + Long.toHexString(new SecureRandom().nextLong());
                    session = new Session();
                    session.username = form.get("username");
                    synchronized (sessions) {
                        sessions.put(cookie, session);
                    }
                    answer(out, "200 OK", "Set-Cookie: " + cookie, "<auth id=\"main\">\n"
                            + "<message>Please enter your password.</message>\n"
                            + "<form method=\"post\" action=\"/auth\"><input type=\"password\" name=\"password\"/></form></auth>\n");
                } else if (requestLine.startsWith("POST /auth") && session != null && form.containsKey("password")) {
                    session.signedIn = username.equals(session.username) && password.equals(form.get("password"));
                    answer(out, "200 OK", null, session.signedIn
                            ? "<auth id=\"success\"><message>Signed in.</message></auth>\n<vpn-profile-manifest></vpn-profile-manifest>\n"
                            : "<auth id=\"main\"><error>Login failed.</error></auth>\n");
                } else if (requestLine.startsWith("CONNECT ") && session != null && session.signedIn) {
                    write(out, "HTTP/1.1 200 CONNECTED\r\nX-CSTP-Address: 192.0.2." + nextAddress.getAndIncrement()
                            + "\r\nX-CSTP-Netmask: 255.255.255.0\r\nX-CSTP-MTU: 1399\r\nX-CSTP-Base-MTU: 1400"
                            + "\r\nX-CSTP-Default-Domain: vpn.example\r\n\r\n");
                    relay(in, out);
                    return;
                } else {
                    answer(out, "401 Unauthorized", null, "");
                    return;
                }
            }
        } catch (IOException closed) {
        }
    }

    private void relay(InputStream in, OutputStream out) throws IOException {
        byte[] header = new byte[8];
        while (in.readNBytes(header, 0, 8) == 8) {
            byte[] packet = in.readNBytes(((header[4] & 0xFF) << 8) | (header[5] & 0xFF));
            byte[] reply = echoReply(packet);
            if (reply == null) continue;
            header[4] = (byte) (reply.length >> 8);
            header[5] = (byte) reply.length;
            out.write(header);
            out.flush();
            out.write(reply);
            out.flush();
        }
    }

    /** The echo reply to an IPv4 ICMP echo request, or null for any other packet. */
    static byte[] echoReply(byte[] packet) {
        if (packet.length < 20 || (packet[0] & 0xF0) != 0x40 || packet[9] != 1) return null;
        int headerLength = (packet[0] & 0x0F) * 4;
        if (packet.length < headerLength + 8 || packet[headerLength] != 8) return null;
        byte[] reply = packet.clone();
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[8] = 64;
        reply[headerLength] = 0;
        checksum(reply, 10, 0, headerLength);
        checksum(reply, headerLength + 2, headerLength, reply.length);
        return reply;
    }

    /** Writes the Internet checksum of bytes from..to into position at. */
    static void checksum(byte[] b, int at, int from, int to) {
        b[at] = b[at + 1] = 0;
        long sum = 0;
        for (int i = from; i < to; i += 2) sum += ((b[i] & 0xFF) << 8) | (i + 1 < to ? b[i + 1] & 0xFF : 0);
        while (sum >> 16 != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        b[at] = (byte) (~sum >> 8);
        b[at + 1] = (byte) ~sum;
    }

    private static void answer(OutputStream out, String status, String header, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        write(out, "HTTP/1.1 " + status + "\r\n" + (header == null ? "" : header + "\r\n")
                + "Content-Type: text/xml\r\nContent-Length: " + bytes.length + "\r\n\r\n" + body);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return null;
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
