/*
 * Fetches a URL into a local file on the worker thread and reports the attempt as local
 * broadcasts: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * carries all of the request's extras, so receivers can match it to their request, with the
 * event's details added on top. An existing target counts as done unless OVERWRITE is set.
 */
package com.tordelix.Jason.Derulo;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports each step with a local
 * broadcast that carries the request's extras.
 */
public class FileDownloader extends CancellableIntentService {

    private static final String BROADCAST = "com.tordelix.Jason.Derulo.FileDownloader.broadcast.";
    private static final String EXTRA = "com.tordelix.Jason.Derulo.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent request, String event, Intent details) {
        Intent intent = new Intent(BROADCAST + event);
        // The request's extras are copied first, so detail extras with the same key replace them.
        intent.putExtras(request.getExtras());
        if (details != null) {
            intent.putExtras(details);
        }
        broadcast(intent);
    }

    private void broadcastError(Intent request, File file, String message) {
        // The target path is deleted before every ERROR report, whatever stage failed.
        file.delete();
        broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing file is reported as DOWNLOADED and no request is made.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        broadcast(request, "DOWNLOADING", null);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any status of 400 or above is an error, reported as HTTP, the code, then the
            // server's reason phrase.
            if (status >= 400) {
                broadcastError(request, file, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(request, file, "Unacceptable content type " + type);
                return;
            }

            // getContentLength returns -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read, so a destroy is noticed within one buffer, and the
                    // chunk just read is not written.
                    if (destroyed) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is reported every 64 KiB.
                    if (done - reported >= 65536) {
                        // After 65536 bytes one PROGRESS goes out, and the next waits until 131072
                        // or more. A file under 64 KiB sends none.
                        reported = done;
                        broadcast(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (destroyed) {
                file.delete();
                broadcast(request, "CANCELLED", null);
            } else {
                broadcast(request, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // Network, file and malformed-URL errors end here, with the exception's text as the
            // message.
            broadcastError(request, file, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
