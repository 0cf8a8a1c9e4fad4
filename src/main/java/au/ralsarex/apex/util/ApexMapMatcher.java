/*
 * Finds circular map markings in images with OpenCV and reduces them to single positions.
 * detectIcons and detectRings choose radius bands from per-map tables read through the five radius
 * getters, run Hough circle detection, and score each circle by how many points on its outline
 * fall on dilated Canny edges. Results come back as OcrMatch objects whose positions and radii are
 * doubled to full scale. mergeCandidates and extrapolateCandidate collapse one column of matches
 * to a centroid after outlier pruning; keepDarkCandidates and separateOverlaps filter and
 * reposition matches afterwards. Call setMap before detecting, because every radius getter reads
 * the map field.
 */
package au.ralsarex.apex.util;

import hidden.MapName;
import hidden.OcrMatch;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Map-image analysis.
 * When looking for icons (detectIcons), we get a list of circle candidates.
 * Those are cut down into most likely candidate/s via mergeCandidates.
 * Rings of known radius are found via detectRings.
 */
public final class ApexMapMatcher {
  private double ratio;
  /**
   * Set to WORLDSEDGE by the constructor and read on every radius getter call, so changing it
   * affects only later detections.
   */
  private MapName map;

  public ApexMapMatcher() {
    this.map = MapName.WORLDSEDGE;
  }

  /**
   * Radii are looked up on each detection call, so later detectIcons or detectRings calls use the
   * new map's table.
   */
  public void setMap(MapName map) {
    this.map = map;
    switch (map) {
      default:
        break;
    }
  }

  /**
   * @return the outer ring radius in pixels for the current map.
   */
  public final int getOuterRadius() {
    // For every listed map the five radius getters shrink strictly from outer to center, e.g. 606,
    // 294, 182, 90, 46 for WORLDSEDGE; an unlisted map gets 500 here.
    switch (map) {
      case OLYMPUS:
        return 500;
      case WORLDSEDGE:
        return 606;
      case STORMPOINT:
      case STORMPOINT_19:
        return 614;
      case BROKENMOON:
        return 760;
      case KINGSCANYON:
        return 550;
      case DISTRICT:
        return 550;
    }
    return 500;
  }

  public final int getMidRadius() {
    switch (map) {
      case OLYMPUS:
        return 294;
      case WORLDSEDGE:
        return 294;
      case STORMPOINT:
      case STORMPOINT_19:
        return 300;
      case BROKENMOON:
        return 308;
      case KINGSCANYON:
        return 326;
      case DISTRICT:
        return 326;
    }
    // The mid, inner, core and center getters return 0 for an unlisted map, so callers' bands such
    // as getMidRadius() - 20 would then centre on zero.
    return 0;
  }

  public final int getInnerRadius() {
    switch (map) {
      case OLYMPUS:
        return 182;
      case WORLDSEDGE:
        return 182;
      case KINGSCANYON:
        return 200;
      case BROKENMOON:
        return 190;
      case STORMPOINT:
      case STORMPOINT_19:
        return 160;
      case DISTRICT:
        return 200;
    }
    return 0;
  }

  public final int getCoreRadius() {
    switch (map) {
      case OLYMPUS:
        return 90;
      case WORLDSEDGE:
        return 90;
      case KINGSCANYON:
        return 100;
      case BROKENMOON:
        return 94;
      case STORMPOINT:
      case STORMPOINT_19:
        return 78;
      case DISTRICT:
        return 100;
    }
    return 0;
  }

  public final int getCenterRadius() {
    switch (map) {
      case OLYMPUS:
      case BROKENMOON:
      case WORLDSEDGE:
        return 46;
      case KINGSCANYON:
        return 50;
      case STORMPOINT:
      case STORMPOINT_19:
        return 38;
      case DISTRICT:
        return 50;
    }
    return 0;
  }

  /**
   * Filter the icons to those that land on black pixels of the image.
   * @param offX Offset-X to apply to found match points.
   * @param offY Offset-Y to apply to found match points.
   * @param icons Full list of icons to compare.
   * @param destList Destination list to populate.
   * @param image Loaded map image object.
   * @return destList populated.
   */
  public static List<OcrMatch> keepDarkCandidates(double offX, double offY, Mat operateImage, List<OcrMatch> icons, List<OcrMatch> destList, BufferedImage image) {
    for (OcrMatch violet : icons) {
      // Half of operateImage's width is subtracted on both axes, then the match's row value is
      // taken off its position; e.g. offX 1024, width 1000, x 600, row 100 gives ax = 1024 - 500 +
      // 500 = 1024.
      double tx = (operateImage.width() / 2d);
      double ax = offX - tx + (violet.getPosition().x - violet.getRow());
      double ay = offY - tx + (violet.getPosition().y - violet.getRow());
      // Points outside 0..2047 are dropped before getRGB is called, so image must cover at least
      // 2048 by 2048 pixels for in-range points to be read.
      if (ax >= 0 && ay >= 0 && ax < 2048 && ay < 2048) {
        // Color(int) ignores the alpha byte and makes the colour opaque, so any pixel whose RGB is
        // exactly 0,0,0 equals BLACK whatever its transparency.
        Color ep = new Color(image.getRGB(Double.valueOf(ax).intValue(), Double.valueOf(ay).intValue()));
        if (ep.equals(Color.BLACK)) {
          // A new match is built at the shifted point, so the OcrMatch objects in icons keep their
          // original positions.
          destList.add(new OcrMatch(new Point(ax, ay), violet.getValue(), violet.getScore(), violet.getRow(), violet.getColumn(), violet.isFlagged()));
        }
      }
    }
    // The whole destList is sorted highest score first, including any entries it held before this
    // call.
    destList.sort((o1, o2) -> Double.compare(o2.getScore(), o1.getScore()));
    return destList;
  }

  private static Point centroid(List<OcrMatch> matches) {
    double tx = 0, ty = 0;
    for (OcrMatch match : matches) {
      tx += match.getPosition().x;
      ty += match.getPosition().y;
    }
    // Plain arithmetic mean; an empty list would give NaN, but pruneOutliers only calls this with
    // three or more matches.
    return new Point(tx / matches.size(), ty / matches.size());
  }

  /**
   * Works on a copy: each pass removes the one match farthest from the current centroid while that
   * distance exceeds prune, then recomputes the centroid. Example with prune 10:
   * (0,0),(2,0),(4,0),(100,0) has centroid x 26.5, so (100,0) at 73.5 goes; the remaining centroid
   * is (2,0), the farthest distance is 2, and the loop stops.
   */
  private List<OcrMatch> pruneOutliers(List<OcrMatch> rawMatches, double prune) {
    boolean noChange = false;
    List<OcrMatch> matches = new ArrayList<>(rawMatches);
    while (!noChange) {
      // Lists of two or fewer come back unchanged, so a distant pair is never split and a
      // non-empty input never ends up empty.
      if (matches.size() <= 2) break;
      noChange = true;
      double greatestDiff = 0;
      int candIndex = 0;
      Point centr = centroid(matches);
      for (int i = 0; i < matches.size(); i++) {
        double diff = distance(matches.get(i).getPosition(), centr);
        // Strict comparison keeps the first of equally distant matches; if every match sits on the
        // centroid, greatestDiff stays 0 and nothing is removed.
        if (diff > greatestDiff) {
          greatestDiff = diff;
          candIndex = i;
        }
      }
      if (greatestDiff > prune) {
        matches.remove(candIndex);
        noChange = false;
      }
    }
    return matches;
  }

  private static double distance(Point point1, Point point2) {
    return Math.sqrt(Math.pow(point2.x - point1.x, 2) + Math.pow(point2.y - point1.y, 2));
  }

  /**
   * Merges the matches of one column into a single match at their centroid.
   * @param matches All current icon matches (across all columns).
   * @param column Column to merge candidates for.
   * @param iconSize Value given to the merged match.
   * @param dashThreshold With fewer than three matches, a result is only given while this exceeds the column.
   */
  public final OcrMatch mergeCandidates(List<OcrMatch> matches, int column, int iconSize, int dashThreshold) {
    List<OcrMatch> rstream = matches.stream()
      .filter(match -> match.getColumn() == column)
      .collect(Collectors.toList());
    List<OcrMatch> flagged = rstream.stream()
      .filter((OcrMatch::isSelected))
      .collect(Collectors.toList());
    // Selected matches for this column take priority over the whole column
    if (!flagged.isEmpty()) {
      // Selected matches are pruned at a quarter of iconSize, e.g. 10 pixels when iconSize is 40,
      // and their centroid becomes a selected merged match.
      List<OcrMatch> pruned = pruneOutliers(flagged, iconSize / 4d);
      if (pruned.size() > 0) {
        double tx = 0, ty = 0;
        for (OcrMatch match : pruned) {
          tx += match.getPosition().x;
          ty += match.getPosition().y;
        }
        OcrMatch ocrMatch = new OcrMatch(new Point(tx / pruned.size(), ty / pruned.size()), iconSize, 1d, 1, column, false);
        ocrMatch.setSelected(true);
        return ocrMatch;
      }
    }
    List<OcrMatch> pruned = pruneOutliers(rstream, iconSize / 4d);
    // Returns null when pruning leaves nothing, or when fewer than three remain and column is at
    // or above dashThreshold; e.g. two matches in column 3 merge when dashThreshold is 5 but give
    // null when it is 3.
    if (pruned.size() < 3 && (pruned.size() <= 0 || dashThreshold <= column)) {
      return null;
    }
    double tx = 0, ty = 0;

    for (OcrMatch match : pruned) {
      tx += match.getPosition().x;
      ty += match.getPosition().y;
    }
    return new OcrMatch(new Point(tx / pruned.size(), ty / pruned.size()), iconSize, 1d, 1, column, false);
  }

  private OcrMatch extrapolateCandidate(List<OcrMatch> dropAll, int column, int iconSize) {
    // Only flagged matches of the requested column are used to project a candidate.
    List<OcrMatch> stream = dropAll.stream()
      .filter(match -> match.getColumn() == column)
      .filter(OcrMatch::isFlagged)
      .collect(Collectors.toList());
    // The descending sort by x + y followed by reverse leaves the list in ascending order of x +
    // y, so consecutive entries run from top-left towards bottom-right.
    stream.sort((o1, o2) -> Double.compare(o2.getPosition().x + o2.getPosition().y, o1.getPosition().x + o1.getPosition().y));
    Collections.reverse(stream);
    List<OcrMatch> projections = new ArrayList<>();
    OcrMatch lastMatch = null;
    if (stream.size() > 1) {
      for (OcrMatch match : stream) {
        if (lastMatch != null) {
          // Only consecutive pairs closer than a third of iconSize produce a projection.
          if (distance(match.getPosition(), lastMatch.getPosition()) < iconSize / 3d) {
            // The offset is each coordinate's ratio to the previous match times (iconSize - value)
            // / (value difference). Example: previous (100,100) value 20, current (102,102) value
            // 24, iconSize 40 gives ratio 1.02, scale 16 / 4 = 4, offset 4.08 and projection
            // (106.08, 106.08).
            double scaleX = match.getPosition().x / lastMatch.getPosition().x;
            double scaleY = match.getPosition().y / lastMatch.getPosition().y;
            // Equal values make scoreShift zero, giving an infinite or NaN offset that fails every
            // bounds test below, so such a pair adds no projection.
            double scoreShift = match.getValue() - lastMatch.getValue();
            int scoreIncrease = iconSize - match.getValue();
            double scale = scoreIncrease / scoreShift;
            double diffX = scaleX * scale;
            double diffY = scaleY * scale;
            double ipx = match.getPosition().x + diffX;
            double ipy = match.getPosition().y + diffY;
            // A projection is kept only if a box of iconSize on each side of it stays inside
            // 0..2048 on both axes.
            if (ipx - iconSize >= 0 && ipy - iconSize >= 0 && ipx + iconSize < 2048 && ipy + iconSize < 2048)
              projections.add(new OcrMatch(new Point(ipx, ipy), iconSize, match.getScore(), match.getRow(), column, match.isFlagged()));
          }
        }
        lastMatch = match;
      }
      // Projections are pruned at a third of iconSize; the result is flagged true, unlike the
      // matches built by mergeCandidates.
      List<OcrMatch> pruned = pruneOutliers(projections, iconSize / 3d);
      if (pruned.size() > 0) {
        double tx = 0, ty = 0;

        for (OcrMatch match : pruned) {
          tx += match.getPosition().x;
          ty += match.getPosition().y;
        }
        return new OcrMatch(new Point(tx / pruned.size(), ty / pruned.size()), iconSize, 1d, 1, column, true);
      }
    }
    return null;
  }

  /**
   * Detects map icons for the given page's ring sizes.
   * @param image The image to explore.
   * @param page  The ring stage to scan for.
   * @param flip  Whether to scan only the page's own ring.
   * @return The matching icons or an empty (or short) list.
   */
  public final List<OcrMatch> detectIcons(@Nonnull Mat image, int page, boolean flip) {
    List<OcrMatch> matches = new ArrayList<>();
    // With flip set, only the page's own band is scanned: outer ±45, mid ±20, inner ±15, core ±10,
    // center ±5 pixels. Page 6 returns an empty list, as does any page outside 1 to 6.
    if (flip) {
      if (page == 1) {
        matches.addAll(detectInRange(image,
        getOuterRadius() - 45, getOuterRadius() + 45, 1, true, 40, 15, 10));
      }
      else if (page == 2) {
        matches.addAll(detectInRange(image,
          getMidRadius() - 20, getMidRadius() + 20, page, true, 40, 15, 10));
      }
      else if (page == 3) {
        matches.addAll(detectInRange(image,
          getInnerRadius() - 15, getInnerRadius() + 15, page, true, 40, 15, 10));
      }
      else if (page == 4) {
        matches.addAll(detectInRange(image,
          getCoreRadius() - 10, getCoreRadius() + 10, page, true, 40, 15, 10));
      }
      else if (page == 5) {
        matches.addAll(detectInRange(image,
          getCenterRadius() - 5, getCenterRadius() + 5, page, true, 40, 15, 10));
      }
      else if (page == 6) {
        return new ArrayList<>();
      }
    }
    else {
      // Without flip, each page scans its own band plus its neighbour (page 1 outer and mid, page
      // 6 center only). Only page 1's outer scan passes includeBackground true, and the row number
      // passed is the ring index.
      if (page == 1) {
        matches.addAll(detectInRange(image,
          getOuterRadius() - 45, getOuterRadius() + 45, 1, true, 40, 15, 10));
        matches.addAll(detectInRange(image,
          getMidRadius() - 20, getMidRadius() + 20, 2, false, 40, 15, 10));
      }
      else if (page == 2) {
        matches.addAll(detectInRange(image,
          getOuterRadius() - 45, getOuterRadius() + 45, 1, false, 40, 15, 10));
        matches.addAll(detectInRange(image,
          getMidRadius() - 20, getMidRadius() + 20, 2, false, 40, 15, 10));
      }
      else if (page == 3) {
        matches.addAll(detectInRange(image,
          getMidRadius() - 20, getMidRadius() + 20, 2, false, 40, 15, 10));
        matches.addAll(detectInRange(image,
          getInnerRadius() - 15, getInnerRadius() + 15, 3, false, 40, 15, 10));
      }
      else if (page == 4) {
        matches.addAll(detectInRange(image,
          getInnerRadius() - 15, getInnerRadius() + 15, 3, false, 40, 15, 10));
        matches.addAll(detectInRange(image,
          getCoreRadius() - 10, getCoreRadius() + 10, 4, false, 40, 15, 10));
      }
      else if (page == 5) {
        matches.addAll(detectInRange(image,
          getCoreRadius() - 10, getCoreRadius() + 10, 4, false, 40, 15, 10));
        matches.addAll(detectInRange(image,
          getCenterRadius() - 5, getCenterRadius() + 5, 5, false, 40, 15, 10));
      }
      else if (page == 6) {
        matches.addAll(detectInRange(image,
          getCenterRadius() - 5, getCenterRadius() + 5, 5, false, 40, 15, 10));
      }
    }
    return matches;
  }

  /**
   * Crops the image to its center at half size and scores circles in the given radius range.
   * @param image    Image of map itself.
   * @param tCol     Minimum radius.
   * @param tRow     Maximum radius.
   * @return Icon matches.
   */
  private List<OcrMatch> detectInRange(Mat image, int tCol, int tRow, int baseRow, boolean includeBackground, int tFull, int tOverlap, int extraNoSelectorFilter) {
    toBufferedImage(image);
    final int halfMaxRadius = tRow / 2;
    // The image is halved, so the band limits are halved too; e.g. WORLDSEDGE outer 561..651
    // becomes 280..325, and scoreCircles doubles results back to full scale.
    Mat tmp = ImageUtil.resizeMat(image, image.width() / 2, image.height() / 2);
    List<OcrMatch> detected = new ArrayList<>();
    // Outer and mid rings use the 1000 sentinel, which keeps every fully covered circle; inner
    // rings need a hit-to-miss ratio of at least 165 and keep only the best circle.
    if (baseRow == 1 || baseRow == 2) {
      detected.addAll(scoreCircles(tmp, tCol / 2, halfMaxRadius, baseRow, includeBackground, 40, 40, 15, 10, 1000.0, 4));
    }
    else {
      detected.addAll(scoreCircles(tmp, tCol / 2, halfMaxRadius, baseRow, includeBackground, 40, 40, 15, 10, 165.0, 4));
    }
    return detected;
  }

  /**
   * Scores Hough circles by how much of their outline lies on detected edges.
   * A minScore of 1000 selects the fully covered circles instead of a score threshold.
   */
  private List<OcrMatch> scoreCircles(Mat image, int minRadius, int maxRadius,
                                      int baseRow, boolean skipTestingEmpty, int lowThresh, int highThresh, int houghTune, int matchSafety,
                                      double minScore, int thickenAmount) {
    image.clone();
    // The black canvas is ten maxRadius wider and taller than the image, and the image sits at
    // offset pad = maxRadius, so circles reaching past the image edge can still be found.
    int paddedCols = image.cols() + maxRadius * 10;
    int paddedRows = image.rows() + maxRadius * 10;
    int pad = maxRadius;
    Mat blackExpanded = new Mat(paddedRows, paddedCols, image.type(), new Scalar(0, 0, 0));
    image.copyTo(new Mat(blackExpanded, new Rect(pad, pad, image.cols(), image.rows())));
    Mat calcImage = new Mat();
    if (blackExpanded.channels() == 1) {
      calcImage = blackExpanded.clone();
    }
    else {
      Imgproc.cvtColor(blackExpanded, calcImage, Imgproc.COLOR_RGB2GRAY);
    }
    Mat circles = new Mat();
    // The image is padded before Hough runs, so returned centres carry the pad offset. houghTune
    // is the upper Canny threshold and matchSafety the accumulator threshold, with a minimum
    // centre spacing of 2 and radii up to 1.5 times maxRadius.
    Imgproc.HoughCircles(calcImage, circles, Imgproc.CV_HOUGH_GRADIENT, 1, 2, houghTune, matchSafety,
      minRadius, Double.valueOf(1.5 * maxRadius).intValue());
    Mat calcEdges = new Mat();
    Mat matGray = image.clone();
    Mat grayImage = new Mat();
    if (matGray.channels() == 1) {
      grayImage = matGray.clone();
    }
    else {
      Imgproc.cvtColor(matGray, grayImage, Imgproc.COLOR_BGR2GRAY);
    }
    // Edges are found on the unpadded image and thickened by a 4x4 dilation, so outlines a pixel
    // or two off the true edge still count as hits.
    Imgproc.Canny(grayImage, calcEdges, lowThresh, highThresh);
    Imgproc.dilate(calcEdges, calcEdges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(4, 4)));
    Mat alphaEdges = new Mat(paddedRows, paddedCols, calcEdges.type(), new Scalar(0, 0, 0));
    // Placing the edges at the same pad offset lets padded Hough coordinates index alphaEdges
    // directly.
    calcEdges.copyTo(new Mat(alphaEdges, new Rect(pad, pad, image.cols(), image.rows())));

    toBufferedImage(image);
    toBufferedImage(blackExpanded);
    toBufferedImage(calcImage);
    toBufferedImage(matGray);
    toBufferedImage(grayImage);
    toBufferedImage(calcEdges);
    toBufferedImage(alphaEdges);

    List<OcrMatch> testSquares = new ArrayList<>();
    for (int i = 0; i < circles.cols(); i++) {
      double[] circ = circles.get(0, i);
      double x = circ[0];
      double y = circ[1];
      double radius = circ[2]; // fractional
      Point center = new Point(Math.round(x), Math.round(y));
      double trueScore = 0d;
      double falseScore = 0d;
      // 720 outline points are sampled at half-degree steps; points outside the original image
      // area count neither as hits nor as misses.
      for (double angle = 0; angle < 360d; angle = angle + .5d) {
        int newX = (int) (x + radius * Math.cos(Math.toRadians(angle)));
        int newY = (int) (y + radius * Math.sin(Math.toRadians(angle)));
        if (newX >= maxRadius && newX < image.cols() + maxRadius && newY >= maxRadius &&
          newY < image.rows() + maxRadius) {
          final double[] edgePixel = alphaEdges.get(newY, newX);
          // Dilated Canny output holds only 0 or 255, so this test separates edge from non-edge
          // pixels.
          if (edgePixel[0] == 255d) {
            ++trueScore;
          }
          else {
            ++falseScore;
          }
        }
      }
      boolean selectedProspectively = false;
      double score = 0;
      // Score is hits divided by misses, e.g. 600 hits and 120 misses give 5.0. With no misses,
      // the score is the hit count (720 at most) and the circle is marked selected. Zero hits
      // leave the score at 0.
      if (trueScore > 0) {
        if (falseScore > 0) {
          score = trueScore / falseScore;
        }
        else {
          selectedProspectively = true;
          score = trueScore;
        }
      }
      // The padded centre is doubled; value is the doubled Hough radius (e.g. 140.6 truncates to
      // 140 and becomes 280). Row stores the doubled pad, which keepDarkCandidates subtracts to
      // undo the offset. Column is baseRow and flagged carries skipTestingEmpty.
      OcrMatch match = new OcrMatch(new Point(center.x * 2, center.y * 2), Double.valueOf(radius).intValue() << 1,
        score, maxRadius << 1, baseRow, skipTestingEmpty);
      match.setSelected(selectedProspectively);
      testSquares.add(match);
    }
    blackExpanded.release();
    calcImage.release();
    circles.release();
    calcEdges.release();
    matGray.release();
    grayImage.release();
    alphaEdges.release();

    // Highest score first, so the limit(1) below keeps the best circle.
    testSquares.sort((o1, o2) -> Double.compare(o2.getScore(), o1.getScore()));
    List.copyOf(testSquares);
    List<OcrMatch> selectStream;
    // The sentinel keeps all selected circles whose doubled radius fits the band; if none are
    // selected, it falls back to a ratio of at least 165, e.g. 718 hits against 2 misses scores
    // 359.
    if (minScore == 1000.0) {
      selectStream = testSquares.stream()
        .filter(rect -> rect.isSelected())
        .filter(rect -> rect.getValue() >= minRadius * 2)
        .filter(rect -> rect.getValue() <= maxRadius * 2)
        .collect(Collectors.toList());
      if (selectStream.isEmpty()) {
        selectStream = testSquares.stream()
          .filter(rect -> rect.getScore() >= 165.0)
          .filter(rect -> rect.getValue() >= minRadius * 2)
          .filter(rect -> rect.getValue() <= maxRadius * 2)
          .collect(Collectors.toList());
      }
    }
    else {
      selectStream = testSquares.stream()
        .filter(rect -> rect.getScore() >= minScore)
        .filter(rect -> rect.getValue() >= minRadius * 2)
        .filter(rect -> rect.getValue() <= maxRadius * 2)
        .limit(1)
        .collect(Collectors.toList());
    }
    return selectStream;
  }

  public final List<OcrMatch> detectRings(@Nonnull Mat image, int size, boolean flip) {
    // Sizes 1 to 3 map to the outer, mid and inner bands, each ±20 pixels; any other size returns
    // an empty list.
    List<OcrMatch> matches = new ArrayList<>();
    if (flip) {
      if (size == 1) {
        matches.addAll(scanRings(image,
          getOuterRadius() - 20, getOuterRadius() + 20, 1, true, 40, 40, 120, 20,600d, 8));
      }
      else if (size == 2) {
        matches.addAll(scanRings(image,
          getMidRadius() - 20, getMidRadius() + 20, size, true, 40, 40, 120, 20,600d, 8));
      }
      else if (size == 3) {
        matches.addAll(scanRings(image,
          getInnerRadius() - 20, getInnerRadius() + 20, size, true, 40, 40, 120, 20,600d, 8));
      }
    }
    else {
      // Without flip, size 2 adds the outer band and size 3 adds the mid band as row 2 before
      // scanning the size's own band.
      if (size == 1) {
        matches.addAll(scanRings(image,
          getOuterRadius() - 20, getOuterRadius() + 20, 1, false, 40, 40, 120, 20,600d, 8));
      }
      else if (size == 2) {
        matches.addAll(scanRings(image,
          getOuterRadius() - 20, getOuterRadius() + 20, 1, false, 40, 40, 120, 20,600d, 8));
        matches.addAll(scanRings(image,
          getMidRadius() - 20, getMidRadius() + 20, size, false, 40, 40, 120, 20,600d, 8));
      }
      else if (size == 3) {
        matches.addAll(scanRings(image,
          getMidRadius() - 20, getMidRadius() + 20, size - 1, false, 40, 40, 120, 20,600d, 8));
        matches.addAll(scanRings(image,
          getInnerRadius() - 20, getInnerRadius() + 20, size, false, 40, 40, 120, 20,600d, 8));
      }
    }
    return matches;
  }


  /**
   * Sub-process of detectRings, keeps circles whose outline covers enough edge pixels.
   */
  private List<OcrMatch> scanRings(Mat image, int minRadius, int maxRadius, int baseRow, boolean skipTestingTranslucent, int lowThresh, int highThresh, int houghTune, int projectionDetailMultiplierForRingOutlineTest, double minScore, int thickenAmount) {
    // The band limits are halved for the Hough radius search while the image keeps its size; e.g.
    // WORLDSEDGE outer 586..626 searches 293..313.
    int gx = minRadius / 2;
    int gy = maxRadius / 2;
    Mat asGray = new Mat();
    Imgproc.cvtColor(image, asGray, Imgproc.COLOR_BGR2GRAY);
    Mat calcImage = new Mat();
    // A minimum centre distance of 1024 pixels keeps circles from crowding one area, so few
    // detections come back per call.
    Imgproc.HoughCircles(asGray, calcImage, Imgproc.CV_HOUGH_GRADIENT, 1.0, 1024.0,
      120.0,  // higher threshold of two passed to the Canny edge detector (the lower one is twice smaller)
      20.0,  // accumulator threshold for the circle centers at the detection stage.
      gx,
      gy);
    List<OcrMatch> circles = new ArrayList<>();
    Mat edges = new Mat();
    Mat cloned = image.clone();
    Mat grayFloors = new Mat();
    Imgproc.cvtColor(cloned, grayFloors, Imgproc.COLOR_BGR2GRAY);
    Imgproc.Canny(grayFloors, edges, 40, 40);
    // An 8x8 dilation gives wider tolerance than the 4x4 one used for icons.
    Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(8, 8)));
    toBufferedImage(image);
    toBufferedImage(asGray);
    toBufferedImage(cloned);
    toBufferedImage(grayFloors);
    toBufferedImage(edges);
    for (int i = 0; i < calcImage.cols(); i++) {
      double[] circleC = calcImage.get(0, i);
      double x = circleC[0];
      double y = circleC[1];
      double radius = circleC[2];
      Point center = new Point(Math.round(x), Math.round(y));
      double trueScore = 0d;
      for (double angle = 0; angle < 360d; angle = angle + .5d) {
        int xPrefit = (int) (x + radius * Math.cos(Math.toRadians(angle)));
        int yPrefit = (int) (y + radius * Math.sin(Math.toRadians(angle)));
        if (xPrefit >= 0 && xPrefit < image.cols()
            && yPrefit >= 0 && yPrefit < image.rows()) {
          double[] edgePixel = edges.get(yPrefit, xPrefit);
          if (edgePixel[0] == 255d) {
            ++trueScore;
          }
        }
      }
      // More than 600 of the 720 samples, over 83 percent of the outline, must lie on edges. Each
      // kept ring is selected, scored by its hit count, and given row 1.
      if (trueScore > 600d) {
        OcrMatch match = new OcrMatch(new Point(center.x * 2, center.y * 2), Double.valueOf(radius).intValue() << 1,
          trueScore, 1, baseRow, skipTestingTranslucent);
        match.setSelected(true);
        circles.add(match);
      }
    }

    // Release failures are swallowed so the found circles are still returned.
    try {
      edges.release();
      calcImage.release();
      cloned.release();
      grayFloors.release();
      asGray.release();
    }
    catch (Exception ignored) {
    }
    return circles;
  }

  /**
   * Converts an image to a CV_8UC3 Mat in BGR byte order.
   */
  private static Mat toMat(BufferedImage bufferedImage) {
    int width = bufferedImage.getWidth();
    int height = bufferedImage.getHeight();
    int type = CvType.CV_8UC3;
    ByteBuffer byteBuffer = ByteBuffer.allocate(width * height * 3);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // getRGB packs the pixel as ARGB, so writing the low byte first stores blue, green, red
        // and drops alpha.
        int rgb = bufferedImage.getRGB(x, y);
        byteBuffer.put((byte) (rgb));
        byteBuffer.put((byte) (rgb >> 8));
        byteBuffer.put((byte) (rgb >> 16));
      }
    }
    byteBuffer.rewind();
    Mat mat = new Mat(height, width, type);
    // The full backing array is handed to put, so the buffer position does not matter here.
    mat.put(0, 0, byteBuffer.array());
    return mat;
  }

  public static BufferedImage toBufferedImage(Mat mat) {
    MatOfByte bytemat = new MatOfByte();
    // Round-trips through an in-memory PNG; if decoding throws, the trace is printed and null is
    // returned.
    Imgcodecs.imencode(".png", mat, bytemat);
    byte[] bytes = bytemat.toArray();
    BufferedImage img = null;
    try {
      ByteArrayInputStream in = new ByteArrayInputStream(bytes);
      img = ImageIO.read(in);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return img;
  }

  /**
   * Sorts the matches by value, largest first, and moves neighbouring matches one step at a time
   * until the later one lies inside the earlier one. Once a selected match has been seen, the later
   * match is moved instead of the earlier one. Runs at most five passes.
   *
   * @param matches Matches to adjust.
   * @return A sorted copy of the matches.
   */
  public static List<OcrMatch> separateOverlaps(List<OcrMatch> matches) {
    // Only the list is copied; the OcrMatch objects are shared, so the nudges below move positions
    // in the caller's matches.
    List<OcrMatch> preMatch = new ArrayList<>(matches);
    preMatch.sort(Comparator.comparing(OcrMatch::getValue).reversed());
    boolean overlapChange = true;
    // Up to five passes run, stopping early after a pass in which nothing moved, since moving one
    // pair can break containment of the next.
    for (int runs = 0; overlapChange && runs < 5; runs++) {
      overlapChange = false;
      boolean earlierCoveredAlready = false;
      for (int i = 1; i < preMatch.size(); i++) {
        final OcrMatch first = preMatch.get(i - 1);
        final OcrMatch second = preMatch.get(i);
        // Once a selected match appears in a pass, every later pair in that pass moves the smaller
        // match instead; the flag resets at the next pass.
        if (first.isSelected())
          earlierCoveredAlready = true;
        if (!earlierCoveredAlready) {
          // Sorting by value, largest first, means second is never larger than first, so
          // containment can be reached once the centres are close enough.
          while (!isInside(first, second)) {
            nudgeTowards(first, second, 1d);
            overlapChange = true;
          }
        }
        else {
          while (!isInside(first, second)) {
            nudgeTowards(second, first, 1d);
            overlapChange = true;
          }
        }
      }
    }
    return preMatch;
  }

  /**
   * Moves the position of {@code mover} one whole pixel step per axis towards {@code target}.
   * Moves it onto the target when they are less than one pixel apart.
   */
  private static void nudgeTowards(OcrMatch mover, OcrMatch target, double step) {
    // Example: a gap of (3, -4) normalises to (0.6, -0.8) and becomes a move of (1, -1), one pixel
    // on each axis with a nonzero component, not along the exact line.
    double dx = target.getPosition().x - mover.getPosition().x;
    double dy = target.getPosition().y - mover.getPosition().y;
    double length = Math.sqrt(dx * dx + dy * dy);
    // Snapping within one pixel lets the caller's loops finish and avoids dividing by a zero
    // length below.
    if (length < 1.0) {
      mover.getPosition().x = target.getPosition().x;
      mover.getPosition().y = target.getPosition().y;
      return;
    }
    if (length > 0.0) {
      dx /= length;
      dy /= length;
    }
    double moveX = dx;
    double moveY = dy;
    if (moveX > 0.0) {
      moveX = (int) Math.ceil(dx);
    }
    else if (moveX < 0.0) {
      moveX = (int) Math.floor(dx);
    }
    if (moveY > 0.0) {
      moveY = (int) Math.ceil(dy);
    }
    else if (moveY < 0.0) {
      moveY = (int) Math.floor(dy);
    }
    mover.getPosition().x += (double) (int) moveX;
    mover.getPosition().y += (double) (int) moveY;
  }

  /**
   * @param a
   * @param b
   * @return Whether circle b lies fully within circle a.
   */
  private static boolean isInside(OcrMatch a, OcrMatch b) {
    double distance = Math.sqrt(((a.getPosition().x - b.getPosition().x) * (a.getPosition().x - b.getPosition().x)) +
      ((a.getPosition().y - b.getPosition().y) * (a.getPosition().y - b.getPosition().y)));
    // Touching counts as inside; e.g. radii 100 and 40 pass at centre distance 60 and fail at 61.
    if (distance + b.getValue() <= a.getValue()) {
      return true;
    }
    return false;
  }
}
