/*
 * Resolves a media source to a stream URL through StreamUtil, sets up an FFmpeg grabber for 5 fps,
 * 1664x936 BGR24 output, and starts a background daemon thread from the constructor that keeps
 * replacing one most-recent BufferedImage. The decode thread and readers share that image through
 * the lock object. The volatile running flag is the only thing that ends the loop, after which the
 * thread stops and releases the grabber itself. A second loop variant reconnects for every single
 * frame and pauses a fixed 100 ms between grabs.
 */
package au.ralsarex.apex.util;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

public final class FrameGrabber {

    /**
     * Holds the URL returned by StreamUtil, not the raw mediaSource argument.
     */
    private final String              source;
    private final FFmpegFrameGrabber grabber;

    /**
     * Only the newest converted frame is kept, and each new one overwrites the last; it stays null
     * until the first video frame is converted.
     */
    private BufferedImage latestImage;
    private final Object     lock = new Object();
    /**
     * Volatile so the write in stopAndRelease is seen by the loop check on the decode thread.
     */
    private volatile boolean running;


    private FrameGrabber(String mediaSource) throws IOException, InterruptedException {

        source = StreamUtil.getStreamUrl(mediaSource);

        // Enable FFmpeg logging and suppress non-critical logs
        FFmpegLogCallback.set();
        // At AV_LOG_ERROR, only error-level and more severe FFmpeg messages reach the callback
        // installed above.
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);

        System.out.println("Creating FrameGrabber");


        grabber = new FFmpegFrameGrabber(source);
        grabber.setFrameRate(5);

        // Configure resolution and pixel format
        grabber.setImageWidth(1664);
        grabber.setImageHeight(936);
        grabber.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);

        // This second setPixelFormat call replaces the YUV420P one, so BGR24 is the output format
        // asked for, which suits Java2DFrameConverter.
        grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
        grabber.setOption("pixel_format", "yuv420p");
        grabber.setOption("colorspace", "bt709");   // Explicitly tell FFmpeg to interpret input as BT.709
        grabber.setOption("color_range", "jpeg"); // Explicitly ensure full YUV data range

        // The flag must be true before the thread starts, or the loop would exit on its first
        // check.
        running = true;
        startDecodeThread();
    }

    private void startDecodeThread() {
        Thread fetchThread = new Thread(() -> {
            try {
                // Starting on the background thread lets the constructor return without waiting
                // for the connection; a failure here goes to the outer catch and ends the thread.
                grabber.start();
                // Frame rate control variables
                double frameRate = grabber.getFrameRate();
                // For example, a reported rate of 5 gives an interval of 200 ms.
                long frameInterval = (long) (1000.0 / frameRate); // milliseconds per frame

                long lastLog = System.currentTimeMillis();
                int frameCount = 0;


                while (running) {
                    long startTime = System.currentTimeMillis();
                    Frame frame = null;

                    try {
                        // Skip non-video frames (audio/data) by checking frame content
                        while ((frame = grabber.grabFrame()) != null && frame.image == null) {
                            // Discard non-video frames immediately
                        }

                        // A null frame means the stream gave no video this pass, so latestImage
                        // keeps its previous value.
                        if (frame != null) {
                            frameCount++;
                            // Convert frame to image and process here
                            BufferedImage converted = convertFrame(frame);
                            // Conversion happens outside the lock, so readers are blocked only for
                            // the reference swap.
                            synchronized (lock) {
                                latestImage = converted;
                            }

                        }

                    } catch (Exception e) {
                        // Errors on a single frame are printed and the loop carries on.
                        e.printStackTrace();
                    }

                    // Calculate remaining sleep time to maintain frame rate
                    long elapsed = System.currentTimeMillis() - startTime;
                    // For example, with a 200 ms interval and 70 ms of work, the thread sleeps 130
                    // ms; when the work takes longer than the interval, it does not sleep at all.
                    long sleepTime = frameInterval - elapsed;
                    if (sleepTime > 0) {
                        Thread.sleep(sleepTime);
                    }

                    // Log FPS every second
                    long now = System.currentTimeMillis();
                    // frameCount counts only frames actually converted since the last print, so
                    // the printed FPS is the achieved rate, not the requested one.
                    if (now - lastLog >= 1000) {
                        System.out.println("FPS: " + frameCount + " | FrameRate: " + frameRate);
                        frameCount = 0;
                        lastLog = now;
                    }

                }

                // Reached only once running is false.
                grabber.stop(); // Graceful cleanup
                grabber.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        System.out.println("FrameGrabber fetchThread Started");
        fetchThread.setDaemon(true); // Don't block JVM exit
        fetchThread.start(); // Start thread immediately
    }

    // Grabs single frames by restarting the grabber for each grab
    private void startGrabLoop() {
        Thread fetchThread = new Thread(() -> {
            try {
                while (running) {
                    try {
                        // Each pass opens a new connection, so every grab takes the first video
                        // frame after a fresh start.
                        grabber.start(); // Restart grabber for each grab
                        Frame frame;

                        // Skip non-image frames
                        while ((frame = grabber.grabFrame()) != null && frame.image == null) {}

                        if (frame != null) {
                            System.out.println("Grabbed Frame Timestamp: " + grabber.getTimestamp());
                            BufferedImage converted = convertFrame(frame);
                            synchronized (lock) {
                                latestImage = converted; // Thread-safe update
                            }
                        }

                        grabber.stop(); // Close connection immediately
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The sleep sits outside the inner try, so an interrupt leaves the loop
                    // through the outer catch.
                    Thread.sleep(100); // Control grab frequency
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        System.out.println("FrameGrabber fetchThread Started");
        fetchThread.setDaemon(true); // Don't block JVM exit
        fetchThread.start(); // Start thread immediately
    }

    /**
     * Returns the shared reference, not a copy, and it may be null before the first frame.
     */
    private BufferedImage getLatestImage() {
        synchronized (lock) {
            return latestImage;
        }
    }

    private void stopAndRelease() throws FFmpegFrameGrabber.Exception {
        System.out.println("FrameGrabber Stopped/Released");
        // Only the flag is cleared here; the decode thread stops and releases the grabber after
        // its current pass, so cleanup happens later and on that thread.
        running = false;
    }


    private static BufferedImage convertFrame(Frame frame) {
        // A new converter for each call means the two loops never share converter state.
        Java2DFrameConverter converter = new Java2DFrameConverter();
        return converter.convert(frame);
    }



    private String getSource() {
        return source;
    }
}
