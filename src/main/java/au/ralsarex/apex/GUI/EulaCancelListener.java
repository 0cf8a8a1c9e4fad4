/*
 * Handles the Cancel button of the agreement dialog: setting the button as the option pane's value
 * closes the dialog, then System.exit ends the whole program with status 0, so nothing runs after
 * it.
 */
package au.ralsarex.apex.GUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

final class EulaCancelListener implements ActionListener {
    private JButton button;
    private MainGUI2GClosure owner;

    EulaCancelListener(final MainGUI2GClosure owner, final JButton button) {
        this.button = button;
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        JOptionPane optionPane = this.owner.matcher.findOptionPane((JComponent) event.getSource());
        optionPane.setValue(this.button);
        System.exit(0);
    }
}
