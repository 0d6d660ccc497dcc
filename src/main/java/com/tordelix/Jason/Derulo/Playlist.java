/*
 * Models a playlist and gives two ways to build one off the main thread: FileHandler loads or
 * saves it as a JSON object in an app-private file, and Expander assembles it from parallel string
 * arrays. Each keeps a volatile state that another thread can set to CANCELLED, and their loops
 * poll it. The Playlist(FileHandler, Context) constructor copies the handler's playlist, so it
 * needs a handler that has finished a load or was given a playlist.
 */
package com.tordelix.Jason.Derulo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player's playlist: its tracks, with times in milliseconds.
 */
final class Playlist {

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id;
    String name;
    long createTime;
    long lastModTime;
    int options;
    int startTrack;
    /**
     * Track fields are final, so one Track instance can belong to several playlists.
     */
    final List<Track> tracks = new ArrayList<Track>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that the handler loaded.
     */
    Playlist(FileHandler handler, Context context) {
        // A handler with no playlist, made by the no-argument constructor with no completed load,
        // makes this line throw NullPointerException.
        this(handler.playlist.id, handler.playlist.name);
        createTime = handler.playlist.createTime;
        lastModTime = handler.playlist.lastModTime;
        options = handler.playlist.options;
        startTrack = handler.playlist.startTrack;
        // addAll copies the list but not the tracks, so later changes to either list leave the
        // other unchanged.
        tracks.addAll(handler.playlist.tracks);
    }

    /**
     * Reads and writes a playlist as an app private file, in JSON.
     */
    static final class FileHandler {

        enum State {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        // Set to CANCELLED from another thread.
        volatile State state = State.PENDING;
        // When the file was saved, in milliseconds.
        long timestamp;
        private Playlist playlist;

        FileHandler() {
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Once the state is CANCELLED, no later stage overwrites it, so a caller that cancelled
         * still sees CANCELLED after load or save returns.
         */
        private void finish(State end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        /**
         * Loads the file. Content that isn't a playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            finish(State.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the read after the current buffer. Whatever parsing then does,
                // the state stays CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // A missing or mistyped field throws JSONException before playlist and timestamp
                // are assigned, so both keep their earlier values.
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist(o.getString("id"), o.getString("name"));
                p.createTime = o.getLong("createTime");
                p.lastModTime = o.getLong("lastModTime");
                p.options = o.getInt("options");
                p.startTrack = o.getInt("startTrack");
                JSONArray array = o.getJSONArray("tracks");
                // If cancelled mid-loop, the partial playlist is still stored while the state
                // stays CANCELLED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    p.tracks.add(new Track(t.getString("file"), t.getString("title"),
                            t.getString("description"), t.getString("type")));
                }
                // This is the time save wrote into the file, not the file's modification time.
                timestamp = o.getLong("timestamp");
                playlist = p;
                finish(State.FINISHED);
            } catch (JSONException e) {
                finish(State.FAILED);
            }
        }

        /**
         * Saves the playlist, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            // save needs a playlist, which the no-argument constructor leaves null until a load
            // succeeds.
            finish(State.RUNNING);
            // An IOException from opening or writing leaves the method with the state still
            // RUNNING. Only a JSONException sets FAILED.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track t : playlist.tracks) {
                    array.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("type", t.type));
                }
                // Set before the write, so the file and this handler hold the same timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("createTime", playlist.createTime).put("lastModTime", playlist.lastModTime)
                        .put("options", playlist.options).put("startTrack", playlist.startTrack)
                        .put("tracks", array).put("timestamp", timestamp);
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
            // Reached only after try-with-resources has closed the stream, so FINISHED means the
            // file was written and closed.
            finish(State.FINISHED);
        }
    }

    /**
     * Builds a playlist from the app's track resources.
     */
    static final class Expander {

        enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        // Set to CANCELLED from another thread.
        volatile State state = State.PENDING;
        /**
         * expand copies these onto the playlist, so set them before calling it.
         */
        long createTime;
        long lastModTime;
        int options;
        int startTrack;
        private final String id;
        private final String name;
        private Playlist playlist;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A null or short array gives an empty string. With files a, b and c and titles {x}, the
         * titles are x, then empty, then empty.
         */
        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * Makes one track per file, with the title, description and type at the same position.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expand leaves playlist null, so getPlaylist returns null.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            Playlist p = new Playlist(id, name);
            p.createTime = createTime;
            p.lastModTime = lastModTime;
            p.options = options;
            p.startTrack = startTrack;
            // The track count follows files alone, so extra entries in the other arrays are
            // ignored. A null files array throws NullPointerException.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    // A mid-loop cancel returns without storing the partial playlist.
                    return this;
                }
                p.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // The playlist is stored even if a cancel lands right after the loop, but getPlaylist
            // checks the state when called and then returns null.
            playlist = p;
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * Returns the expanded playlist, or null when expanding was cancelled.
         */
        Playlist getPlaylist() {
            return isCancelled() ? null : playlist;
        }
    }
}
