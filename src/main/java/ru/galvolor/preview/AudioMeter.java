/*
 * Turns 16-bit little-endian PCM reads into per-window level events for a Sink. feed() decodes
 * samples and accumulates sum of squares, peak magnitude and count. Every WINDOW samples, window()
 * converts these to RMS and peak dBFS, resets them, updates the run of silent windows and emits an
 * audioLevel event. It adds a silence event when an announced silent run ends or first reaches
 * SILENCE_NOTICE_MS.
 */
package ru.galvolor.preview;

import org.json.JSONObject;

/** Pure PCM16-LE audio level meter. */
final class AudioMeter {
    static final int SAMPLE_RATE = 48_000;
    /** One status window: 250 ms of mono audio. */
    static final int WINDOW = 12_000;
    static final double FLOOR_DB = -60;
    static final double SILENCE_PEAK_DB = -50;
    static final long SILENCE_NOTICE_MS = 10_000;

    interface Sink { void event(JSONObject event); }

    private final String source;
    private final Sink sink;
    private double sumSquares;
    private int peak, count;
    private long silentMs;
    private boolean silenceAnnounced;
    private volatile boolean active = true;

    AudioMeter(String source, Sink sink) {
        this.source = source;
        this.sink = sink;
    }

    /** Stop emitting events; one-way. */
    void stop() { active = false; }

    /** Consume one PCM read of {@code read} samples; any failure stops this read silently. */
    void feed(byte[] pcm, int read) {
        if (!active) return;
        try { feedSamples(pcm, read); } catch (Throwable ignored) {}
    }

    private void feedSamples(byte[] pcm, int read) throws Exception {
        // read counts samples, so bytes 0 to read*2-1 are used and a trailing odd byte is skipped;
        // the low byte is masked and the high byte keeps its sign, so bytes 0x00,0x80 decode to
        // -32768.
        for (int i = 0; i + 1 < read * 2; i += 2) {
            int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            sumSquares += (double) sample * sample;
            int magnitude = sample < 0 ? -sample : sample;
            if (magnitude > peak) peak = magnitude;
            if (++count >= WINDOW) window();
        }
    }

    /** dBFS of a signed 16-bit amplitude (32768 = 0 dBFS); -inf for zero. */
    static double dbfs(double amplitude) {
        return amplitude <= 0 ? Double.NEGATIVE_INFINITY : 20 * Math.log10(amplitude / 32768);
    }

    /** UI bar level in [0,1]: -60 dBFS → 0, ≥0 dBFS → 1, linear in dB. */
    static double level(double db) {
        if (Double.isInfinite(db)) return 0;
        return Math.max(0, Math.min(1, (db - FLOOR_DB) / -FLOOR_DB));
    }

    private void window() throws Exception {
        double rmsDb = dbfs(Math.sqrt(sumSquares / count));
        double peakDb = dbfs(peak);
        // A full window of 12,000 samples at 48 kHz gives 250 ms.
        long windowMs = (long) count * 1000 / SAMPLE_RATE;
        sumSquares = 0;
        peak = 0;
        count = 0;
        // Silence is judged by peak, not RMS: a window is silent when its largest magnitude is 103
        // or less, which is just under -50 dBFS.
        boolean silent = peakDb < SILENCE_PEAK_DB;
        long ended = -1;
        if (silent) silentMs += windowMs;
        else {
            // A loud window ends the run, but ended carries its length only when a start notice
            // was sent, so short gaps emit no end event.
            if (silenceAnnounced) ended = silentMs;
            silentMs = 0;
            silenceAnnounced = false;
        }
        if (!active) return;
        // For example, an RMS of -30 dBFS gives level 0.5. An all-zero window has an infinite
        // peakDb, which is sent as -96 because org.json rejects non-finite doubles.
        sink.event(new JSONObject()
                .put("type", "audioLevel")
                // Rounded to 3 digits to keep the event small.
                .put("level", Math.round(level(rmsDb) * 1000) / 1000.0)
                .put("peakDb", Double.isInfinite(peakDb) ? -96 : Math.min(0, Math.round(peakDb * 10) / 10.0))
                .put("silentMs", silentMs)
                .put("source", source));
        if (ended >= 0) {
            sink.event(new JSONObject().put("type", "silence")
                    .put("seconds", ended / 1000).put("ended", true));
        } else if (!silenceAnnounced && silentMs >= SILENCE_NOTICE_MS) {
            // The start notice fires once per run, when silentMs first reaches 10,000 ms, which is
            // after 40 silent windows.
            silenceAnnounced = true;
            sink.event(new JSONObject().put("type", "silence")
                    .put("seconds", silentMs / 1000).put("ended", false));
        }
    }
}
