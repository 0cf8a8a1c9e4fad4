/*
 * Handles the Ok button of the agreement dialog: setting the button as the option pane's value
 * closes the dialog, then the owner's frame is shown and key EULA with value 1 is passed to
 * SaveFileUtil.setPreference.
 */
package au.ralsarex.apex.GUI;

import au.ralsarex.apex.util.SaveFileUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

final class EulaOkListener implements ActionListener {
    private JButton button;
    private MainGUI2GClosure owner;

    EulaOkListener(final MainGUI2GClosure owner, final JButton button) {
        this.button = button;
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        JOptionPane optionPane = this.owner.matcher.findOptionPane((JComponent) event.getSource());
        optionPane.setValue(this.button);
        this.owner.frame.setVisible(true);
        // An IOException is rethrown unchecked, after the frame has already been made visible.
        try {
            SaveFileUtil.setPreference("EULA", "1");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
