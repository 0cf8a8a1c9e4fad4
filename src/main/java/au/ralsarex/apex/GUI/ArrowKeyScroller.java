package au.ralsarex.apex.GUI;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

public final class ArrowKeyScroller implements KeyListener {

    private int scrollStep = 40;

    @Override
    public final void keyTyped(KeyEvent e) {

    }

    @Override
    public final void keyPressed(KeyEvent e) {

        try {
            int index = 0;
            for(int i = 0; i < MainGUI2.games.size(); i++){
                if(MainGUI2.games.get(i) == MainGUI2.myMapListPanel.selectedGame){
                    index = i;
                }
            }

            if (e.getKeyCode() == KeyEvent.VK_UP && index != MainGUI2.games.size() - 1) {
                MainGUI2.myMapListPanel.selectGame(MainGUI2.games.get(index + 1));
                if (MainGUI2.myMapListPanel.scrollPane.getVerticalScrollBar().getValue()  - scrollStep > 0) {
                    MainGUI2.myMapListPanel.scrollPane.getVerticalScrollBar().setValue(MainGUI2.myMapListPanel.scrollPane.getVerticalScrollBar().getValue() - scrollStep);
                }else {
                    MainGUI2.myMapListPanel.scrollPane.getVerticalScrollBar().setValue(0);
                }
            }

            if (e.getKeyCode() == KeyEvent.VK_DOWN && index != 0) {
                MainGUI2.myMapListPanel.selectGame(MainGUI2.games.get(index - 1));
                if (MainGUI2.myMapListPanel.scrollPane.getVerticalScrollBar().getValue() + scrollStep >= MainGUI2.myMapListPanel.scrollPane.getVerticalScrollBar().getMaximum()) {
                    MainGUI2.myMapListPanel.scrollPane.getVerticalScrollBar().setValue(MainGUI2.myMapListPanel.scrollPane.getVerticalScrollBar().getMaximum());
                }else {
                    MainGUI2.myMapListPanel.scrollPane.getVerticalScrollBar().setValue(MainGUI2.myMapListPanel.scrollPane.getVerticalScrollBar().getValue() + scrollStep);
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    @Override
    public final void keyReleased(KeyEvent e) {

    }
}
