/*
 * Sends GET, PUT, POST and DELETE over HttpURLConnection. The open method sets the method, the
 * headers and any body; request or httpDelete then reads the status code. I/O failures, and any
 * non-2xx status except 404, reach callers as OMMobileSecurityException.
 */
package oracle.idm.mobile.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.idm.mobile.OMMobileSecurityException;

/**
 * HTTP calls to the identity services. A response body comes back as a String, null when the
 * resource is not found or the response has no body; other failures as OMMobileSecurityException.
 */
public class OMConnectionHandler {
    public String httpGet(URL url, Map<String, String> headers) throws OMMobileSecurityException {
        return request("GET", url, headers, null, null);
    }

    public String httpPut(URL url, Map<String, String> headers, String body, String contentType)
        throws OMMobileSecurityException {
        return request("PUT", url, headers, body, contentType);
    }

    public String httpPost(URL url, Map<String, String> headers, String body, String contentType)
        throws OMMobileSecurityException {
        return request("POST", url, headers, body, contentType);
    }

    /**
     * @return true when the service deleted the resource
     */
    public boolean httpDelete(URL url, Map<String, String> headers, String body, String contentType)
        throws OMMobileSecurityException {
        try {
            // Integer division keeps only the status class. A 204 gives 204 / 100 = 2, so the
            // resource counts as deleted; a 404 gives 4, so the result is false rather than an
            // exception. The response body is never read.
            return open("DELETE", url, headers, body, contentType).getResponseCode() / 100 == 2;
        } catch (IOException e) {
            throw new OMMobileSecurityException(e);
        }
    }

    private String request(String method, URL url, Map<String, String> headers, String body, String contentType)
        throws OMMobileSecurityException {
        try {
            HttpURLConnection connection = open(method, url, headers, body, contentType);
            int status = connection.getResponseCode();
            // A 404 returns null, the same result as an empty body, so callers cannot tell the two
            // apart.
            if (status == HttpURLConnection.HTTP_NOT_FOUND)
                return null;
            // Any other non-2xx status, such as 401 or 500, becomes an IOException and is then
            // wrapped exactly like a network failure.
            if (status / 100 != 2)
                throw new IOException(method + " " + url + ": HTTP " + status);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
                // Bytes are decoded as UTF-8 only once all of them are read, so a multi-byte
                // character split across two 1024-byte reads stays intact.
                return out.size() == 0 ? null : out.toString("UTF-8");
            }
        } catch (IOException e) {
            throw new OMMobileSecurityException(e);
        }
    }

    private HttpURLConnection open(String method, URL url, Map<String, String> headers, String body,
                                   String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Headers are set before the body is written, because getOutputStream connects and request
        // properties cannot change after that. A null body sends no Content-Type header and no
        // output.
        if (body != null) {
            if (contentType != null)
                connection.setRequestProperty("Content-Type", contentType);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }
}
