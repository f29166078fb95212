/*
 * Holds a playlist's metadata and its ordered tracks, and offers two ways to fill one. Storage
 * reads or writes the playlist as a JSON file in the app's private files, and Expander builds it
 * from parallel arrays of track fields. Both keep a volatile state that another thread can read,
 * and both stop early once that state is CANCELLED. A Playlist built from a Storage copies
 * whatever that storage's read filled in, so the read has to finish before that constructor runs.
 */
package com.evretec.alert.sounds;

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
 * A playlist of the soundboard's tracks.
 */
class Playlist {
    /**
     * Every field is final and set once, so one Track object can be shared by several playlists'
     * lists.
     */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id;
    String name;
    String description;
    String language;
    String category;
    String version;
    final List<Track> tracks = new ArrayList<Track>();

    /**
     * Storage() and Expander use this to get an empty playlist to fill.
     */
    private Playlist() {
    }

    /**
     * The playlist that storage read.
     */
    Playlist(Storage storage, Context context) {
        Playlist read = storage.playlist;
        id = read.id;
        name = read.name;
        description = read.description;
        language = read.language;
        category = read.category;
        version = read.version;
        // The list itself belongs to this playlist, but the Track objects in it are shared with
        // the storage's playlist.
        tracks.addAll(read.tracks);
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files.
     */
    static final class Storage {
        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED written from another thread is seen by the read loop
         * between chunks.
         */
        volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Filled in place by read and serialized by write.
         */
        private final Playlist playlist;

        Storage() {
            this(new Playlist());
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, a damaged one IOException; a cancel stops
         * the read.
         */
        void read(Context context, String filename) throws IOException {
            // Cancelled before the read began: nothing is opened, and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // The whole file is buffered first and decoded afterwards, so a multi-byte UTF-8
            // character split across two 8192-byte reads still decodes correctly.
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked before each chunk. InputStream.read returns -1 at end of file,
                // which ends the loop.
                while (!isCancelled() && (count = in.read(buffer)) > 0) {
                    text.write(buffer, 0, count);
                }
            }
            // A cancel during reading returns with the playlist untouched and the state left at
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            // Only a JSON error sets FAILED. An IOException from opening or reading the file
            // leaves the state at RUNNING.
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                // timestamp and tracks are required, because getLong and getJSONArray throw when
                // the key is missing, which ends in FAILED. Every other field is optional and
                // falls back to null.
                timestamp = json.getLong("timestamp");
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.description = json.optString("description", null);
                playlist.language = json.optString("language", null);
                playlist.category = json.optString("category", null);
                playlist.version = json.optString("version", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Tracks are appended to whatever the playlist already holds, in file order.
                    // An entry that is not a JSON object throws and ends in FAILED.
                    playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // Rewrapped so callers deal with one exception type. The message starts with the
                // file name, e.g. "soundboard.json: " followed by the parser's message.
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // Taken just before serializing, so the saved value and this field agree.
                timestamp = System.currentTimeMillis();
                // JSONObject.put with a null value removes the key. Null metadata is therefore
                // absent from the file, and read's optString(..., null) turns it back into null.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("language", playlist.language).put("category", playlist.category)
                        .put("version", playlist.version).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file with this name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a playlist from the tracks that the app's resources list.
     */
    static final class Expander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that cancel() from another thread stops addTracks between two tracks.
         */
        volatile State state = State.PENDING;
        /**
         * Copied into the playlist only by build, so these can be set at any time before build is
         * called.
         */
        String description;
        String language;
        String category;
        String version;
        private final Playlist playlist = new Playlist();

        Expander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A cancel stops adding tracks.
         */
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before this call keeps CANCELLED instead of being overwritten by
            // RUNNING.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // The length of files sets the count. The other arrays must be at least as long, or
            // indexing throws ArrayIndexOutOfBoundsException, and any extra entries in them are
            // ignored. For example, 3 files with 4 titles add 3 tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                // The tracks added before the cancel are not handed out.
                return null;
            }
            playlist.description = description;
            playlist.language = language;
            playlist.category = category;
            playlist.version = version;
            state = State.DONE;
            // Each call returns the same Playlist object, so addTracks calls made after build also
            // change the playlist already returned.
            return playlist;
        }
    }
}
