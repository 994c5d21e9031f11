package ralnorex.totodux.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Form-encoded HTTP POST requests to the provider's servers.
 */
public class Http {

    /**
     * Posts the name/value pairs form-encoded (a null value goes as empty) with the given headers
     * and returns the whole answer body, or null when there is no answer (unreachable host, error
     * status).
     */
    public static StringBuilder sendFull(String url, String[][] params, String[][] headers) {
        try {
            StringBuilder body = new StringBuilder();
            for (String[] p : params) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                        .append(p[1] == null ? "" : URLEncoder.encode(p[1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (headers != null) {
                for (String[] h : headers) connection.setRequestProperty(h[0], h[1]);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() >= 400) return null;
            StringBuilder response = new StringBuilder();
            try (InputStream in = connection.getInputStream(); Reader reader = new InputStreamReader(in, "UTF-8")) {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) > 0; ) response.append(buffer, 0, n);
            }
            return response;
        } catch (Exception e) {
            System.out.println("Error " + e);
            return null;
        }
    }
}
