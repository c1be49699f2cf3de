package ru.galvolor.preview;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records 48 kHz mono PCM 16 from the projection's playback capture, the microphone or both mixed,
 * encodes it to AAC in an M4A, and keeps the AudioRecord timestamps so the audio can later be
 * placed against the first video frame. Audio is the master clock: its samples are timed by the
 * frames read, and the timestamps only say when frame zero was captured.
 */
final class PlaybackAudioCapture {
    static final int SAMPLE_RATE = AudioMeter.SAMPLE_RATE;
    /**
     * Drift allowed between the audio frame count and the monotonic clock, and between the frames
     * read and the encoded length. Past about 40 ms a viewer notices sound running ahead of the
     * picture, which is what lost audio frames cause.
     */
    static final long CLOCK_MISMATCH_TOLERANCE_NANOS = 40_000_000L;
    /** One AAC-LC access unit; also the PCM read size, about 21 ms. */
    private static final int ACCESS_UNIT_FRAMES = 1024;
    /** A codec that never returns end of stream must not hang the finishing thread. */
    private static final long END_OF_STREAM_WAIT_NANOS = 2_000_000_000L;

    private final AudioRecord playback;
    private final AudioRecord microphone;
    private final MediaCodec encoder;
    private final MediaMuxer muxer;
    private final CaptureTiming timing = new CaptureTiming(SAMPLE_RATE);
    private final AudioTimestamp stamp = new AudioTimestamp();
    private volatile AudioMeter meter;
    private volatile boolean stopRequested;
    private volatile Exception failure;
    private Thread worker;
    private boolean muxerStarted;
    private int track = -1;
    private long framesQueued;
    private volatile long framesRead;
    private volatile long firstEncodedUs = -1;
    private volatile long lastEncodedUs = -1;

    /**
     * The playback is recorded when a projection is given and the microphone when asked for or
     * mixed in; every source opened goes into the one mono stream.
     */
    PlaybackAudioCapture(MediaProjection projection, File output, boolean mix, boolean microphone) throws IOException {
        AudioFormat pcm = new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), ACCESS_UNIT_FRAMES * 2) * 4;
        AudioRecord system = null, mic = null;
        MediaCodec codec = null;
        try {
            if (projection != null) {
                // Android shares only these usages with a playback capture; calls are never shared.
                AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build();
                system = new AudioRecord.Builder().setAudioPlaybackCaptureConfig(config)
                        .setAudioFormat(pcm).setBufferSizeInBytes(bufferSize).build();
            }
            if (microphone || mix) {
                mic = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC)
                        .setAudioFormat(pcm).setBufferSizeInBytes(bufferSize).build();
            }
            MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            aac.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            aac.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(aac, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException error) {
            if (system != null) system.release();
            if (mic != null) mic.release();
            if (codec != null) codec.release();
            throw error;
        }
        playback = system;
        this.microphone = mic;
        encoder = codec;
    }

    void setMeter(AudioMeter meter) { this.meter = meter; }

    void start() {
        encoder.start();
        if (playback != null) playback.startRecording();
        if (microphone != null) microphone.startRecording();
        worker = new Thread(this::record, "galvolor-audio-capture");
        worker.start();
    }

    /** Returns at once; the recording thread ends after its current read and finishes the file. */
    void requestStop() {
        stopRequested = true;
        AudioMeter current = meter;
        if (current != null) current.stop();
    }

    /** Waits for the recording thread to end and the file to be finished; throws its failure. */
    void stop() throws Exception {
        requestStop();
        Thread thread = worker;
        if (thread == null) {
            release();
            return;
        }
        thread.join();
        if (failure != null) throw failure;
    }

    private void record() {
        // Frames are counted on the playback when there is one; the microphone is mixed into it.
        AudioRecord primary = playback != null ? playback : microphone;
        AudioRecord second = playback != null ? microphone : null;
        byte[] pcm = new byte[ACCESS_UNIT_FRAMES * 2];
        byte[] other = new byte[pcm.length];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!stopRequested) {
                int read = primary.read(pcm, 0, pcm.length);
                if (read < 0) {
                    // A projection that ended kills the playback record; that is the stop, not a fault.
                    if (stopRequested) break;
                    throw new IllegalStateException("audio_read_failed_" + read);
                }
                if (read == 0) continue;
                if (second != null) mix(pcm, read, other, second.read(other, 0, read));
                if (primary.getTimestamp(stamp, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
                    timing.observe(stamp.framePosition, stamp.nanoTime);
                } else {
                    timing.unavailable();
                }
                AudioMeter current = meter;
                if (current != null) current.feed(pcm, read / 2);
                queue(pcm, read, info);
                framesRead += read / 2;
            }
            int index;
            while ((index = encoder.dequeueInputBuffer(10_000)) < 0) drain(info, false);
            encoder.queueInputBuffer(index, 0, 0, presentationUs(framesQueued), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(info, true);
            if (!muxerStarted) throw new IllegalStateException("audio_no_frames");
            muxer.stop();
        } catch (Exception error) {
            failure = error;
        } finally {
            release();
        }
    }

    /** Adds the second source sample by sample, clipped to 16 bits; a failed read adds nothing. */
    private static void mix(byte[] pcm, int bytes, byte[] other, int otherBytes) {
        for (int i = 0; i + 1 < Math.min(bytes, otherBytes); i += 2) {
            int sum = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) + (short) ((other[i] & 0xFF) | (other[i + 1] << 8));
            sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
            pcm[i] = (byte) sum;
            pcm[i + 1] = (byte) (sum >> 8);
        }
    }

    private static long presentationUs(long frames) {
        return CaptureTiming.framesToNanos(frames, SAMPLE_RATE) / 1000;
    }

    /** Nothing read is dropped: when the codec has no free input, its output is drained first. */
    private void queue(byte[] pcm, int bytes, MediaCodec.BufferInfo info) {
        int offset = 0;
        while (offset < bytes) {
            int index = encoder.dequeueInputBuffer(10_000);
            if (index < 0) { drain(info, false); continue; }
            ByteBuffer input = encoder.getInputBuffer(index);
            int length = Math.min(bytes - offset, input.remaining());
            input.put(pcm, offset, length);
            encoder.queueInputBuffer(index, 0, length, presentationUs(framesQueued), 0);
            framesQueued += length / 2;
            offset += length;
        }
        drain(info, false);
    }

    private void drain(MediaCodec.BufferInfo info, boolean endOfStream) {
        long deadline = System.nanoTime() + END_OF_STREAM_WAIT_NANOS;
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? 10_000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || System.nanoTime() - deadline > 0) return;
                continue;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
                continue;
            }
            if (index < 0) continue;
            ByteBuffer data = encoder.getOutputBuffer(index);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                data.position(info.offset).limit(info.offset + info.size);
                muxer.writeSampleData(track, data, info);
                if (firstEncodedUs < 0) firstEncodedUs = info.presentationTimeUs;
                lastEncodedUs = info.presentationTimeUs;
            }
            encoder.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
        }
    }

    private void release() {
        if (playback != null) playback.release();
        if (microphone != null) microphone.release();
        encoder.release();
        try {
            muxer.release();
        } catch (IllegalStateException emptyTrack) {
            // release() first stops a started muxer, which fails without samples; the muxer is
            // left stopped, so a second release frees it.
            muxer.release();
        }
    }

    /** The timing snapshot's counts, origin range and span error, with the frames read and encoded. */
    JSONObject timingReport(long videoStartBeforeNanos, long videoStartAfterNanos) throws JSONException {
        CaptureTiming.Snapshot snapshot = timing.snapshot();
        JSONObject report = new JSONObject()
                .put("audio_sample_rate", snapshot.sampleRate)
                .put("audio_frames_read", framesRead)
                .put("audio_encoded_first_us", firstEncodedUs)
                .put("audio_encoded_last_us", lastEncodedUs)
                .put("audio_timestamp_anchors", snapshot.anchors)
                .put("audio_timestamp_unavailable", snapshot.unavailable)
                .put("audio_timestamp_rejected", snapshot.rejected)
                .put("audio_timestamp_duplicates", snapshot.duplicates)
                .put("audio_timestamp_discontinuity", snapshot.discontinuity)
                .put("audio_clock_tolerance_ns", CLOCK_MISMATCH_TOLERANCE_NANOS);
        if (snapshot.hasOrigin()) {
            // The video start is only known to lie between the two calls, so the range is widened
            // by that bracket as well as by the spread of the audio origins.
            long[] range = snapshot.audioOriginRelativeToVideoStart(videoStartBeforeNanos, videoStartAfterNanos);
            report.put("audio_origin_min_monotonic_ns", snapshot.minOrigin)
                    .put("audio_origin_max_monotonic_ns", snapshot.maxOrigin)
                    .put("audio_origin_after_video_start_min_ns", range[0])
                    .put("audio_origin_after_video_start_max_ns", range[1]);
        }
        if (snapshot.hasSpan()) report.put("audio_span_error_ns", snapshot.spanErrorNanos());
        return report;
    }

    /**
     * Writes video and audio into one MP4 on the first video frame's timeline: video times count
     * from that frame, audio times are moved by where the audio's frame zero falls after it.
     * Audio from before the first frame has no picture and is left out.
     */
    static JSONObject combineAligned(File video, long videoFirstPtsUs, File audio, PlaybackAudioCapture capture,
            File mixed) throws Exception {
        CaptureTiming.Snapshot snapshot = capture.timing.snapshot();
        if (snapshot.discontinuity) throw new Exception("audio_timestamp_discontinuity");
        if (snapshot.clockMismatch(CLOCK_MISMATCH_TOLERANCE_NANOS)) throw new Exception("audio_timestamp_clock_mismatch");
        long readNanos = CaptureTiming.framesToNanos(capture.framesRead, SAMPLE_RATE);
        // The last access unit starts at its time and lasts one unit.
        long encodedNanos = capture.lastEncodedUs < 0 ? 0 : (capture.lastEncodedUs - capture.firstEncodedUs) * 1000
                + CaptureTiming.framesToNanos(ACCESS_UNIT_FRAMES, SAMPLE_RATE);
        if (Math.abs(encodedNanos - readNanos) > CLOCK_MISMATCH_TOLERANCE_NANOS) {
            throw new Exception("audio_capture_clock_mismatch");
        }
        long firstFrameNanos = Math.multiplyExact(videoFirstPtsUs, 1000L);
        // The first frame's time is exact, so what is left is the spread of the audio origins;
        // the middle of it is the offset.
        long[] range = snapshot.audioOriginRelativeToVideoStart(firstFrameNanos, firstFrameNanos);
        long offsetUs = (range[0] + (range[1] - range[0]) / 2) / 1000;
        MediaExtractor videoSource = new MediaExtractor();
        MediaExtractor audioSource = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        long videoSamples = 0, audioSamples = 0, trimmed = 0;
        try {
            videoSource.setDataSource(video.getAbsolutePath());
            audioSource.setDataSource(audio.getAbsolutePath());
            int videoTrack = selectTrack(videoSource, "video/");
            int audioTrack = selectTrack(audioSource, "audio/");
            muxer = new MediaMuxer(mixed.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoOut = muxer.addTrack(videoSource.getTrackFormat(videoTrack));
            int audioOut = muxer.addTrack(audioSource.getTrackFormat(audioTrack));
            muxer.start();
            started = true;
            long videoBase = videoSource.getSampleTime();
            ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean videoDone = false, audioDone = false;
            while (!videoDone || !audioDone) {
                // Samples go out in time order, so the two tracks interleave in the file.
                boolean takeVideo = !videoDone && (audioDone
                        || videoSource.getSampleTime() - videoBase <= audioSource.getSampleTime() + offsetUs);
                MediaExtractor source = takeVideo ? videoSource : audioSource;
                buffer.clear();
                int size = source.readSampleData(buffer, 0);
                if (size < 0) {
                    if (takeVideo) videoDone = true; else audioDone = true;
                    continue;
                }
                long time = takeVideo ? source.getSampleTime() - videoBase : source.getSampleTime() + offsetUs;
                if (time >= 0) {
                    info.set(0, size, time, source.getSampleFlags());
                    muxer.writeSampleData(takeVideo ? videoOut : audioOut, buffer, info);
                    if (takeVideo) videoSamples++; else audioSamples++;
                } else {
                    trimmed++;
                }
                source.advance();
            }
            muxer.stop();
            started = false;
        } catch (Throwable error) {
            if (muxer != null && started) {
                try { muxer.stop(); } catch (Exception ignored) {}
            }
            mixed.delete();
            throw error;
        } finally {
            videoSource.release();
            audioSource.release();
            if (muxer != null) muxer.release();
        }
        JSONObject alignment = new JSONObject()
                .put("video_first_frame_monotonic_us", videoFirstPtsUs)
                .put("audio_origin_after_first_frame_min_ns", range[0])
                .put("audio_origin_after_first_frame_max_ns", range[1])
                .put("audio_offset_us", offsetUs)
                .put("audio_frames_read", capture.framesRead)
                .put("audio_encoded_ns", encodedNanos)
                .put("video_samples", videoSamples)
                .put("audio_samples", audioSamples)
                .put("audio_samples_before_first_frame", trimmed);
        if (snapshot.hasSpan()) alignment.put("audio_span_error_ns", snapshot.spanErrorNanos());
        return alignment;
    }

    private static int selectTrack(MediaExtractor extractor, String kind) throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(kind)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        throw new IOException("capture_" + kind.substring(0, kind.length() - 1) + "_track_missing");
    }
}
