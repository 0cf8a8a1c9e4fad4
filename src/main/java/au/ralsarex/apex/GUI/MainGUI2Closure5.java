package au.ralsarex.apex.GUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class MainGUI2Closure5 implements ActionListener {
    private JFrame window;

    MainGUI2Closure5(final JFrame window) {
        this.window = window;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        this.window.dispose();
    }
}
