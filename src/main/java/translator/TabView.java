package translator;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * The tabs above the target pane.
 */
public class TabView extends JTabbedPane {

    /**
     * Adds the component under the title and leaves it selected and showing.
     */
    public void addTab(Translatable owner, String title, Component component) {
        addTab(title, component);
        setSelectedComponent(component);
    }

    public void removeTab(String title) {
        // An unknown title does nothing. With duplicate titles, only the first tab goes.
        int i = indexOfTab(title);
        if (i != -1) {
            removeTabAt(i);
        }
    }
}
