/*
 * A JPanel whose insets are always 10 pixels on every side.
 */
package au.ralsarex.apex.GUI;

import java.awt.Insets;

import javax.swing.JPanel;

final class PaddedPanel extends JPanel {
    @Override
    public final Insets getInsets() {
        return new Insets(10, 10, 10, 10);
    }
}
