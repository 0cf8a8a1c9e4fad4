/*
 * Static image helpers: load classpath images, convert BufferedImage to an OpenCV Mat, resize,
 * rotate, trim transparent borders and reduce to black and white. The methods are independent
 * except that threshold relies on grayValue and GrayscaleMode, and cropTransparentBorder relies on
 * isTransparent.
 */
package au.ralsarex.apex.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageUtil {

    /**
     * The path is resolved through the class's getResourceAsStream, so a missing resource ends in
     * a NullPointerException from requireNonNull. The stream is closed whether or not ImageIO.read
     * succeeds.
     */
    public static BufferedImage loadImage(String path) throws IOException {
        try (InputStream in = Objects.requireNonNull(ImageUtil.class.getResourceAsStream(path))) {
            return ImageIO.read(in);
        }
    }

    /**
     * Converts by encoding the image as PNG bytes and letting OpenCV decode them, so the Mat gets
     * OpenCV's own channel layout; IMREAD_UNCHANGED keeps an alpha channel if the PNG has one.
     */
    public static Mat toMat(BufferedImage image) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "png", os);
        os.flush();
        return Imgcodecs.imdecode(new MatOfByte(os.toByteArray()), Imgcodecs.IMREAD_UNCHANGED);
    }

    /**
     * Same PNG round trip, but IMREAD_GRAYSCALE decodes into a single channel.
     */
    private static Mat toGrayMat(BufferedImage image) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "png", os);
        os.flush();
        return Imgcodecs.imdecode(new MatOfByte(os.toByteArray()), Imgcodecs.IMREAD_GRAYSCALE);
    }

    /**
     * Size takes width first, then height, which is the reverse of a Mat's rows-then-columns
     * order.
     */
    public static Mat resizeMat(Mat image, double width, double height) {
        Mat resized = new Mat();
        Imgproc.resize(image, resized, new Size(width, height));
        return resized;
    }

    /**
     * A zero or negative width or height returns the original object itself rather than a copy.
     * Otherwise the result is always TYPE_INT_ARGB, scaled with bilinear interpolation whatever
     * the source type.
     */
    public static BufferedImage resizeImage(BufferedImage original, int width, int height) {

        // Create a new BufferedImage object with the desired size
        if (width > 0 && height > 0) {
            BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            // Create a Graphics2D object for the resized image and set the interpolation type
            Graphics2D g = resized.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            // Draw the original image onto the resized image
            g.drawImage(original, 0, 0, width, height, null);
            g.dispose();

            return resized;
        }
        System.out.println("Resize Image width or height invalid");
        return original;
    }

    /**
     * Sizes the canvas to the bounding box of the rotated image, so no corner is cut off. For
     * example, a 100x100 image at 45 degrees has sin = cos ≈ 0.7071, giving floor(70.71 + 70.71) =
     * 141 for both sides.
     */
    public static BufferedImage rotateExpanded(BufferedImage img, int angle) {
        int w = img.getWidth();
        int h = img.getHeight();
        double sin = Math.abs(Math.sin(Math.toRadians(angle)));
        double cos = Math.abs(Math.cos(Math.toRadians(angle)));
        int newW = (int)Math.floor(w*cos + h*sin);
        int newH = (int)Math.floor(h*cos + w*sin);

        // The source type is reused, so the image must not be TYPE_CUSTOM, because the
        // BufferedImage constructor rejects that type.
        BufferedImage rotated = new BufferedImage(newW, newH, img.getType());
        Graphics2D g2d = rotated.createGraphics();
        AffineTransform at = new AffineTransform();
        // Transforms apply to points in reverse order: each pixel is first rotated about the
        // original center, then shifted so that center lands in the middle of the larger canvas.
        at.translate((newW- w)/2.0, (newH- h)/2.0);

        at.rotate(Math.toRadians(angle), w / 2.0, h / 2.0);
        g2d.drawRenderedImage(img, at);
        g2d.dispose();
        double scaleFactor = 1/Math.sqrt(2);

        return rotated;
    }


    /**
     * Keeps the original width and height, so corners that rotate outside are clipped. Areas the
     * rotated image no longer covers keep the new image's initial pixels. The center uses integer
     * division, so a 101-pixel width rotates about x = 50.
     */
    private static BufferedImage rotateInPlace(BufferedImage originalImage, int angle) {
        // Convert the angle to radians
        double radians = Math.toRadians(angle);

        // Calculate the center point of the image
        int centerX = originalImage.getWidth() / 2;
        int centerY = originalImage.getHeight() / 2;

        // Create the affine transformation for rotation
        AffineTransform transform = new AffineTransform();
        transform.rotate(radians, centerX, centerY);

        // Create a new BufferedImage with the same dimensions as the original image
        BufferedImage rotatedImage = new BufferedImage(originalImage.getWidth(), originalImage.getHeight(), originalImage.getType());

        // Create the graphics context for the new image
        Graphics2D graphics = rotatedImage.createGraphics();

        // Set the transform and draw the original image onto the new image
        graphics.setTransform(transform);
        graphics.drawImage(originalImage, 0, 0, null);
        graphics.dispose();

        // Return the rotated image
        return rotatedImage;
    }


    /**
     * Moves all four edges inward by one pixel per step while any corner pixel is fully
     * transparent, stopping at the first step where all four are opaque or after height/2 steps.
     */
    private static BufferedImage cropTransparentBorder(BufferedImage image) {
        boolean foundNonTransparent = false;
        int count = 0;
        int l = 0, r = image.getWidth() - 1, t = 0, b = image.getHeight() - 1;

        // Shrink inward from all sides until none of the four corners is transparent
        while (!foundNonTransparent && count < image.getHeight()/2) {
            if (isTransparent(image, l, t) || isTransparent(image, l, b) ||isTransparent(image, r, t) || isTransparent(image, r, b)) {
                count++;
                l++;
                t++;
                r--;
                b--;
            }
            else {
                foundNonTransparent = true;
            }
        }

        // The width expression reduces to r - l and the height to b - t. A 10x10 image whose outer
        // two-pixel ring is transparent stops after two steps with l = t = 2 and r = b = 7, giving
        // a 5x5 subimage at (2, 2).
        return image.getSubimage(l, t, image.getWidth() - l - (image.getWidth() - r), image.getHeight() - t - (image.getHeight() - b));
    }

    private static boolean isTransparent(BufferedImage image, int x, int y) {
        // getRGB returns ARGB with alpha in the top byte, and only alpha 0 counts as transparent.
        // Images without an alpha channel report 255 and never match.
        int alpha = (image.getRGB(x, y) >> 24) & 0xFF;
        if (alpha == 0) {
            return true;
        }
        return false;
    }

    /**
     * LIGHTNESS is the only final constant, so it is the only one that can serve as a switch case
     * label. That is why grayValue uses the literal 3 and lets every other mode fall through to
     * the average. valuesCopy clones VALUES so callers cannot alter the shared array.
     */
    final static class GrayscaleMode {
        private GrayscaleMode() {
        }

        public static final int LIGHTNESS = 1;
        private static int AVERAGE = 2;
        private static int LUMINOSITY = 3;
        private final static int[] VALUES = {GrayscaleMode.LIGHTNESS, AVERAGE, LUMINOSITY};
        private static int[] valuesCopy() {
            return VALUES.clone();
        }
        private static int[] defaultValues() {
            return new int[]{LIGHTNESS, AVERAGE, LUMINOSITY};
        }
    }

    /**
     * Alpha is ignored. Integer division truncates before Math.round, so rounding has no effect in
     * the lightness and average modes. For example, the average of (200, 100, 50) is 350 / 3 =
     * 116.
     */
    private static int grayValue(int rgb, int filter_mode) {
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = (rgb) & 0xFF;
        int gray_value = 0;
        switch (filter_mode) {
            case GrayscaleMode.LIGHTNESS:
                int max = Math.max(red, Math.max(green, blue));
                int min = Math.min(red, Math.min(green, blue));
                gray_value = Math.round((max + min) / 2);
                break;
            case 3: // luminosity
                gray_value = Math.round((red * .21f) + (green * .72f) + (blue * .07f));
                break;
            default:
                gray_value = Math.round((red + green + blue) / 3);
                break;
        }
        return gray_value;
    }

    /**
     * Pixels whose lightness is above the threshold become black and all others become white. With
     * threshold 128, a pixel of (200, 100, 50) has lightness (200 + 50) / 2 = 125 and turns white.
     */
    private static BufferedImage threshold(BufferedImage original, int threshold) {
        BufferedImage black_n_white = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < original.getWidth(); x++) {
            for (int y = 0; y < original.getHeight(); y++) {
                int rgb = original.getRGB(x, y) & 0xFFFFFFFF;
                int gray_value = grayValue(rgb, GrayscaleMode.LIGHTNESS);
                if (gray_value > threshold) {
                    black_n_white.setRGB(x, y, 0x000000);
                } else {
                    black_n_white.setRGB(x, y, 0xFFFFFF);
                }
            }
        }
        return black_n_white;
    }

}
