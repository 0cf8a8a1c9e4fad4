package au.ralsarex.apex.GUI;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

public final class MatchListKeyListener implements KeyListener {

    private int scrollStep = 40;

    @Override
    public final void keyTyped(KeyEvent e) {

    }

    @Override
    public final void keyPressed(KeyEvent e) {

        try {
            int index = 0;
            for(int i = 0; i < MainGUI.matches.size(); i++){
                if(MainGUI.matches.get(i) == MainGUI.matchList.selectedMatch){
                    index = i;
                }
            }

            if (e.getKeyCode() == KeyEvent.VK_UP && index != MainGUI.matches.size() - 1) {
                MainGUI.matchList.setSelectedMatch(MainGUI.matches.get(index + 1));
                if (MainGUI.matchList.scrollPane.getVerticalScrollBar().getValue()  - scrollStep > 0) {
                    MainGUI.matchList.scrollPane.getVerticalScrollBar().setValue(MainGUI.matchList.scrollPane.getVerticalScrollBar().getValue() - scrollStep);
                }else {
                    MainGUI.matchList.scrollPane.getVerticalScrollBar().setValue(0);
                }
            }

            if (e.getKeyCode() == KeyEvent.VK_DOWN && index != 0) {
                MainGUI.matchList.setSelectedMatch(MainGUI.matches.get(index - 1));
                if (MainGUI.matchList.scrollPane.getVerticalScrollBar().getValue() + scrollStep >= MainGUI.matchList.scrollPane.getVerticalScrollBar().getMaximum()) {
                    MainGUI.matchList.scrollPane.getVerticalScrollBar().setValue(MainGUI.matchList.scrollPane.getVerticalScrollBar().getMaximum());
                }else {
                    MainGUI.matchList.scrollPane.getVerticalScrollBar().setValue(MainGUI.matchList.scrollPane.getVerticalScrollBar().getValue() + scrollStep);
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
