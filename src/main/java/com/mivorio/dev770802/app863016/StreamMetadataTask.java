/*
 * Runs in the background to fetch the status page of the stream's server and turn it into
 * StreamMetadata for the MetadataTask listener. Only the first URL argument is used. The result is
 * null when the URL is malformed, the connection fails or the page does not parse, so callers see
 * one null for all these failures.
 */
package com.mivorio.dev770802.app863016;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status page (7.html on the stream's server) into a StreamMetadata. */
public class StreamMetadataTask extends MetadataTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 4096;

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the page to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // The size check comes before each read, so the page can pass 4096 bytes by less
                // than one buffer; a cancelled task stops reading early.
                while (page.size() < MAX_PAGE_BYTES && !isCancelled() && (n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to one character, so decoding cannot fail on any
                // bytes.
                return StreamMetadata.parse(page.toString("ISO-8859-1"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
