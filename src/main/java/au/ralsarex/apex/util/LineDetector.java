package au.ralsarex.apex.util;

import hidden.Segment;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public final class LineDetector {


    public static Segment lineThrough(Point p1, Point p2) {
        if (Math.abs(p2.x - p1.x) < 1e-6)
            return new Segment(new Point(p1.x, 0), new Point(p1.x, 2048));

        double slope = (p2.y - p1.y) / (p2.x - p1.x);
        Point leftIntersection = pointAtX(p1, slope, 0);
        Point rightIntersection = pointAtX(p1, slope, 2048);
        Point leftIntersection2 = pointAtX(p2, slope, 0);
        Point rightIntersection2 = pointAtX(p2, slope, 2048);

        return isInBounds(leftIntersection) && isInBounds(rightIntersection)
        ? new Segment(leftIntersection, rightIntersection)
        : new Segment(leftIntersection2, rightIntersection2);
    }

    private static Point pointAtX(Point p, double slope, int x) {
        int y = (int) (p.y + slope * (x - p.x));
        return new Point(x, y);
    }

    private static boolean isInBounds(Point p) {
        return p.x >= 0 && p.x <= 2048 && p.y >= 0 && p.y <= 2048;
    }

    public final Segment detectDropshipLine(Mat image) {
        // Convert image to grayscale
        Mat gray = new Mat();
        Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY);

        // Apply Gaussian blur to reduce noise
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);

        // Apply Canny edge detection
        Mat edges = new Mat();
        int lowThreshold = 35; // Tuneable
        int ratio = 3;
        Imgproc.Canny(gray, edges, lowThreshold, lowThreshold * ratio);

        // Create a kernel for dilation. A size of (2, 2) will connect adjacent points.
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2));

        // Apply the dilation
        Imgproc.dilate(edges, edges, kernel);


        // Use HoughLinesP to detect lines
        Mat lines = new Mat();
        double rho = 1; // distance resolution of the accumulator in pixels
        double theta = Math.PI / 180; // angle resolution of the accumulator in radians
        int threshold = 50; // minimum number of intersections to "*detect*" a line
        double minLineLength = 50; // minimum number of pixels making up a line
        double maxLineGap = 50; // maximum gap in pixels between connectable line segments
        Imgproc.HoughLinesP(edges, lines, rho, theta, threshold, minLineLength, maxLineGap);

        Mat straightLinesDebugImage = new Mat(image.size(), CvType.CV_8UC3); // Initialize a color image to debug lines
        Imgproc.cvtColor(edges, straightLinesDebugImage, Imgproc.COLOR_GRAY2BGR); // Convert edges to color

        ApexMapMatcher matcher = new ApexMapMatcher();
        List<Segment> candidates = new ArrayList<>();
        // Iterate over the output lines and draw them on the debug image
        for (int i = 0; i < lines.rows(); i++) {
            double[] val = lines.get(i, 0);
            Point pt1 = new Point(val[0], val[1]);
            Point pt2 = new Point(val[2], val[3]);

            // Check if the line spans the image from one edge to the opposite edge
            if ((pt1.x == 0 && pt2.x == image.cols() - 1) ||
                (pt2.x == 0 && pt1.x == image.cols() - 1) ||
                (pt1.y == 0 && pt2.y == image.rows() - 1) ||
                (pt2.y == 0 && pt1.y == image.rows() - 1)) {

                // Check if the line is not perfectly vertical or horizontal
                if (pt2.x != pt1.x && pt2.y != pt1.y) {
                    // Draw the line on the debug image
                    Imgproc.line(straightLinesDebugImage, pt1, pt2, new Scalar(0, 255, 0), 3);
                    System.out.println("Dropship line found: "+pt1.x+","+pt1.y+"|"+pt2.x+","+pt2.y);
                    candidates.add(new Segment(pt1,pt2));
                }
            }
        }
        matcher.toBufferedImage(straightLinesDebugImage);

        if(candidates.size()==1)return  candidates.get(0);
        if(candidates.size()>1) {
            int index = 0;
            double bestScore = 0;
            for (int i = 0; i < candidates.size(); i++) {
                double score = lineScore(edges, candidates.get(i));
                if (score > bestScore) {
                    bestScore = score;
                    index = i;
                }
            }

            return candidates.get(index);
        }
        return null;
    }

    private static boolean isAxisAligned(Point p1, Point p2, int imgWidth, int imgHeight) {
        // Check if the line is horizontal or vertical (i.e., perfectly aligned with the image boundaries)
        return p1.x == p2.x || p1.y == p2.y;
    }

    private static double lineScore(Mat edges, Segment line) {
        Point start = line.getStart();
        Point end = line.getEnd();
        List<Point> points = samplePoints(start, end);
        int edgeCount = 0;

        for (Point p : points) {
            int x = (int) p.x;
            int y = (int) p.y;
            if (x >= 0 && x < edges.cols() && y >= 0 && y < edges.rows()) {
                double[] pixelValue = edges.get(y, x); // Assuming pixelValue[0] can be 0 or 255
                if (pixelValue[0] == 255) { // Check if the pixel is part of an edge
                    edgeCount++;
                }
            }
        }

        return (double) edgeCount / points.size() * 100; // Base score: percentage of points on edges
    }

    /** Generates 100 evenly spaced points along the line */
    private static List<Point> samplePoints(Point start, Point end) {
        List<Point> points = new ArrayList<>();
        double length = 100; // Number of sample points
        double dx = (end.x - start.x) / (length - 1);
        double dy = (end.y - start.y) / (length - 1);

        for (int i = 0; i < length; i++) {
            double x = start.x + i * dx;
            double y = start.y + i * dy;
            points.add(new Point(x, y));
        }
        return points;
    }
}
