/*
 * Keeps a registry in SharedPreferences that maps random UUID ids to capture file names and their
 * storage root, so the WebView can address recordings by id instead of by path. remember registers
 * a file, describe reads its size, type and track durations, and the listing methods scan every id
 * key, resolve it and skip any that fail. serve streams a registered file, whole or by byte range,
 * for URLs of the form origin plus "/__galvolor_native/<id>". prepareAudio extracts an .m4a once
 * and links it through an "audio-for-" key, and delete removes files together with every key that
 * points at them. Registry writes run under the shared static LOCK.
 */
package ru.galvolor.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMediaStore {
    /**
     * Read by describe to build each media URL; volatile so a value set on another thread is seen
     * by later calls.
     */
    static volatile String origin = "https://app.example";

    private final File directory;
    private final CaptureFiles files;
    private final SharedPreferences references;

    /**
     * Creates "recordings" under the app's internal files directory if needed and returns it in
     * canonical form, so delete's prefix check compares canonical paths on both sides.
     */
    static File captureDirectory(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "recordings");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("capture_directory_unavailable");
        return directory.getCanonicalFile();
    }

    /**
     * Static rather than per instance, so writes from every NativeMediaStore sharing the same
     * preferences file are serialized.
     */
    private static final Object LOCK = new Object();

    /**
     * Turns a failure to create the private directory into an unchecked exception, so a store
     * never exists without its directory; the external movies directory is handed to CaptureFiles
     * as a second location.
     */
    NativeMediaStore(Context context) {
        try {
            directory = captureDirectory(context);
            files = new CaptureFiles(directory, context.getExternalFilesDir(Environment.DIRECTORY_MOVIES));
        } catch (IOException error) {
            throw new IllegalStateException("capture_directory_unavailable", error);
        }
        references = context.getSharedPreferences("native-recording-references", Context.MODE_PRIVATE);
    }

    /**
     * Accepts only 36 characters of lowercase hex and hyphens, the shape of UUID.toString. The id
     * key holds the bare file name and "root-" plus id holds its root, and both go to CaptureFiles
     * to rebuild the file.
     */
    private File resolve(String id) throws IOException {
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("invalid_reference");
        String stored = references.getString(id, null);
        if (stored == null) throw new IOException("missing_reference");
        return files.resolve(stored, references.getString("root-" + id, null));
    }

    /**
     * Returns the same id for a file that is already registered: first through the reverse key
     * "file-<root>-<name>", then by scanning id entries whose value is this name and which resolve
     * to the same canonical file. Only when both fail is a new UUID minted. Only existing,
     * non-empty files whose name carries the capture prefix are accepted.
     */
    JSONObject remember(String path) throws Exception {
        File file = new File(path).getCanonicalFile();
        if (!file.isFile()
            || file.length() <= 0
            || !file.getName().startsWith("galvolor-screen-")) throw new IOException("invalid_capture");
        String root = files.rootOf(file);
        synchronized (LOCK) {
            String reverseKey = "file-" + root + "-" + file.getName();
            String id = references.getString(reverseKey, null);
            if (id == null) for (Map.Entry<String, ?> entry : references.getAll().entrySet()) {
                if (entry.getKey().matches("[a-f0-9-]{36}")
                    && file.getName().equals(entry.getValue())) try {
                    if (file.equals(resolve(entry.getKey()))) {
                        id = entry.getKey();
                        break;
                    }
                } catch (IOException ignored) { /* Skip references that no longer resolve. */ }
            }
            if (id == null) id = UUID.randomUUID().toString();
            // All three keys go in one synchronous commit, so the id, its root and the reverse key
            // are written together and a failed write surfaces as an exception.
            if (!references.edit()
                .putString(id, file.getName())
                .putString("root-" + id, root)
                .putString(reverseKey, id)
                .commit()) throw new IOException("reference_not_saved");
            return describe(id);
        }
    }

    /**
     * Only the "ready" stage needs a file; it is registered and its description is embedded under
     * "media". Every call overwrites the single "last-capture-state" entry with the new JSON.
     */
    JSONObject recordCaptureState(String stage, String message, String file) throws Exception {
        JSONObject state = new JSONObject();
        state.put("state", stage);
        state.put("message", message);
        if ("ready".equals(stage)) {
            if (file == null) throw new IOException("ready_capture_missing");
            state.put("media", remember(file));
        }
        state.put("saved_at_ms", System.currentTimeMillis());
        synchronized (LOCK) {
            if (!references.edit().putString("last-capture-state", state.toString()).commit()) {
                throw new IOException("capture_state_not_saved");
            }
            return state;
        }
    }

    JSONObject lastCaptureState() {
        // A missing entry parses the "{}" default, and corrupt JSON yields an empty object instead
        // of an exception.
        try { return new JSONObject(references.getString("last-capture-state", "{}")); }
        catch (Exception error) { return new JSONObject(); }
    }

    /**
     * Keys that do not look like ids, such as "root-", "file-", "audio-for-" and the capture
     * state, are skipped, and ids whose file no longer resolves or reads are dropped.
     */
    JSONArray knownMedia() {
        JSONArray value = new JSONArray();
        for (String key : references.getAll().keySet()) {
            if (!key.matches("[a-f0-9-]{36}")) continue;
            try { value.put(describe(key)); } catch (Exception ignored) { /* Stale references are harmless. */ }
        }
        return value;
    }

    /**
     * Keeps only files typed video/mp4, meaning any name not ending in .m4a. The path set drops a
     * second id that resolves to the same canonical file.
     */
    JSONArray completedCaptures() {
        ArrayList<JSONObject> list = new ArrayList<>();
        HashSet<String> paths = new HashSet<>();
        for (String key : references.getAll().keySet()) {
            if (!key.matches("[a-f0-9-]{36}")) continue;
            try {
                File file = resolve(key);
                if ("video/mp4".equals(mime(file)) && paths.add(file.getCanonicalPath())) list.add(describe(key));
            } catch (Exception ignored) { /* Exclude stale or corrupt files. */ }
        }
        // Comparing right before left sorts newest first; for example, 2000 ms comes before 1000
        // ms.
        Collections.sort(
            list,
            (left, right) -> Long.compare(right.optLong("modified_at_ms"), left.optLong("modified_at_ms")));
        JSONArray value = new JSONArray();
        for (JSONObject result : list) value.put(result);
        return value;
    }

    /**
     * Hides extracted audio files by their name prefix and drops duplicates by canonical path.
     * Names with the voice prefix get kind "voice" and everything else gets "screen".
     */
    JSONArray deviceRecordings() {
        ArrayList<JSONObject> result = new ArrayList<>();
        HashSet<String> paths = new HashSet<>();
        for (String id : references.getAll().keySet()) {
            if (!id.matches("[a-f0-9-]{36}")) continue;
            try {
                File file = resolve(id);
                String name = file.getName();
                if (name.startsWith("galvolor-screen-audio-") || !paths.add(file.getCanonicalPath())) continue;
                JSONObject item = describe(id);
                item.put("kind", name.startsWith("galvolor-screen-voice-") ? "voice" : "screen");
                result.add(item);
            } catch (Exception ignored) { /* Skip stale or unreadable files. */ }
        }
        Collections.sort(result, (left, right) -> Long.compare(
            right.optLong("modified_at_ms"), left.optLong("modified_at_ms")));
        JSONArray value = new JSONArray();
        for (JSONObject item : result) value.put(item);
        return value;
    }

    File file(String id) throws IOException {
        return resolve(id);
    }

    /**
     * Only files inside the private directory may be deleted; the trailing separator stops a
     * sibling such as "recordings2" from passing the prefix test. Both the file and its extracted
     * audio are collected, and then every id that resolves to either one loses its id, "root-" and
     * "audio-for-" keys.
     */
    boolean delete(String id) throws IOException {
        File file = resolve(id);
        if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) throw new IOException("not_private_file");
        synchronized (LOCK) {
        ArrayList<File> files = new ArrayList<>();
        files.add(file);
        String audioReference = references.getString("audio-for-" + id, null);
        if (audioReference != null) try { files.add(resolve(audioReference)); }
            catch (IOException ignored) { /* Missing derived audio is acceptable. */ }
        SharedPreferences.Editor cleanup = references.edit();
        for (Map.Entry<String, ?> entry : references.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.matches("[a-f0-9-]{36}")) try {
                File linked = resolve(key);
                for (File victim : files) if (linked.equals(victim)) cleanup.remove(key)
                    .remove("root-" + key)
                    .remove("audio-for-" + key);
            } catch (IOException ignored) { /* Keep unrelated stale references out of this delete. */ }
            // Reverse keys are matched on the "-<name>" suffix alone, whatever root they carry.
            if (key.startsWith("file-")) for (File victim : files) {
                if (key.endsWith("-" + victim.getName())) cleanup.remove(key);
            }
        }
        cleanup.remove("audio-for-" + id);
        boolean deleted = true;
        // A file that is already gone counts as deleted. The non-short-circuit &= still tries
        // every file but keeps the result false once any deletion fails.
        for (File victim : files) deleted &= !victim.exists() || victim.delete();
        cleanup.commit();
        return deleted;
        }
    }

    /**
     * Copies exactly the length sampled at the start, in 64 KiB chunks, and checks for
     * interruption before each read so a cancelled thread stops. If the file shrinks first, the
     * early end of stream raises "capture_changed"; bytes appended later are not copied.
     */
    void copyTo(String id, OutputStream output) throws Exception {
        File file = resolve(id);
        long size = file.length();
        if (size <= 0) throw new IOException("empty_capture");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            while (size > 0) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                // The cast is exact because the count never exceeds 65536.
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, size));
                if (read < 0) throw new EOFException("capture_changed");
                output.write(buffer, 0, read);
                size -= read;
            }
            output.flush();
        }
    }

    /**
     * The retriever reports duration in milliseconds as text, so "12500" becomes 12.5 seconds. The
     * extractor then reads per-track durations; tracks without a duration leave 0, and if a file
     * has several video or audio tracks, the last one wins.
     */
    JSONObject describe(String id) throws Exception {
        File file = resolve(id);
        JSONObject value = new JSONObject();
        value.put("id", id);
        value.put("url", origin + "/__galvolor_native/" + id);
        value.put("size", file.length());
        value.put("type", mime(file));
        value.put("modified_at_ms", file.lastModified());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) value.put("duration_seconds", Double.parseDouble(duration) / 1000.0);
        } finally {
            retriever.release();
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            double videoSeconds = 0, audioSeconds = 0;
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String trackMime = format.getString(MediaFormat.KEY_MIME);
                if (trackMime == null || !format.containsKey(MediaFormat.KEY_DURATION)) continue;
                // Track durations are in microseconds; 12_500_000 becomes 12.5 seconds.
                double seconds = format.getLong(MediaFormat.KEY_DURATION) / 1_000_000.0;
                if (trackMime.startsWith("video/")) videoSeconds = seconds;
                if (trackMime.startsWith("audio/")) audioSeconds = seconds;
            }
            value.put("video_duration_seconds", videoSeconds);
            value.put("audio_duration_seconds", audioSeconds);
            value.put(
                "audio_video_duration_mismatch",
                CaptureIntegrity.mismatch(videoSeconds, audioSeconds));
        } finally {
            extractor.release();
        }
        return value;
    }

    /**
     * Synchronized on the instance so concurrent calls cannot both extract. An .m4a source is
     * returned as it is. Sources whose audio runs short of the video are refused, and a previously
     * extracted output is reused unless it no longer describes, in which case it is rebuilt. The
     * output name carries the audio prefix, so remember accepts it and deviceRecordings hides it.
     */
    synchronized JSONObject prepareAudio(String id) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        File source = resolve(id);
        JSONObject media = describe(id);
        if ("audio/mp4".equals(media.getString("type"))) return media;
        boolean mismatch = media.has("audio_duration_seconds")
            ? CaptureIntegrity.audioShort(
                media.optDouble("video_duration_seconds", 0),
                media.optDouble("audio_duration_seconds", 0))
            : media.optBoolean("audio_video_duration_mismatch");
        if (mismatch) throw new IOException("capture_out_of_sync");
        String existing = references.getString("audio-for-" + id, null);
        if (existing != null) try { return describe(existing); } catch (Exception ignored) { /* Rebuild deleted output. */ }
        File output = new File(directory, "galvolor-screen-audio-" + UUID.randomUUID() + ".m4a");
        String reference = null;
        try {
            NativeAudioExtractor.extract(source, output);
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JSONObject result = remember(output.getAbsolutePath());
            reference = result.getString("id");
            if (!references.edit().putString("audio-for-" + id, reference).commit()) {
                throw new IOException("audio_reference_not_saved");
            }
            return result;
        } catch (Exception error) {
            if (reference != null) references.edit().remove(reference).commit();
            output.delete();
            throw error;
        }
    }

    /**
     * The type is decided by extension alone.
     */
    private String mime(File file) {
        return file.getName().endsWith(".m4a") ? "audio/mp4" : "video/mp4";
    }

    /**
     * Every failure, including an unknown id, a path shorter than the prefix, a method other than
     * GET or HEAD, or a bad range, ends in the 404 from error().
     */
    WebResourceResponse serve(WebResourceRequest request) {
        try {
            String path = request.getUrl().getPath();
            File file = resolve(path.substring("/__galvolor_native/".length()));
            long size = file.length();
            long start = 0;
            long end = size - 1;
            if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) return error();
            String range = request.getRequestHeaders().get("Range");
            // The header name may also arrive in lower case.
            if (range == null) range = request.getRequestHeaders().get("range");
            boolean ranged = range != null;
            if (ranged) {
                // Only one range of the form bytes=a-b, with either side optional, is accepted;
                // lists of ranges fail the pattern.
                if (!range.matches("bytes=[0-9]*-[0-9]*")) return error();
                // The -1 limit keeps the trailing empty piece, so "100-" splits into two parts.
                String[] parts = range.substring(6).split("-", -1);
                if (parts[0].isEmpty()) {
                    if (parts[1].isEmpty()) return error();
                    // A suffix range counts from the end: "bytes=-500" on a 2000-byte file gives
                    // start 1500 and end 1999, and a suffix longer than the file clamps start to
                    // 0.
                    start = Math.max(0, size - Long.parseLong(parts[1]));
                } else {
                    start = Long.parseLong(parts[0]);
                    // An end beyond the file is clamped: "bytes=0-99999" on 2000 bytes serves 0 to
                    // 1999.
                    if (!parts[1].isEmpty()) end = Math.min(end, Long.parseLong(parts[1]));
                }
                // For an empty file, end is -1, so every range fails here.
                if (start < 0 || start > end || start >= size) return error();
            }
            long length = end - start + 1;
            // HEAD gets an empty body but the same Content-Length as GET would.
            InputStream data = "HEAD".equals(request.getMethod())
                ? new ByteArrayInputStream(new byte[0])
                : new WebViewRangeStream(file, start, length);
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("Accept-Ranges", "bytes");
            headers.put("Content-Length", String.valueOf(length));
            headers.put("X-Content-Type-Options", "nosniff");
            // For example, "bytes 1500-1999/2000" for the suffix case above.
            if (ranged) headers.put(
                "Content-Range",
                "bytes " + start + "-" + end + "/" + size);
            Log.d("GalvolorMedia", "media_request range=" + range + " bytes=" + length);
            return new WebResourceResponse(
                mime(file), null,
                ranged ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK,
                ranged ? "Partial Content" : "OK",
                headers, data);
        } catch (Exception ignored) {
            return error();
        }
    }

    /**
     * Returns an empty, uncached 404 body for every kind of failure.
     */
    private WebResourceResponse error() {
        return new WebResourceResponse(
            "text/plain", "UTF-8", HttpURLConnection.HTTP_NOT_FOUND, "Not Found",
            Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(new byte[0]));
    }
}
