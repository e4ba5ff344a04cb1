/*
 * Builds a URL-encoded form body from the map, sends it with one POST through HttpURLConnection
 * and reads the whole reply into a string. Every failure, including a refused charset name, comes
 * back as a returned string rather than an exception, so callers must check the returned text to
 * tell a failure from a reply.
 */
package app.queue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app's HTTP helper: a form POST to the queue server.
 */
public class HttpHelper {

    /**
     * Posts data to url as application/x-www-form-urlencoded, each key and value encoded with
     * charset, and returns the reply's body read in charset. A failed request (no connection, a
     * status other than 200) returns "Error:" followed by the reason.
     */
    public static String post(String url, Map<String, String> data, String charset) {
        HttpURLConnection conn = null;
        try {
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                // Puts '&' only between pairs, so an empty map sends an empty body.
                if (postData.length() > 0) {
                    postData.append('&');
                }
                postData.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), charset));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // HttpURLConnection refuses getOutputStream unless output has been enabled first.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(postData.toString().getBytes(charset));
            out.close();
            // The status is checked before getInputStream, which throws for error statuses; the
            // connection caches the code, so the second call in the message makes no new request.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Error: HTTP POST Request Failed with Error code : " + conn.getResponseCode();
            }
            InputStream inputStream = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 10 KB chunks until read returns -1, so a reply of any length is collected
            // whole before decoding.
            byte[] buff = new byte[10240];
            int length;
            while ((length = inputStream.read(buff)) != -1) {
                buffer.write(buff, 0, length);
            }
            inputStream.close();
            return buffer.toString(charset);
        } catch (Exception e) {
            return "Error: " + e;
        } finally {
            // Runs after either return as well, so the connection is released on every path.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
