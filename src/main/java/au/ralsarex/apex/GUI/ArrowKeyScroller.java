/*
 * Moves the selection through a list of games with the up and down arrow keys and scrolls a pane
 * along with it. The no-argument constructor reads the list, the current selection, the selector
 * and the scroll pane from static state on MainGUI2, while the package-private constructor takes
 * them as suppliers. keyPressed finds the selected game's index, selects its neighbour through the
 * selector, then shifts the vertical scroll bar by scrollStep, clamped to the bar's ends.
 */
package au.ralsarex.apex.GUI;

import hidden.Match;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JScrollPane;

public class ArrowKeyScroller implements KeyListener {

    /**
     * Scroll bar units moved per arrow press, on both the up and the down branch.
     */
    private int scrollStep = 40;

    /* Selects a game in the list, as its entry's click does. */
    interface GameSelector {
        void select(Match game) throws IOException;
    }

    /**
     * Suppliers are read again on each use, so every key press sees the current list, selection
     * and pane.
     */
    private final Supplier<List<Match>> games;
    private final Supplier<Match> selectedGame;
    private final GameSelector selector;
    private final Supplier<JScrollPane> scrollPane;

    public ArrowKeyScroller() {
        // Each lambda dereferences MainGUI2's static fields only when called, so they may still be
        // unset while this object is built.
        this(() -> MainGUI2.games, () -> MainGUI2.myMapListPanel.selectedGame, game -> MainGUI2.myMapListPanel.selectGame(game), () -> MainGUI2.myMapListPanel.scrollPane);
    }

    /**
     * Lets the game list, selection, selector and pane come from somewhere other than MainGUI2's
     * static fields.
     */
    ArrowKeyScroller(Supplier<List<Match>> games, Supplier<Match> selectedGame, GameSelector selector, Supplier<JScrollPane> scrollPane) {
        this.games = games;
        this.selectedGame = selectedGame;
        this.selector = selector;
        this.scrollPane = scrollPane;
    }

    @Override
    public final void keyTyped(KeyEvent e) {

    }

    @Override
    public final void keyPressed(KeyEvent e) {

        try {
            // Entries are compared by identity, and the loop never breaks, so the last match wins;
            // if nothing matches, index stays 0, as if the first entry were selected.
            int index = 0;
            for(int i = 0; i < games.get().size(); i++){
                if(games.get().get(i) == selectedGame.get()){
                    index = i;
                }
            }

            // Up selects index + 1 and does nothing on the last entry; the scroll value is clamped
            // at 0, e.g. value 30 minus step 40 gives 0 rather than -10.
            if (e.getKeyCode() == KeyEvent.VK_UP && index != games.get().size() - 1) {
                selector.select(games.get().get(index + 1));
                if (scrollPane.get().getVerticalScrollBar().getValue()  - scrollStep > 0) {
                    scrollPane.get().getVerticalScrollBar().setValue(scrollPane.get().getVerticalScrollBar().getValue() - scrollStep);
                }else {
                    scrollPane.get().getVerticalScrollBar().setValue(0);
                }
            }

            // Down selects index - 1 and does nothing at index 0; the value is clamped at the
            // maximum, e.g. value 980 with maximum 1000 goes to 1000 rather than 1020.
            if (e.getKeyCode() == KeyEvent.VK_DOWN && index != 0) {
                selector.select(games.get().get(index - 1));
                if (scrollPane.get().getVerticalScrollBar().getValue() + scrollStep >= scrollPane.get().getVerticalScrollBar().getMaximum()) {
                    scrollPane.get().getVerticalScrollBar().setValue(scrollPane.get().getVerticalScrollBar().getMaximum());
                }else {
                    scrollPane.get().getVerticalScrollBar().setValue(scrollPane.get().getVerticalScrollBar().getValue() + scrollStep);
                }
            }
        } catch (IOException ex) {
            // KeyListener methods cannot throw checked exceptions, so the selector's IOException
            // is rethrown unchecked.
            throw new RuntimeException(ex);
        }

    }

    @Override
    public final void keyReleased(KeyEvent e) {

    }
}
