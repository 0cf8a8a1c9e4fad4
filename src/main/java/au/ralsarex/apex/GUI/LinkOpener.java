/*
 * Opens clicked hyperlinks: only ACTIVATED events pass their URL, as a string, to
 * MainGUI2.openBrowser; entered and exited events do nothing.
 */
package au.ralsarex.apex.GUI;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class LinkOpener implements HyperlinkListener {
    @Override
    public final void hyperlinkUpdate(final HyperlinkEvent event) {

        if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
            MainGUI2.openBrowser(event.getURL().toString());
    }
}
