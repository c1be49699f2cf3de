/*
 * Records pairs of audio frame position and capture clock time, keeping the first and last
 * accepted pair and the spread of implied frame-zero times, and counting unavailable, rejected and
 * duplicate reports. Every mutator and snapshot use the object lock, so observe and unavailable
 * can be called from any thread and a snapshot is a consistent copy. A rejected report sets a
 * discontinuity flag that is never cleared, so origin and span results stay off for the rest of
 * the object's life.
 */
package ru.galvolor.preview;

final class CaptureTiming {
    static final long NANOS_PER_SECOND = 1000000000L;
    private final int sampleRate;
    private long anchors;
    private long unavailable;
    private long rejected;
    private long duplicates;
    private boolean discontinuity;
    /**
     * -1 means no pair has been accepted yet; the first accepted pair sets it, and it never
     * changes after that.
     */
    private long firstFrame = -1;
    private long firstNanos;
    private long lastFrame;
    private long lastNanos;
    /**
     * Smallest and largest implied clock time of frame zero across accepted pairs.
     */
    private long minOrigin;
    private long maxOrigin;

    CaptureTiming(int sampleRate) {
        if (sampleRate <= 0) throw new IllegalArgumentException("sample_rate");
        this.sampleRate = sampleRate;
    }

    /**
     * Splits frames into whole seconds and a remainder so that only the remainder is multiplied by
     * 1e9, which keeps the product below sampleRate times 1e9; 72000 frames at 48000 Hz gives 1 s
     * plus 24000*1e9/48000, so 1_500_000_000 ns, with sub-nanosecond parts truncated.
     */
    static long framesToNanos(long frames, int sampleRate) {
        if (frames < 0 || sampleRate <= 0) throw new IllegalArgumentException("frame_time");
        long seconds = frames / sampleRate;
        long remainder = frames % sampleRate;
        return Math.addExact(
                Math.multiplyExact(seconds, NANOS_PER_SECOND),
                Math.multiplyExact(remainder, NANOS_PER_SECOND) / sampleRate);
    }

    synchronized void unavailable() {
        unavailable++;
    }

    synchronized boolean observe(long framePosition, long timestampNanos) {
        if (framePosition < 0 || timestampNanos <= 0) {
            rejected++;
            discontinuity = true;
            return false;
        }
        long origin;
        try {
            // The origin is the clock time frame zero would have had; frame 48000 at 48000 Hz
            // stamped 5_000_000_000 gives 4_000_000_000.
            origin = Math.subtractExact(timestampNanos, framesToNanos(framePosition, sampleRate));
        } catch (ArithmeticException exception) {
            rejected++;
            discontinuity = true;
            return false;
        }
        if (firstFrame >= 0) {
            // An exact repeat of the last pair is only counted; it neither sets discontinuity nor
            // changes any state.
            if (framePosition == lastFrame && timestampNanos == lastNanos) {
                duplicates++;
                return false;
            }
            // Any step where the frame or the time fails to move forward counts as a break, and
            // the last accepted pair stays as it was.
            if (framePosition <= lastFrame || timestampNanos <= lastNanos) {
                rejected++;
                discontinuity = true;
                return false;
            }
        } else {
            firstFrame = framePosition;
            firstNanos = timestampNanos;
            minOrigin = origin;
            maxOrigin = origin;
        }
        lastFrame = framePosition;
        lastNanos = timestampNanos;
        minOrigin = Math.min(minOrigin, origin);
        maxOrigin = Math.max(maxOrigin, origin);
        anchors++;
        return true;
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(sampleRate, anchors, unavailable, rejected, duplicates,
                discontinuity, firstFrame, firstNanos, lastFrame, lastNanos,
                minOrigin, maxOrigin);
    }

    static final class Snapshot {
        final int sampleRate;
        final long anchors;
        final long unavailable;
        final long rejected;
        final long duplicates;
        final boolean discontinuity;
        final long firstFrame;
        final long firstNanos;
        final long lastFrame;
        final long lastNanos;
        final long minOrigin;
        final long maxOrigin;

        Snapshot(int sampleRate, long anchors, long unavailable, long rejected,
                 long duplicates, boolean discontinuity, long firstFrame,
                 long firstNanos, long lastFrame, long lastNanos,
                 long minOrigin, long maxOrigin) {
            this.sampleRate = sampleRate;
            this.anchors = anchors;
            this.unavailable = unavailable;
            this.rejected = rejected;
            this.duplicates = duplicates;
            this.discontinuity = discontinuity;
            this.firstFrame = firstFrame;
            this.firstNanos = firstNanos;
            this.lastFrame = lastFrame;
            this.lastNanos = lastNanos;
            this.minOrigin = minOrigin;
            this.maxOrigin = maxOrigin;
        }

        boolean hasOrigin() {
            return anchors > 0 && !discontinuity;
        }

        boolean hasSpan() {
            return anchors >= 2 && !discontinuity;
        }

        /**
         * Returns [minOrigin - videoEnd, maxOrigin - videoStart], the widest offset range when the
         * video start is known only to lie between the two; origins 4.000e9..4.002e9 against video
         * 3.90e9..3.95e9 give [5e7, 1.02e8].
         */
        long[] audioOriginRelativeToVideoStart(long videoStart, long videoEnd) {
            if (!hasOrigin() || videoStart <= 0 || videoEnd < videoStart)
                throw new IllegalStateException("video_origin_unmeasured");
            return new long[]{Math.subtractExact(minOrigin, videoEnd),
                    Math.subtractExact(maxOrigin, videoStart)};
        }

        /**
         * Elapsed clock time minus the time the frame count implies; 48000 frames over
         * 1_000_500_000 ns at 48000 Hz yields +500_000.
         */
        long spanErrorNanos() {
            if (!hasSpan()) throw new IllegalStateException("audio_span_unmeasured");
            long observed = lastNanos - firstNanos;
            long expected = framesToNanos(lastFrame - firstFrame, sampleRate);
            return Math.subtractExact(observed, expected);
        }

        /**
         * A discontinuity always reports a mismatch and fewer than two anchors never does;
         * otherwise the span error may reach ±tolerance inclusive.
         */
        boolean clockMismatch(long tolerance) {
            if (tolerance < 0) throw new IllegalArgumentException("clock_tolerance");
            if (discontinuity) return true;
            if (!hasSpan()) return false;
            long error = spanErrorNanos();
            return error > tolerance || error < -tolerance;
        }
    }
}
