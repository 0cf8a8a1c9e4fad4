/*
 * Stores a segment as two OpenCV points that outside code can't change after construction; the
 * no-argument constructor leaves both null.
 */
package hidden;

import org.opencv.core.Point;

public final class Segment {
    private Point start;
    private Point end;

    public Segment() {

    }

    public Segment(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    public final Point getStart() {
        return start;
    }

    private void setStart(Point start) {
        this.start = start;
    }

    public final Point getEnd() {
        return end;
    }

    private void setEnd(Point end) {
        this.end = end;
    }
}
