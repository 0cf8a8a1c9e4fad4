/*
 * Shows a map image with a path of position samples drawn over it, zoomed with the mouse wheel and
 * panned by dragging. The mouse handlers only record state (zoom factor, drag distance, pending
 * and released flags) and request a repaint. paint then consumes that state: it builds the
 * transform, commits zoom and pan into the stored offsets, and draws the image, a green line
 * through the samples, red crosses at marked indices and a cyan circle at the last sample.
 * setPoints and setMarkedIndices replace the overlay data but do not repaint.
 */
package au.ralsarex.apex.GUI;

import hidden.PositionSample;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public final class MapView extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener {
    private final BufferedImage image;
    /**
     * Both lists are owned by this view; the setters copy the caller's elements into them.
     */
    private List<PositionSample> points;
    private List<Integer> markedIndices;
    /**
     * zoom is the current scale; lastZoom is the scale the offsets were last computed for, so
     * paint can derive the change since then.
     */
    private double zoom = 1.0;
    private double lastZoom = 1.0;
    /**
     * Set by the wheel handler and cleared by paint once the new offsets are computed.
     */
    private boolean zoomPending = false;
    /**
     * panning means a drag delta is applied on top of the stored offset; released tells paint to
     * fold that delta into the offset and stop panning.
     */
    private boolean panning = false;
    private boolean released = false;
    private double offsetX = 0.0;
    private double offsetY = 0.0;
    /**
     * Drag distance in screen pixels from the press point, recomputed on every drag event.
     */
    private int dragDx = 0;
    private int dragDy = 0;
    private Point pressPoint;

    public MapView(BufferedImage image) {
        this.image = image;
        setPreferredSize(new Dimension(800, 800));
        addListeners();
        markedIndices = new ArrayList<>();
        points = new ArrayList<>();
    }

    private void addListeners() {
        addMouseWheelListener(this);
        addMouseMotionListener(this);
        addMouseListener(this);
    }

    /**
     * Replaces the contents rather than the list reference; the caller must repaint for the change
     * to show.
     */
    public void setPoints(List<PositionSample> points) {
        this.points.clear();
        this.points.addAll(points);
    }

    public void setMarkedIndices(List<Integer> indices) {
        this.markedIndices.clear();
        this.markedIndices.addAll(indices);
    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        Graphics2D g2d = (Graphics2D) g;
        // Captured before the branches, because they clear zoomPending and may clear panning; when
        // neither applied a transform, the stored offset and zoom are used below.
        boolean transformed = zoomPending || panning;

        if (zoomPending) {
            AffineTransform transform = new AffineTransform();
            // Pointer position relative to the panel, taken from global screen coordinates rather
            // than from a mouse event.
            double mouseX = MouseInfo.getPointerInfo().getLocation().getX() - this.getLocationOnScreen().getX();
            double mouseY = MouseInfo.getPointerInfo().getLocation().getY() - this.getLocationOnScreen().getY();
            // Keep the point under the cursor fixed while zooming.
            double scaleRatio = (zoom / lastZoom);
            // Example: offset 0, zoom 1 to 1.1, mouse x 100 gives ratio 1.1 and offsetX -10, so
            // image x 100 maps to -10 + 1.1 * 100 = 100, still under the cursor.
            offsetX = (scaleRatio * offsetX) + ((1 - scaleRatio) * mouseX);
            offsetY = (scaleRatio * offsetY) + ((1 - scaleRatio) * mouseY);
            transform.translate(offsetX, offsetY);
            transform.scale(zoom, zoom);
            lastZoom = zoom;
            g2d.transform(transform);

            zoomPending = false;
        }

        if (panning) {
            AffineTransform transform = new AffineTransform();
            // While dragging, the delta is added on the fly without storing it, so each drag event
            // redraws relative to the original offset.
            transform.translate( offsetX + dragDx , offsetY + dragDy );
            transform.scale(zoom,zoom);
            g2d.transform(transform);

            // After the mouse is released, the delta becomes part of the offset, and later paints
            // use the plain stored transform.
            if (released) {
                offsetX += dragDx;
                offsetY += dragDy;
                panning = false;
            }
        }

        if (!transformed) {
            g2d.translate(offsetX, offsetY);
            g2d.scale(zoom, zoom);
        }

        // Drawn at the transformed origin, so the image and every overlay below share the same
        // zoom and offset.
        g2d.drawImage(image, 0, 0, this);

        g2d.setStroke(new BasicStroke(2));

        if (!points.isEmpty()) {

        }

        // Positions are drawn at a third of their coordinates.
        g2d.setStroke(new BasicStroke(1));
        g2d.setColor(Color.GREEN);
        // Starts at 1 so each segment joins a point to its predecessor, and nothing is drawn with
        // fewer than two points; the cast happens before the integer division, e.g. x 301.7
        // becomes 301, then 100.
        for (int i = 1; i < points.size(); i++) {
            g2d.drawLine((int) points.get(i - 1).getPosition().x / 3, (int) points.get(i - 1).getPosition().y / 3, (int) points.get(i).getPosition().x / 3, (int) points.get(i).getPosition().y / 3);
        }

        g2d.setStroke(new BasicStroke(2));
        g2d.setColor(Color.RED);
        // Each point is checked against every marked index, so indices out of range draw nothing
        // and a duplicate index draws its cross twice; the 8 by 8 cross scales with zoom.
        for (int i = 0; i < points.size(); i++) {
            for (int j : markedIndices) {
                if (i == j) {
                    g2d.drawLine((int) points.get(i).getPosition().x / 3 - 4, (int) points.get(i).getPosition().y / 3 - 4,
                                 (int) points.get(i).getPosition().x / 3 + 4, (int) points.get(i).getPosition().y / 3 + 4);
                    g2d.drawLine((int) points.get(i).getPosition().x / 3 + 4, (int) points.get(i).getPosition().y / 3 - 4,
                                 (int) points.get(i).getPosition().x / 3 - 4, (int) points.get(i).getPosition().y / 3 + 4);
                }
            }
        }

        if (!points.isEmpty()) {
            // A 4 by 4 circle centred on the last sample.
            g2d.setColor(Color.CYAN);
            g2d.drawOval((int) points.get(points.size() - 1).getPosition().x / 3  - 2,
                         (int) points.get(points.size() - 1).getPosition().y / 3  - 2, 4, 4);
        }
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {
        // Set even when the rotation is 0; each event changes zoom by a single factor of 1.1
        // whatever its magnitude, so two zoom-in events give 1.21.
        zoomPending = true;
        if (e.getWheelRotation() < 0) {
            zoom *= 1.1;
            repaint();
        }

        if (e.getWheelRotation() > 0) {
            zoom /= 1.1;
            repaint();
        }
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        // Both this point and pressPoint are in screen coordinates, so the delta does not depend
        // on where the panel sits; a drag needs a prior press to set pressPoint.
        Point dragPoint = e.getLocationOnScreen();
        dragDx = dragPoint.x - pressPoint.x;
        dragDy = dragPoint.y - pressPoint.y;
        panning = true;
        repaint();
    }

    @Override
    public final void mouseMoved(MouseEvent e) {

    }

    @Override
    public final void mouseClicked(MouseEvent e) {

    }

    @Override
    public final void mousePressed(MouseEvent e) {
        released = false;
        // Clearing released keeps paint from committing the drag until the button goes up again.
        pressPoint = MouseInfo.getPointerInfo().getLocation();
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        released = true;
        // This repaint is what lets paint add the final drag delta to the offset.
        repaint();
    }

    @Override
    public final void mouseEntered(MouseEvent e) {

    }

    @Override
    public final void mouseExited(MouseEvent e) {

    }
}
