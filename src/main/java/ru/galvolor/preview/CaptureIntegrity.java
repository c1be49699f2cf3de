package ru.galvolor.preview;

/** Duration checks for finished screen captures. */
final class CaptureIntegrity {

    private static double delta(double video) {
        // Tolerance: 0.5 % of the duration, kept between 0.5 and 2.
        return Math.max(0.5, Math.min(2, video * 0.005));
    }

    /** True when a positive duration has no usable second duration or differs from it
     *  by more than the tolerance. */
    static boolean mismatch(double video, double audio) {
        // A non-positive or non-finite first duration never flags.
        if (!Double.isFinite(video) || video <= 0) return false;
        if (!Double.isFinite(audio) || audio <= 0) return true;
        return Math.abs(video - audio) > delta(video);
    }

    /** True when a positive duration has no usable second duration or exceeds it by more
     *  than the tolerance. */
    static boolean audioShort(double video, double audio) {
        if (!Double.isFinite(video) || video <= 0) return false;
        if (!Double.isFinite(audio) || audio <= 0) return true;
        // A second duration longer than the first never flags here, unlike mismatch.
        return video - audio > delta(video);
    }
}
