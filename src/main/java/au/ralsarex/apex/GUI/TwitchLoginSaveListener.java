/*
 * Saves the two profile-path settings typed into a login settings window, then closes that window.
 * Each action reads both text fields, stores them through SaveFileUtil under the preference keys
 * user-data-dir and profile-directory, and disposes the frame.
 */
package au.ralsarex.apex.GUI;

import au.ralsarex.apex.util.SaveFileUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JTextField;

final class TwitchLoginSaveListener implements ActionListener {
    private JTextField userDataField;
    private JTextField profileDirField;
    private JFrame window;

    TwitchLoginSaveListener(final JTextField userDataField, final JTextField profileDirField, final JFrame window) {
        this.userDataField = userDataField;
        this.profileDirField = profileDirField;
        this.window = window;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        String userDataDir = this.userDataField.getText();
        String profileDir = this.profileDirField.getText();
        try {
            // An IOException is rethrown unchecked because actionPerformed cannot throw it; a
            // failure here leaves profile-directory unsaved and the window open.
            SaveFileUtil.setPreference("user-data-dir", userDataDir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            SaveFileUtil.setPreference("profile-directory", profileDir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("XXX: " + userDataDir);
        System.out.println("YYY: " + profileDir);
        this.window.dispose();
    }
}
