package au.ralsarex.apex.GUI;

import au.ralsarex.apex.util.SaveFileUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JTextField;

final class MainGUIClosure2 implements ActionListener {
	private JTextField hardDiveField, profileDirField;
	private JFrame frame;

	MainGUIClosure2(JTextField hardDiveField, JTextField profileDirField, JFrame frame) {
		this.hardDiveField = hardDiveField;
		this.profileDirField = profileDirField;
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		String hardDiveDir = hardDiveField.getText();
		String profileDir = profileDirField.getText();
		try {
			SaveFileUtil.setPreference("user-data-dir", hardDiveDir);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		try {
			SaveFileUtil.setPreference("profile-directory", profileDir);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		System.out.println("XXX: " + hardDiveDir);
		System.out.println("YYY: " + profileDir);
		frame.dispose();
	}
}
