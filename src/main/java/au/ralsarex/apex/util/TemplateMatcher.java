/*
 * Finds where a template appears in a screen image using OpenCV normalized correlation on
 * grayscale float copies. It keeps only hits whose template-centre pixel in the original
 * BufferedImage is pure black, scales their positions to a 2048-wide coordinate space, and drops
 * hits within 40 px of a better-scoring one. The helpers turn a BufferedImage into a grayscale Mat
 * or a byte-ordered colour Mat with alpha, and stretch images through Java2D.
 */
package au.ralsarex.apex.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public final class TemplateMatcher {


    /**
     * Stretches to the exact target size without keeping the aspect ratio, and always returns
     * TYPE_INT_ARGB whatever the input type.
     */
    private static BufferedImage scaleImage(BufferedImage original, int targetWidth, int targetHeight) {
        Image tmp = original.getScaledInstance(targetWidth, targetHeight, Image.SCALE_SMOOTH);
        BufferedImage scaledImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = scaledImage.createGraphics();
        g2d.drawImage(tmp, 0, 0, null);
        g2d.dispose();
        return scaledImage;
    }


    public static Mat toMat(BufferedImage image) {
        Mat mat = null;
        // Gray images have their raster bytes copied directly; any other type is first drawn into
        // a new TYPE_BYTE_GRAY image so that Java2D does the colour-to-gray conversion.
        if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            mat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC1);
            mat.put(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        } else {
            mat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC1);
            BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            convertedImage.getGraphics().drawImage(image, 0, 0, null);
            mat.put(0, 0, ((DataBufferByte) convertedImage.getRaster().getDataBuffer()).getData());
        }
        return mat;
    }
    private static Mat toMatWithAlpha(BufferedImage image) {
        Mat mat;
        // Any type other than the two packed-int ones is treated as a byte raster of three bytes
        // per pixel and copied straight into a CV_8UC3 Mat.
        if (image.getType() != BufferedImage.TYPE_INT_ARGB && image.getType() != BufferedImage.TYPE_INT_RGB) {
            mat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC3);
            mat.put(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        } else {
            mat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC4);
            int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            // Each packed int is split into B, G, R, A byte order, which matches OpenCV's BGRA
            // layout; for example, 0x80FF2010 becomes the bytes 0x10, 0x20, 0xFF, 0x80.
            byte[] bytes = new byte[data.length * 4];
            for (int i = 0; i < data.length; i++) {
                bytes[i * 4] = (byte) data[i];         // BLUE
                bytes[i * 4 + 1] = (byte) (data[i] >> 8); // GREEN
                bytes[i * 4 + 2] = (byte) (data[i] >> 16); // RED
                bytes[i * 4 + 3] = (byte) (data[i] >> 24); // ALPHA
            }
            mat.put(0, 0, bytes);
        }
        return mat;
    }


    public final List<hidden.MatchResult> findMatches(Mat screenColorMat, Mat templateColorMat, Mat maskMat, BufferedImage originalImage, double threshold) throws IOException {
        // If the Mat objects have an alpha channel (4 channels), convert them to 3 channels
        if (screenColorMat.channels() == 4) {
            List<Mat> channels = new ArrayList<>();
            Core.split(screenColorMat, channels);
            // Reassigning to a new Mat leaves the caller's four-channel Mat untouched in this
            // branch.
            screenColorMat = new Mat();
            Core.merge(channels.subList(0, 3), screenColorMat);
        }

        if (templateColorMat.channels() == 4) {
            List<Mat> channels = new ArrayList<>();
            Core.split(templateColorMat, channels);
            templateColorMat = new Mat();
            Core.merge(channels.subList(0, 3), templateColorMat);
        }

        // Convert to grayscale for matching
        if (screenColorMat.channels() != 1) {
            // cvtColor writes in place, so a multi-channel Mat passed in directly is overwritten
            // with grayscale and is later released; the caller's object does not keep its pixels.
            Imgproc.cvtColor(screenColorMat, screenColorMat, Imgproc.COLOR_RGB2GRAY);
        }

        if (templateColorMat.channels() != 1) {
            Imgproc.cvtColor(templateColorMat, templateColorMat, Imgproc.COLOR_RGB2GRAY);
        }

        // Ensure the images are of the same depth
        Mat screenColorMatFloat = new Mat();
        Mat templateColorMatFloat = new Mat();
        // Both images are converted to CV_32F so that matchTemplate receives inputs of the same
        // depth together with the mask.
        screenColorMat.convertTo(screenColorMatFloat, CvType.CV_32F);
        templateColorMat.convertTo(templateColorMatFloat, CvType.CV_32F);

        // Now apply the template matching
        Mat result = new Mat();
        // The result has (H-h+1) x (W-w+1) cells; for example, a 1024x1024 screen and a 32x32
        // template give 993x993.
        result.create(screenColorMatFloat.rows() - templateColorMatFloat.rows() + 1, screenColorMatFloat.cols() - templateColorMatFloat.cols() + 1, CvType.CV_32F);
        // TM_CCOEFF_NORMED scores run from -1 to 1, with 1 a perfect match; maskMat limits which
        // template pixels are compared.
        Imgproc.matchTemplate(screenColorMatFloat, templateColorMatFloat, result, Imgproc.TM_CCOEFF_NORMED, maskMat);  // Using grayscale matching

        // Threshold the result
        Mat thresholdMask = new Mat();
        // Cells whose score lies in [threshold, 1.0] become 255 in thresholdMask, and all other
        // cells become 0.
        Core.inRange(result, new Scalar(threshold), new Scalar(1.0), thresholdMask);

        List<hidden.MatchResult> matches = new ArrayList<>();
        // Collect matches above the threshold whose centre pixel is black
        for (int y = 0; y < result.rows(); y++) {
            for (int x = 0; x < result.cols(); x++) {
                // Each result cell (x, y) is the template's top-left corner in screen coordinates.
                if (thresholdMask.get(y, x)[0] > 0) {
                    Point matchLoc = new Point(x, y);

                    // The centre check reads originalImage with screen-Mat coordinates, so the two
                    // images need the same size.
                    if (isBlackAt(matchLoc, originalImage, templateColorMat)) {
                        hidden.MatchResult match = new hidden.MatchResult();
                        double score = result.get(y, x)[0];
                        match.setMatchScore(score);
                        // For example, a screen 1024 wide gives a scale of 2.0, so a hit at (100,
                        // 50) is stored as (200, 100).
                        final double scale =2048./ screenColorMat.width();
                        match.setLocation(new Point(x*scale, y*scale));
                        // Cells are scanned row by row, so within a cluster the first hit stands
                        // until a higher score appears nearby.
                        if (shouldAdd(match, matches)) {
                            matches.add(match);
                            System.out.println("Score: " + match.getMatchScore() + " at location (" + match.getLocation().x + ", " + match.getLocation().y + ")");
                        }
                    }
                }
            }
        }
        // Frees native memory, including the caller's Mats when they were not replaced above.
        try {
            // Ensure Mat objects are released to free up native memory.
            screenColorMat.release();
            templateColorMat.release();
            screenColorMatFloat.release();
            templateColorMatFloat.release();
            thresholdMask.release();
            result.release();
        }catch (Exception e){
            // Release failures are ignored
        }

        // The list is empty when no cell passes both the threshold and the black-centre check.
        return matches;
    }


    private static boolean isBlackAt(Point point, BufferedImage originalImage, Mat mat) {
        // Adding half the template size to the top-left corner gives the centre; for example, a
        // 31x31 template with a hit at (10, 20) is checked at (25, 35).
        int x = Double.valueOf(point.x).intValue() + mat.width() / 2;
        int y = Double.valueOf(point.y).intValue() + mat.height() / 2;
        if (x > originalImage.getWidth() || y > originalImage.getHeight() || x < 0 || y < 0) {
            return false;
        }
        Color color = new Color(originalImage.getRGB(x, y));
        // Color(int) ignores the alpha byte, so this is true only for an exact RGB of 0, 0, 0;
        // near-black pixels fail.
        if (color.equals(Color.BLACK)) {
            return true;
        }
        return false;
    }

    /**
     * Only the first existing match inside a 40 px square on both axes is compared; a strictly
     * higher score replaces it, while an equal or lower score is discarded. The early return right
     * after the removal keeps the loop from iterating further over the changed list.
     */
    private static boolean shouldAdd(hidden.MatchResult m, List<hidden.MatchResult> list) {
        for (hidden.MatchResult existingMatch : list) {
            //Filter out any suggestions within 40px of higher scores
            if (Math.abs(existingMatch.getLocation().x - m.getLocation().x) <= 40
                    && Math.abs(existingMatch.getLocation().y - m.getLocation().y) <= 40) {
                if (m.getMatchScore() > existingMatch.getMatchScore()) {
                    list.remove(existingMatch);
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }
}
