package com.mivorio.dev770802.app863016;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file over HTTP, reporting its progress. */
public final class Downloader {

    public interface DownloadCallback {
        /** @return true to stop the download */
        boolean onProgress(long bytesDownloaded);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private Downloader() {
    }

    /**
     * Downloads to toFile. A stopped or failed download leaves no file behind.
     *
     * @return whether the whole file was downloaded (false when the callback stopped it)
     * @throws IOException on an HTTP or I/O failure, or for a MIME type that is not acceptable
     */
    public static boolean download(String fromUri, File toFile, String acceptHeader,
                                   Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(fromUri + ": unacceptable type " + mimeType);
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[callback.getBufferSize()];
            long total = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (callback.onProgress(total)) {
                        return false;
                    }
                }
            }
            complete = true;
            return true;
        } finally {
            connection.disconnect();
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
