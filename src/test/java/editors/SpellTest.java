/*
 * Exercises spell checking and the thesaurus on the editor's target pane: misspelled words get the
 * "Spellcheck" style whether pasted or typed, and Ctrl+Space cycles suggestions. Ctrl+Alt+Space
 * and Ctrl+Shift+Space fill a popup with suggestions or thesaurus meanings that replace the word,
 * and globalCheckSpell reports misspellings. The SpellChooser dialog must list and set locales.
 * setUp loads one en-US project for all tests, so they share a single office, view and writer.
 * Expected suggestions are read from the writer's own speller and thesaurus rather than fixed in
 * the test.
 */
package editors;

import static editors.OfficeTestSupport.view;
import static editors.OfficeTestSupport.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.star.beans.PropertyValue;
import com.sun.star.lang.Locale;
import com.sun.star.linguistic2.XMeaning;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpellTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        OfficeTestSupport.start();
        File dir = tmp.newFolder();
        // The project targets en-US, the language the expected words are checked in; doc_en.odt is
        // never created and the project has no units.
        OfficeTestSupport.loadProject(dir, new File(dir, "doc_en.odt"), "en-US", 1, "", "");
        // Done once here, before any test reads writer.mxThes directly.
        writer.getThes();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        OfficeTestSupport.shutdown();
    }

    static void onSwing(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        // The second, empty round trip lets anything the runnable posted to the Swing queue run
        // before the caller checks results.
        OfficeTestSupport.waitForSwing();
    }

    /** Pastes the text into the empty target pane and puts the caret at pos. */
    static void paste(final String text, final int pos) throws Exception {
        onSwing(new Runnable() {

            public void run() {
                try {
                    JTextPane pane = view.getTargetPane();
                    // Clearing with setText, then inserting at 0, leaves exactly the given text;
                    // pos must lie between 0 and text.length(), or setCaretPosition rejects it.
                    pane.setText("");
                    pane.getDocument().insertString(0, text, null);
                    pane.setCaretPosition(pos);
                } catch (BadLocationException ex) {
                    // Wrapped so it can leave run(), which declares no checked exceptions.
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    static void key(final int id, final int modifiers, final int code, final char c) throws Exception {
        onSwing(new Runnable() {

            public void run() {
                JTextPane pane = view.getTargetPane();
                // The event goes straight to the pane, stamped with the current time; for
                // KEY_TYPED the code must be VK_UNDEFINED and the char carries the text.
                pane.dispatchEvent(new KeyEvent(pane, id, System.currentTimeMillis(), modifiers, code, c));
            }
        });
    }

    static String styleAt(int pos) {
        DefaultStyledDocument doc = (DefaultStyledDocument) view.getTargetPane().getDocument();
        // The NameAttribute of the character element at pos is the style name the marking set,
        // such as "Spellcheck" or "Normal".
        return (String) doc.getCharacterElement(pos).getAttributes().getAttribute(StyleConstants.NameAttribute);
    }

    static String text() {
        return view.getTargetPane().getText();
    }

    static void click(final AbstractButton b) throws Exception {
        onSwing(new Runnable() {

            public void run() {
                b.doClick(0);
            }
        });
    }

    @Test
    public void misspelledWordsMarkedAsPastedOrTyped() throws Exception {
        paste("Helo world", 0);
        // Offset 0 lies in "Helo" and offset 5 lies in "world".
        assertEquals("Spellcheck", styleAt(0));
        assertEquals("Normal", styleAt(5));

        // The tag comes first, so offsets are found with indexOf instead of fixed numbers.
        paste("<x id=\"0\" ctype=\"x-break\" equiv-text=\" \"/>Helo world", 0);
        assertEquals("Spellcheck", styleAt(text().indexOf("Helo")));
        assertEquals("Normal", styleAt(text().indexOf("world")));

        // a single character is not looked up
        paste("q zzxq", 0);
        assertEquals("Normal", styleAt(0));
        // Offset 2 is the start of "zzxq", which must be marked.
        assertEquals("Spellcheck", styleAt(2));

        paste("", 0);
        // Each character arrives as its own KEY_TYPED event, and the typed word must be marked
        // just as the pasted one is.
        for (char c : "Wrld ".toCharArray()) {
            key(KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, c);
        }
        assertEquals("Wrld ", text());
        assertEquals("Spellcheck", styleAt(0));
    }

    @Test
    public void ctrlSpaceCyclesThroughSuggestions() throws Exception {
        // At least two suggestions for "Helo" are needed, since the test reads alternatives[1].
        String[] alternatives = writer.mxSpell.spell("Helo", writer.getLocale(), new PropertyValue[0]).getAlternatives();
        paste("Helo world", 10);
        // The caret at 10 is at the end of "Helo world", after "world", yet the first press
        // replaces "Helo", the misspelled word; the next press moves on to the second suggestion.
        key(KeyEvent.KEY_PRESSED, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_SPACE, ' ');
        assertEquals(alternatives[0] + " world", text());
        key(KeyEvent.KEY_PRESSED, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_SPACE, ' ');
        assertEquals(alternatives[1] + " world", text());
    }

    @Test
    public void suggestionPopupListsAndReplaces() throws Exception {
        String[] alternatives = writer.mxSpell.spell("Helo", writer.getLocale(), new PropertyValue[0]).getAlternatives();
        // Taken before the key press so its state can be checked afterwards; the thesaurus test
        // uses the same popup.
        JPopupMenu pop = view.getTargetView().getToolPopup();
        paste("Helo world", 2);
        for (int i = 0; i < 2; i++) {
            // Pressed twice, hiding the popup after the first time, so reopening must show one
            // item per suggestion again rather than add to the earlier ones.
            key(KeyEvent.KEY_PRESSED, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_SPACE, ' ');
            assertTrue(pop.isVisible());
            assertEquals(alternatives.length, pop.getComponentCount());
            if (i == 0) {
                pop.setVisible(false);
            }
        }
        // Item 1 is the second suggestion; choosing it must replace "Helo" and close the popup.
        click((JMenuItem) pop.getComponent(1));
        assertEquals(alternatives[1] + " world", text());
        assertFalse(pop.isVisible());
    }

    @Test
    public void thesaurusPopupListsMeaningsAndReplacesWithSynonym() throws Exception {
        // Meanings for "happy" from the writer's thesaurus in its current locale; the popup must
        // show one entry per meaning.
        XMeaning[] meanings = writer.mxThes.queryMeanings("happy", writer.getLocale(), new PropertyValue[0]);
        JPopupMenu pop = view.getTargetView().getToolPopup();
        paste("happy day", 2);
        for (int i = 0; i < 2; i++) {
            key(KeyEvent.KEY_PRESSED, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SPACE, ' ');
            assertEquals(meanings.length, pop.getComponentCount());
            if (i == 0) {
                pop.setVisible(false);
            }
        }
        JMenu meaning = (JMenu) pop.getComponent(0);
        // Each meaning is a submenu titled with the meaning text, whose items are its synonyms.
        assertEquals(meanings[0].getMeaning(), meaning.getText());
        // "blessed (similar term)" loses its note
        assertEquals(meanings[0].querySynonyms()[0], meaning.getItem(0).getText());
        // The first synonym of the first meaning must replace "happy", the word under the caret at
        // 2, giving "blessed day".
        click(meaning.getItem(0));
        assertEquals("blessed day", text());
    }

    @Test
    public void globalCheckSpellFindsMisspelledWord() {
        // True when any word of the text is misspelled: "Helo" makes the first call true.
        assertTrue(writer.globalCheckSpell("Hello Helo world"));
        assertFalse(writer.globalCheckSpell("Hello world"));
    }

    /** Opens the spell checker's dialog from the Edit menu and waits for it. */
    static SpellChooser openChooser() throws Exception {
        // Menu 1, item 0 is the entry that opens the dialog.
        final JMenuItem item = view.getMainMenubar().getMenu(1).getItem(0);
        // invokeLater keeps the test thread free while the dialog is up, and the loop below polls
        // for it.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                item.doClick(0);
            }
        });
        // Up to 100 tries at 100 ms, about ten seconds, for a showing SpellChooser.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof SpellChooser && w.isShowing()) {
                    return (SpellChooser) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    static String locale() {
        return writer.getLocale().Language + "-" + writer.getLocale().Country;
    }

    @Test
    public void spellChooserListsLocalesAndSetsChosenOne() throws Exception {
        // Starting from fr-FR, the button at component 0 of the content pane must leave the locale
        // as it was.
        writer.setLocale(new Locale("fr", "FR", ""));
        SpellChooser dlg = openChooser();
        click((JButton) dlg.getContentPane().getComponent(0));
        assertEquals("fr-FR", locale());

        dlg = openChooser();
        // Component 1 is the combo box, one item per entry of getLocales(), written as
        // language-country.
        JComboBox box = (JComboBox) dlg.getContentPane().getComponent(1);
        assertEquals(writer.getLocales().length, box.getItemCount());
        box.setSelectedItem("en-US");
        // Component 2 applies the chosen item and must close the dialog.
        click((JButton) dlg.getContentPane().getComponent(2));
        assertEquals("en-US", locale());
        assertFalse(dlg.isShowing());

        // With en-US set before opening, the box must open with that entry selected.
        writer.setLocale(new Locale("en", "US", ""));
        dlg = openChooser();
        box = (JComboBox) dlg.getContentPane().getComponent(1);
        assertEquals("en-US", box.getSelectedItem());
        final SpellChooser closing = dlg;
        onSwing(new Runnable() {

            public void run() {
                // A WINDOW_CLOSING event, as from the frame's close box, must hide the dialog too.
                closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING));
            }
        });
        assertFalse(dlg.isShowing());
    }
}
