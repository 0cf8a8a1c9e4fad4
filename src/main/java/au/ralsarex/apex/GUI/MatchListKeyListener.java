package au.ralsarex.apex.GUI;

/* Up and Down in the older window's list: ArrowKeyScroller on MainGUI's matches. */
public final class MatchListKeyListener extends ArrowKeyScroller {

    public MatchListKeyListener() {
        super(() -> MainGUI.matches, () -> MainGUI.matchList.selectedMatch, game -> MainGUI.matchList.setSelectedMatch(game), () -> MainGUI.matchList.scrollPane);
    }
}
