package hidden;

public final class Marker {

    private String label;

    private int start;

    private int end;
    
    public Marker(String label, int start, int end) {
        this.label = label;
        this.start = start;
        this.end = end;
    }
    
    /* This function is a getter for the label property.
     */
    public final String getLabel() {
        return label;
    }
    
    /* This function is a setter for the label property.
     */
    public final void setLabel(final String vLabel) {
        label = vLabel;
    }
    
    /* This function is a getter for the start property.
     */
    public final int getStart() {
        return start;
    }
    
    /* This function is a setter for the start property.
     */
    public final void setStart(final int vStart) {
        start = vStart;
    }
    
    /* This function is a getter for the end property.
     */
    public final int getEnd() {
        return end;
    }
    
    /* This function is a setter for the end property.
     */
    public final void setEnd(final int vEnd) {
        end = vEnd;
    }

}
