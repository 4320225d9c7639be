/*
 * Checks that starting the editor connects to LibreOffice, as shown in the status bar, and adds
 * the spell checker entry to the Edit menu.
 */
package editors;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import javax.swing.JMenu;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import translator.AppPreferences;

public class StartTest {

    @BeforeClass
    public static void setUp() throws Exception {
        OfficeTestSupport.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        OfficeTestSupport.shutdown();
    }

    @Test
    public void startConnectsAndAddsSpellCheckerItem() throws Exception {
        assertEquals("Connected to LibreOffice", OfficeTestSupport.view.getMainStatusBar().getText());
        JMenu edit = OfficeTestSupport.view.getMainMenubar().getMenu(1);
        String spell = ResourceBundle.getBundle("editors/Bundle", AppPreferences.getUserLocale()).getString("SPELLCHECKER");
        // The entry must sit third from the end of menu 1; with 7 items that is item 4.
        assertEquals(spell, edit.getItem(edit.getItemCount() - 3).getText());
    }
}
