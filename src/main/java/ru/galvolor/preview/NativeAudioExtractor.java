/*
 * Copies the first AAC audio track of a media file, sample by sample and without decoding, into a
 * new MPEG-4 file. The track format is passed to the muxer as is. Thread interruption is checked
 * before muxing and on every loop pass, and it ends the copy with an InterruptedException. Any
 * failure releases both objects and deletes the destination before the error is rethrown.
 */
package ru.galvolor.preview;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

final class NativeAudioExtractor {
    static void extract(File source, File destination) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int audioTrack = -1;
            // Only the first AAC track is taken; a file with audio in another codec fails with
            // native_aac_track_missing.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(
                        extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) {
                    audioTrack = i;
                    break;
                }
            }
            if (audioTrack < 0) throw new IOException("native_aac_track_missing");
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException();
            MediaFormat format = extractor.getTrackFormat(audioTrack);
            extractor.selectTrack(audioTrack);
            muxer = new MediaMuxer(destination.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = muxer.addTrack(format);
            muxer.start();
            started = true;
            // Each compressed sample must fit in this 1 MiB direct buffer.
            ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long samples = 0;
            while (true) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                // Resetting position and limit lets readSampleData fill the buffer from offset 0
                // on every pass.
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) break;
                // Time and flags are read for the current sample before advance moves to the next
                // one.
                info.set(0, size, extractor.getSampleTime(),
                        extractor.getSampleFlags());
                muxer.writeSampleData(track, buffer, info);
                samples++;
                extractor.advance();
            }
            // A track with no samples is treated as an error, so the catch deletes the output
            // instead of keeping an empty file.
            if (samples == 0) throw new IOException("native_audio_empty");
            muxer.stop();
        } catch (Throwable error) {
            // Release everything and drop the partial output before rethrowing.
            extractor.release();
            if (muxer != null) {
                // stop is only called after a successful start, and its failure is ignored so that
                // release and the delete still run.
                if (started) {
                    try {
                        muxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                muxer.release();
            }
            destination.delete();
            throw error;
        }
        // On success the muxer was already stopped inside the try, so only release remains.
        extractor.release();
        muxer.release();
    }
}
