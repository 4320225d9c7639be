/*
 * Builds the target pane on a styled document whose style set holds Normal and a Spellcheck style,
 * and wraps the pane in a scroll pane. It also holds a popup menu that other code fills and that
 * empties itself whenever it closes.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * The target pane, where the translation of the current segment is written, and its popup.
 */
public class TargetView extends JPanel {

    private JTextPane targetPane;
    private JPopupMenu toolPopup;

    public TargetView() {
        StyleContext styles = new StyleContext();
        Style normal = styles.addStyle("Normal", styles.getStyle(StyleContext.DEFAULT_STYLE));
        // Spellcheck inherits Normal and adds red underlined text, so marked words differ from the
        // rest only in colour and underline.
        Style spellcheck = styles.addStyle("Spellcheck", normal);
        StyleConstants.setForeground(spellcheck, Color.RED);
        StyleConstants.setUnderline(spellcheck, true);
        // The document is built on this StyleContext so both styles can be fetched from the pane
        // by name.
        targetPane = new JTextPane(new DefaultStyledDocument(styles));

        // The popup is filled anew at each showing, so it is emptied when it closes.
        toolPopup = new JPopupMenu();
        toolPopup.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                toolPopup.removeAll();
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        setLayout(new BorderLayout());
        add(new JScrollPane(targetPane), BorderLayout.CENTER);
    }

    public JTextPane getTargetPane() {
        return targetPane;
    }

    public JPopupMenu getToolPopup() {
        return toolPopup;
    }
}
