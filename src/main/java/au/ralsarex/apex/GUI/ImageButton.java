/*
 * A button that paints an image stretched over its whole area on top of its normal painting,
 * reports a fixed 250 by 50 preferred size, and carries a Match object that callers get back
 * through getHandler.
 */
package au.ralsarex.apex.GUI;

import hidden.Match;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JButton;

public final class ImageButton extends JButton {

    private Image image;
    private Match handler;
     
    public ImageButton(Image image, Match handler){
        this.image = image;
        this.setBackground(Color.BLACK);

        this.handler = handler;
        this.setLayout(new BorderLayout());
    }

    public final Match getHandler(){
        return handler;
    }
     
    @Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The image is scaled to the button's current size; the null observer means no repaint is
        // triggered if the image is still loading.
        g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
    }

    @Override
    public final Dimension getPreferredSize() {
        return new Dimension(250, 50);
    }

}
