package technology.dubaileading.maccess.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP POST to the portal and the log server. Runs on the calling thread.
 */
public class ServiceUtils {

    /**
     * Posts body and returns the reply; any status but 200 throws.
     */
    public static byte[] post(String url, String body, String contentType, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read are each limited to 15 seconds. A stalled server raises
            // SocketTimeoutException instead of hanging.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Extra headers are set after Content-Type, so a Content-Type entry here replaces the
            // argument.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Checked before getInputStream, which throws on error statuses.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                reply.write(buffer, 0, length);
            }
            in.close();
            return reply.toByteArray();
        } finally {
            // Runs on every path, including the thrown status.
            conn.disconnect();
        }
    }

    /**
     * Posts an encoded query as a form and returns the reply to read.
     */
    public static InputStream postQuery(String url, String query) throws IOException {
        // The whole reply is read into memory first, so the returned stream needs no network and
        // no closing.
        return new ByteArrayInputStream(post(url, query, "application/x-www-form-urlencoded", null));
    }

    /**
     * Posts a JSON body and hands the reply, or the error, to the listener.
     */
    public static void funcJsonObjectRequestPOST1(String url, ServiceListener listener, String json, Map<String, String> headers) {
        // Blocks on the calling thread. From the Android main thread this raises
        // NetworkOnMainThreadException, which is reported as an error.
        try {
            listener.onServiceResponse(new String(post(url, json, "application/json", headers), "UTF-8"));
        } catch (Exception e) {
            listener.onServiceError(e.toString());
        }
    }
}
