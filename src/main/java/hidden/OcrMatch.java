/*
 * Holds one recognized numeric value with its image position, match score, grid row and column,
 * plus flagged and selected marks. Only the full constructor fills the fields, and every setter is
 * private except setSelected.
 */
package hidden;

import java.util.Objects;

import org.opencv.core.Point;

public final class OcrMatch {
    private Point position;
    private int value;
    private int row;
    private double score;
    private int column;
    private boolean flagged;
    private boolean selected;

    public OcrMatch(){

    }
    public  OcrMatch(Point pos, int value, double score, int row, int column, boolean flag){
        this.position = pos;
        this.value = value;
        this.score = score;
        this.row = row;
        this.column = column;
        this.flagged = flag;
        // A new match always starts unselected, whatever the other arguments are.
        this.selected = false;
    }

    public final Point getPosition() {
        return position;
    }

    private void setPosition(Point position) {
        this.position = position;
    }

    public final int getValue() {
        return value;
    }

    private void setValue(int value) {
        this.value = value;
    }

    public final double getScore() {
        return score;
    }

    private void setScore(double score) {
        this.score = score;
    }

    public final int getRow() {
        return row;
    }

    private void setRow(int row) {
        this.row = row;
    }

    public final int getColumn() {
        return column;
    }

    private void setColumn(int column) {
        this.column = column;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    private void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OcrMatch ocrMatch = (OcrMatch) o;
        // Equality looks only at value and the x and y of position, so score, row, column and both
        // flags are ignored; position must be non-null on both sides.
        return value == ocrMatch.value && position.x == ocrMatch.position.x && position.y == ocrMatch.position.y;
    }

    @Override
    public final int hashCode() {
        // Uses position and value, the same fields equals compares.
        return Objects.hash(position, value);
    }
}
