package au.ralsarex.apex.util;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

public final class StreamUtil {
    public static String getStreamUrl(String tag) throws IOException, InterruptedException {
        String twitchUrl = "https://www.twitch.tv/" + tag;
        String[] command = { "streamlink", "--stream-url", twitchUrl, "best" };

        // Execute the command
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        Process process = processBuilder.start();

        // Read the output from the process
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String streamUrl = reader.readLine();

        // Wait for the process to complete
        process.waitFor();

        // Validate the result
        if (streamUrl == null || streamUrl.isEmpty()) {
            return null;
        } else {
            return streamUrl;
        }
    }

    // Method to capture a single frame from the stream URL
    private static BufferedImage captureFrame(String streamUrl) throws InterruptedException, IOException, TimeoutException {
        // Command to pipe a single PNG frame from the stream to stdout
        String[] command = {"ffmpeg", "-loglevel", "error", "-an", "-r", "1", "-i", streamUrl, "-t", "0.1", "-vframes", "1", "-f", "image2pipe", "-vcodec", "png", "-"};
        ProcessBuilder pb = new ProcessBuilder(command);
        Process process = pb.start();

        // Print errors asynchronously
        new Thread(() -> {
            try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                while (true) {
                    String line = errorReader.readLine();
                    if (line == null)
                        break;
                    System.err.println(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();

        InputStream inputStream = process.getInputStream();
        BufferedImage image = readImage(inputStream);

        // A read that timed out leaves ffmpeg running, so end it before waiting
        if (image == null) {
            process.destroy();
        }
        // Wait for the process to complete
        process.waitFor();

        if (image != null) {
            return image;
        } else {
            System.out.println("Failed to capture the image.");
            return null;
        }
    }

    private static BufferedImage readImage(InputStream stream) throws IOException, TimeoutException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<BufferedImage> future = executor.submit(() -> {
            // Read the image from the input stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = stream.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }

            // Convert the byte array output stream to a byte array input stream
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

            // Read the image from the byte array input stream
            return ImageIO.read(bais);
        });

        try {
            // Wait for the task to complete or timeout
            return future.get(15, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // If the task takes too long, cancel it
            future.cancel(true);
            return null;
        } catch (InterruptedException | ExecutionException e) {
            // Handle interruption or execution exception
            throw new IOException(e);
        } finally {
            // Shutdown the executor service
            executor.shutdownNow();
        }
    }
    
}
