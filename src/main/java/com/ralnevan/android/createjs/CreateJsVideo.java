/*
 * Decodes the video track of a file on a background thread and hands each decoded frame to native
 * code through setFrame, for the texture id given to startDecoding. startDecoding, stopDecoding
 * and the decoder's cleanup all synchronize on the class and share the static decoderThread, so at
 * most one decoder thread is tracked at a time. FrameDecoder feeds samples from a MediaExtractor
 * into a MediaCodec and paces its output against wall-clock time measured from the first frame. It
 * records the frame size, colour code and crop rectangle from the first output format change. When
 * loop is positive, it rebuilds the codec and rewinds after each end of stream until interrupted.
 */
package com.ralnevan.android.createjs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//==============================================================================
public final class CreateJsVideo {

    /**
     * Holds the settings for one decoding run. Either assetDescriptor or path supplies the data,
     * and startDecoding always passes a null descriptor, so path is used.
     */
    private static final class FrameDecoder implements Runnable {
        
        private final int textureId;
        private final int loop;
        private final AssetFileDescriptor assetDescriptor;
        private final String path;
        
        public FrameDecoder(final int textureId, final int loop, final AssetFileDescriptor descriptor, final String path) {
            this.textureId = textureId;
            this.loop = loop;
            this.assetDescriptor = descriptor;
            this.path = path;
        }
        
        /**
         * Returns 1 for the planar YUV 4:2:0 formats and 2 for the semi-planar ones, including the
         * TI packed variant. Any other format gives 0, so setFrame always receives one of three
         * small codes rather than the codec constant.
         */
        private final int colorFormatToCode(int colorFormat) {
            // Maps MediaCodec color formats to the codes passed to setFrame().
            switch(colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                return 1;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                return 2;
            default:
                return 0;
            }
        }
        
        @Override
        public void run() {
            // The extractor is released in the finally block on every exit, including the
            // IOException path.
            MediaExtractor extractor = new MediaExtractor();
            try {
                if (assetDescriptor != null) {
                    extractor.setDataSource(assetDescriptor.getFileDescriptor(), 
                            assetDescriptor.getStartOffset(), 
                            assetDescriptor.getLength());
                } else {
                    extractor.setDataSource(path);
                }
                
                MediaCodec codec = null;
                MediaFormat format = null;
                String mime = null;
                // Picks the first track whose MIME type starts with "video/", and the loop stops
                // once a codec exists. When a codec was made, format and mime still hold that
                // track's values, and the looping code reuses them to rebuild the codec.
                for (int i = 0; i < extractor.getTrackCount() && codec == null; i++) {
                    format = extractor.getTrackFormat(i);
                    mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        extractor.selectTrack(i);
                        
                        codec = MediaCodec.createDecoderByType(mime);
                        if (codec != null) {
                            // No output surface is given, so decoded frames arrive in the codec's
                            // output ByteBuffers that are read below.
                            codec.configure(format, null, null, 0);
                        }
                    }
                }
                
                // With no video track nothing is decoded, and only the finally cleanup runs.
                if (codec != null) {
                    boolean doLoop = false;
                    
                    // Four ints: crop left, top, right, bottom.
                    ByteBuffer cropBuffer = ByteBuffer.allocateDirect(16);
                    // Makes putInt store the four ints in the device's byte order rather than
                    // ByteBuffer's default big-endian order.
                    cropBuffer.order(ByteOrder.nativeOrder());
                    
                    // These values persist across loop passes and are filled only on the first
                    // INFO_OUTPUT_FORMAT_CHANGED. Until then setFrame receives zero for width,
                    // height and colour code.
                    MediaFormat myFormat = null;
                    int colorCode = 0;
                    int frameWidth = 0;
                    int frameHeight = 0;
                    do {
                        doLoop = false;

                        // Each pass starts a freshly configured codec, and the buffer arrays are
                        // fetched only after start.
                        codec.start();

                        ByteBuffer[] inputBuffers = codec.getInputBuffers();
                        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

                        // Create buffer info.
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                        boolean sawOutputEOS = false;
                        boolean sawInputEOS = false;

                        // Wall-clock time of the first output buffer in this pass; -1 means no
                        // buffer has been seen yet, and the value is reset for every loop pass.
                        long startms = -1;
                        do {
                            if (!sawInputEOS) {
                                // Waits up to 10000 microseconds (10 ms) for a free input slot. A
                                // negative id means none was free, and this iteration only polls
                                // output.
                                int inputBufferId = codec.dequeueInputBuffer(10000);
                                if (inputBufferId >= 0) {
                                    ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                                    int chunkSize = extractor.readSampleData(inputBuffer, 0);
                                    if (chunkSize < 0) {
                                        // End of stream -- send empty frame with EOS flag set.
                                        codec.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        sawInputEOS = true;
                                    } else {
                                        // The sample's timestamp travels with the data so that the
                                        // output buffer's presentationTimeUs can pace playback.
                                        long presentationTimeUs = extractor.getSampleTime();
                                        codec.queueInputBuffer(inputBufferId, 0, chunkSize, presentationTimeUs, 0 /* flags */);
                                        // Advance to the next sample.
                                        extractor.advance();
                                    }
                                }
                            }

                            // Output is polled on every iteration, even after input has ended,
                            // until a buffer carries the end-of-stream flag.
                            int res = codec.dequeueOutputBuffer(info, 10000L);
                            if (res >= 0) {
                                long ms = System.currentTimeMillis();
                                if (startms < 0) {
                                    startms = ms;
                                }

                                // For example, a frame stamped 2500000 µs gives renderTime 2500
                                // ms; if 2400 ms have passed since the first frame, delta is 100
                                // and the thread sleeps 100 ms before handing the frame over. A
                                // late frame (delta < 0) is released without calling setFrame, so
                                // it is dropped.
                                long renderTime = info.presentationTimeUs / 1000;
                                long elapsed = ms - startms;
                                long delta = renderTime - elapsed;
                                if (delta >= 0) {
                                    try {
                                        Thread.sleep(delta);
                                    } catch (InterruptedException e) {
                                        // Stop this pass without releasing the output buffer.
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                    
                                    // outputBuffers is indexed by res and is refreshed on
                                    // INFO_OUTPUT_BUFFERS_CHANGED, so it always matches the
                                    // codec's current set.
                                    final ByteBuffer outputBuffer = outputBuffers[res];
                                    CreateJsVideo.setFrame(this.textureId, frameWidth, frameHeight, colorCode, outputBuffer, cropBuffer);
                                }
        
                                // Returns the buffer to the codec whether or not the frame was
                                // shown.
                                codec.releaseOutputBuffer(res, true);

                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    sawOutputEOS = true;
                                }
                            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                outputBuffers = codec.getOutputBuffers();
                            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                // Only the first format change is recorded; later changes in this
                                // or any later pass keep the old values.
                                if (myFormat == null) {
                                    // get format information
                                    myFormat = codec.getOutputFormat();

                                    colorCode = colorFormatToCode(myFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
                                    frameWidth = myFormat.getInteger(MediaFormat.KEY_WIDTH);
                                    frameHeight = myFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                    // Byte offsets 0, 4, 8 and 12 hold the four ints. Absolute
                                    // puts leave the buffer's position at zero for native code.
                                    cropBuffer.putInt(0, myFormat.getInteger("crop-left"));
                                    cropBuffer.putInt(4, myFormat.getInteger("crop-top"));
                                    cropBuffer.putInt(8, myFormat.getInteger("crop-right"));
                                    cropBuffer.putInt(12, myFormat.getInteger("crop-bottom"));
                                }
                            }
                        } while (!Thread.currentThread().isInterrupted() && !sawOutputEOS);

                        // The codec is stopped and released after every pass, including one ended
                        // by an interrupt.
                        codec.stop();
                        codec.release();
                        
                        // loop acts as a flag and is never decremented, so any positive value
                        // repeats the video until the thread is interrupted or a new codec cannot
                        // be made.
                        doLoop = !Thread.currentThread().isInterrupted() && (this.loop > 0);
                        if (doLoop) {
                            codec = MediaCodec.createDecoderByType(mime);
                            if (codec != null) {
                                codec.configure(format, null, null, 0);
                                // Rewinds the extractor to the sync frame at or before time 0 so
                                // that the next pass decodes from the beginning.
                                extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            } else {
                                doLoop = false;
                            }
                        }
                    } while (doLoop);
                }
            } catch (IOException e) {
                // run() cannot declare checked exceptions, so the IOException is rethrown
                // unchanged and ends the thread.
                throw FrameDecoder.<RuntimeException>rethrowUnchecked(e);
            } finally {
                extractor.release();
                // Clearing the field lets a later startDecoding create a new thread; a newer
                // thread's reference is left alone.
                synchronized (CreateJsVideo.class) {
                    if (CreateJsVideo.decoderThread == Thread.currentThread()) {
                        CreateJsVideo.decoderThread = null;
                    }
                }
            }
        }

        // Rethrows a checked exception without wrapping it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    
    /**
     * The running decoder thread, or null. It is read and written only under the class lock, in
     * startDecoding, stopDecoding and the decoder's finally block.
     */
    private static Thread decoderThread;

    /**
     * Output a frame to the texture.
     * 
     * @param textureId Texture ID.
     * @param width Frame width.
     * @param height Frame height.
     * @param pixelFormat Pixel format code.
     * @param buf Frame buffer.
     * @param crop Cropping information.
     */
    public static native int setFrame(final int textureId, final int width, final int height, final int pixelFormat, final Buffer buf, final Buffer crop);

    /**
     * Call this to stop the decoding of the current video.
     */
    public static final synchronized void stopDecoding(int textureId) {
        // Interrupts the thread without waiting for it, so the old thread may still finish its
        // current frame after this returns. textureId is not consulted.
        if (decoderThread != null) {
            decoderThread.interrupt();
            decoderThread = null;
        }
    }

    /**
     * Call this to start the decoding of a video.
     * 
     * @param path Path from where the media data comes from.
     */
    public static final synchronized void startDecoding(int textureId, int loop, String path) {
        // A start while a decoder is tracked is ignored, even for another texture or path.
        if (decoderThread == null) {
            decoderThread = new Thread(new FrameDecoder(textureId, loop, null, path));
            decoderThread.start();
        }
    }
}
//==============================================================================
