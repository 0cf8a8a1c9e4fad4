package hidden;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public final class MatchResult {
    private Point point;
    private int id;
    private Mat image;
    private Core.MinMaxLocResult minMaxResult;

    private Double matchScore;

    private Point maxPoint;

    public MatchResult() {
    }

    /**
     * Constructs a MatchResult with the provided image and ID.
     *
     * @param matchImg the Mat representing the match image
     * @param id the integer ID of the match
     */
    private MatchResult(Mat matchImg, int id) {
        this.image = matchImg;
        this.id = id;
    }

    /**
     * Returns the image contained in this MatchResult.
     *
     * @return the Mat representing the match image
     */
    public final Mat getImage() {
        return image;
    }

    /**
     * Sets the image contained in this MatchResult.
     *
     * @param image the Mat representing the match image
     */
    public final void setImage(Mat image) {
        this.image = image;
    }

    public final Double getMatchScore() {
        return matchScore;
    }

    public final void setMatchScore(Double matchScore) {
        this.matchScore = matchScore;
    }

    private int getIndex() { return id; }

    private void setIndex(int id) {
        this.id = id;
    }

    private Point getMaxLocation() { return maxPoint; }

    private void setMaxLocation(Point point) {
        this.maxPoint = point;
    }

    private Core.MinMaxLocResult getMinMaxResult() { return minMaxResult; }

    private void setMinMaxResult(Core.MinMaxLocResult minMax) {
        this.minMaxResult = minMax;
    }

    /**
     * Returns the point contained in this MatchResult.
     *
     * @return the Point representing the match location
     */
    public final Point getLocation() {
        return point;
    }

    /**
     * Sets the point contained in this MatchResult.
     *
     * @param point the Point representing the match location
     */
    public final void setLocation(Point point) {
        this.point = point;
    }
}
