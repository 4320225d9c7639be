package translator.ui;

import javax.swing.JPanel;

/**
 * Content panel of the editor's dialogs.
 */
public class GridPanel extends JPanel {
}
