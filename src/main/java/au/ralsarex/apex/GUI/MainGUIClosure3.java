package au.ralsarex.apex.GUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class MainGUIClosure3 implements ActionListener {
	private JFrame frame;

	MainGUIClosure3(JFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		frame.dispose();
	}
}
