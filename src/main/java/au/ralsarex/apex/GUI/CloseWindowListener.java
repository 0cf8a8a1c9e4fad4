/*
 * Closes a window: each action event it receives disposes the JFrame given to its constructor.
 */
package au.ralsarex.apex.GUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class CloseWindowListener implements ActionListener {
    private JFrame window;

    CloseWindowListener(final JFrame window) {
        this.window = window;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        this.window.dispose();
    }
}
