package hidden;

import org.opencv.core.Point;

public final class PositionSample {

    private Point position;

    private long timestamp;
    
    /* This function is a getter for the position property.
     */
    public final Point getPosition() {
        return position;
    }

    /*
     * This function checks whether the position is set and lies at (0, 0).
     */
    public final Boolean isAtOrigin() {
        if (position != null && position.x == 0 && position.y == 0) {
            return Boolean.TRUE;
        } 
        return Boolean.FALSE;
    }
    
    /* This function is a setter for the position property.
     */
    public final void setPosition(final Point vPosition) {
        position = vPosition;
    }
    
    /* This function is a getter for the timestamp property.
     */
    public final long getTimestamp() {
        return timestamp;
    }
    
    /* This function is a setter for the timestamp property.
     */
    public final void setTimestamp(final long vTimestamp) {
        timestamp = vTimestamp;
    }

}
