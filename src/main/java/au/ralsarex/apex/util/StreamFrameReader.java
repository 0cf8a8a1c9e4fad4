/*
 * Keeps the most recent video frame of a live stream in memory for other code to read. The private
 * constructor starts a background thread running grabFrames, which resolves the stream address,
 * decodes frames in a loop and stores each converted image; after any error it waits five seconds
 * and reconnects. getLatestImage hands out copies under a read lock while the grab thread converts
 * under the write lock. The volatile running flag, cleared by stop, ends both grab loops.
 */
package au.ralsarex.apex.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

public final class StreamFrameReader {

    /**
     * Holds the converter's current image; null until the first frame has been converted.
     */
    private final AtomicReference<BufferedImage> latestImage = new AtomicReference<>();
    private final ReentrantReadWriteLock frameLock = new ReentrantReadWriteLock();
    /**
     * Checked by the grab thread on every pass; once false, no further grab or reconnect attempt
     * starts.
     */
    private volatile boolean running = true;
    private final String streamName;

    private StreamFrameReader(String rsn) throws IOException, InterruptedException {
        streamName = rsn;
        new Thread(this::grabFrames).start();
    }

    /**
     * Starts another grab thread; if the earlier one is still running, both write into the same
     * latestImage.
     */
    private void restartGrabber(){
        new Thread(this::grabFrames).start();
    }

    /**
     * Returns null before the first frame; otherwise it returns an independent copy drawn under
     * the read lock, so the grab thread cannot convert into the shared image mid-copy. The copy
     * keeps the source's width, height and image type.
     */
    private BufferedImage getLatestImage() {
        frameLock.readLock().lock();
        try {
            BufferedImage image = latestImage.get();
            if (image == null) {
                return null;
            }

            // Create a deep copy
            BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
            copy.getGraphics().drawImage(image, 0, 0, null);
            return copy;
        } finally {
            frameLock.readLock().unlock();
        }
    }

    /**
     * Uses a fresh converter per call rather than the one owned by the grab loop.
     */
    private static BufferedImage convertFrame(Frame frame) {
        Java2DFrameConverter converter = new Java2DFrameConverter();
        return converter.convert(frame);
    }

    /**
     * Only clears the flag; the grabber is closed by the try-with-resources in grabFrames once its
     * loops end.
     */
    private void stop() throws FFmpegFrameGrabber.Exception {
        System.out.println("FrameGrabber Stopped/Released");
        running = false;
    }

    /**
     * Looks up one stream address, then prints a waiting line every second with no end; only an
     * exception from the lookup or an interrupted sleep stops it, and that exception is just
     * printed.
     */
    private static void waitForFrames() {
        try{
            StreamUtil.getStreamUrl("examplestreamer");
            while(true) {
                // Continuously loop until frames are available
                System.out.println("Waiting for a frame...");
                Thread.sleep(1000); // Wait for 1 second before next check
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void grabFrames() {

        // Any throw from start, grabImage or the sleeps lands in the catch below after the grabber
        // and converter are closed, so each retry begins with new ones.
        while (running) {  // Continuous reconnect loop
            // Each connect looks the stream address up, as the last one may have expired
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(StreamUtil.getStreamUrl(streamName))) {
                avutil.av_log_set_level(avutil.AV_LOG_ERROR); // Reduce log noise

                grabber.setPixelFormat(avutil.AV_PIX_FMT_NONE); // Use the grabber's default pixel format
                grabber.setFormat("hls");
                grabber.setVideoCodecName("h264");
                grabber.setVideoOption("fflags", "discardcorrupt");
                grabber.setVideoOption("hls_flags", "discardcorrupt");
                grabber.setVideoOption("skip_frame", "noref");
                grabber.setOption("flags", "low_delay");
                grabber.setOption("vf", "format=yuv420p");
                grabber.setOption("threads", "1");
                grabber.setOption("pixel_format", "yuvj420p");  // Forces full-range color
                grabber.setOption("colorspace", "bt709");

                FFmpegLogCallback.set(); // Enable FFmpeg logs

                // Opens the connection and probes the stream; a failure throws into the outer
                // catch and leads to the five-second retry.
                grabber.start();

                System.out.println("Width: " + grabber.getImageWidth() +
                        ", Height: " + grabber.getImageHeight() +
                        ", Frame Rate: " + grabber.getFrameRate() +
                        ", Pixel Format: " + grabber.getPixelFormat());

                try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                    long lastFPSTime = System.currentTimeMillis();
                    int frameCount = 0;

                    while (running) {
                        Frame frame = grabber.grabImage();

                        if (frame != null) {
                            // The converter reuses its image, so readers copy it only under the read lock
                            frameLock.writeLock().lock();
                            try {
                                BufferedImage frameBuffer = converter.convert(frame);

                                if (frameBuffer != null) {
                                    latestImage.set(frameBuffer);
                                } else {
                                    System.err.println("Frame buffer is null; skipping...");
                                }
                            } finally {
                                frameLock.writeLock().unlock();
                            }

                            // Monitor FPS
                            frameCount++;
                            long now = System.currentTimeMillis();

                            // Counts non-null frames per window of at least one second; e.g. 58
                            // frames within 1004 ms prints FPS: 58 and restarts the count.
                            if (now - lastFPSTime >= 1000) {
                                System.out.println("FPS: " + frameCount + " | StreamRate: " + grabber.getFrameRate());
                                frameCount = 0;
                                lastFPSTime = now;
                            }

                            // The 10 ms pause caps the loop at about 100 frames a second, before
                            // decode time is added.
                            Thread.sleep(10); // Throttle grab rate slightly
                        } else {
                            System.err.println("Frame is null; stream may have issues.");
                            // A null frame keeps the connection open and retries after 100 ms
                            // instead of reconnecting.
                            Thread.sleep(100); // Avoid CPU spin
                        }
                    }
                }

            } catch (Exception e) {
                System.err.println("Stream grabber encountered an error: " + e.getMessage());
                e.printStackTrace();

                // Reconnect after a delay
                try {
                    System.out.println("Retrying stream connection in 5 seconds...");
                    Thread.sleep(5000);  // Delay before reconnect attempt
                } catch (InterruptedException ie) {
                    System.err.println("Retry delay interrupted.");
                    // Restores the interrupt flag; the outer loop still continues while running is
                    // true.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }


}
