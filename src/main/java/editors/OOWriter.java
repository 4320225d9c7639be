/*
 * Connects to an office process over UNO, opens a document in it, flattens its translatable text
 * into a tagged source string, and later writes translations back into the same places. Extraction
 * walks text portions, spreadsheet cells or shape texts and numbers each piece. It keeps each
 * piece's range or cell in ranges, so setTargetContent and highlightRange can find it again by
 * that number. The same connection supplies the spell checker and thesaurus, which color
 * misspelled words in the translator's target pane and fill its right-click menu. Search
 * highlighting shares previousPageIndex, xtranges and lastSearch, which closeResource resets.
 * setSourceContent must run before setTargetContent, preview, search or highlighting, since they
 * read source, ranges and docType.
 */
package editors;

import com.sun.star.awt.XMouseClickHandler;
import com.sun.star.awt.XUserInputInterception;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XShape;
import com.sun.star.drawing.XShapes;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.Locale;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.linguistic2.XLinguServiceManager;
import com.sun.star.linguistic2.XMeaning;
import com.sun.star.linguistic2.XSpellAlternatives;
import com.sun.star.linguistic2.XSpellChecker;
import com.sun.star.linguistic2.XThesaurus;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.table.XCell;
import com.sun.star.text.XEndnotesSupplier;
import com.sun.star.text.XFootnote;
import com.sun.star.text.XFootnotesSupplier;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.uno.XInterface;
import com.sun.star.uri.ExternalUriReferenceTranslator;
import com.sun.star.util.XSearchDescriptor;
import com.sun.star.util.XSearchable;
import com.sun.star.view.XSelectionSupplier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.BreakIterator;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.Utilities;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MainView;
import translator.Project;
import translator.ProjectView;
import translator.Spellcheckable;
import translator.TabView;
import translator.Translatable;
import translator.XMLElement;
import translator.xliff.FileBody;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;

/**
 * Implements Translatable and Spellcheckable, so the main view can ask it for source text, push
 * translations back and check target text. openResource calls closeResource first, so each open
 * replaces the previous document's state.
 */
public class OOWriter extends DefaultResource implements Translatable, Spellcheckable {

    private MainView topui;
    private ProjectView prview;
    private JFileChooser jFileChooser;
    private JPopupMenu pop;
    /**
     * View cursor of the text document's controller. getWriterContent or setWriterContent sets it,
     * and highlightRange and search move it to show a segment.
     */
    private XTextViewCursor xViewCursor;
    /**
     * Selection supplier of the controller examined last while locating the document; used to
     * select cells or shape text in spreadsheets and presentations.
     */
    private XSelectionSupplier xSelectionSupplier;
    /**
     * Tagged text built by setSourceContent and null after closeResource; translate(Iterator, int)
     * also reads it as the skeleton it splices translations into.
     */
    private StringBuffer source;
    /**
     * No method of this class assigns it, so getStartPosition returns 0.
     */
    private int startIndex = 0;
    /**
     * Maps the segment number (an Integer from 0) to the XTextRange or XCell it was read from. Its
     * size equals the number of segments, which is also the id of the closing tag.
     */
    private HashMap ranges;
    /**
     * Running count of the source characters plus the AppPreferences.segFormat length for each
     * replaced segment; reset at the start of each write-back pass.
     */
    private int totalLength = 0;
    /**
     * While extracting, the next number to hand out, starting at 0. While writing back, the last
     * number used, raised before each use so the first is 1. It is -1 after closeResource.
     */
    private int segNo = -1;
    private DefaultStyledDocument doc;
    private JTextPane textPane;
    /**
     * Set when a single character is inserted or any text is removed. The next word-ending key or
     * action key then runs checkSpell around fromcopy and clears the flag.
     */
    boolean spell = false;
    /**
     * Offset of the last insertion or removal in the target pane; the point that the deferred
     * spelling checks re-examine.
     */
    int fromcopy = -1;
    /**
     * Pages collected by getImpressContent, in the order handout, masters with their notes, slides
     * with their notes; searchInImpress walks them by index.
     */
    protected XDrawPage[] pPages;
    protected XTextDocument xTextDocument;
    protected XComponentContext mxRemoteContext = null;
    protected XMultiComponentFactory mxRemoteServiceManager = null;
    protected XLinguServiceManager mxLingService = null;
    protected XSpellChecker mxSpell = null;
    protected XThesaurus mxThes = null;
    /**
     * Kind of the extracted document: 0 for text, 1 for spreadsheet, 2 for presentation or
     * drawing. It decides how ranges entries are cast when highlighting and writing back.
     */
    private int docType = 0;
    /**
     * Translated text per segment number, built once per write-back pass by translate(Iterator,
     * int) and numbered from 1.
     */
    private HashMap segMap;
    /**
     * Matches one <x id=...> marker at a time, because the reluctant group stops after a single
     * tag.
     */
    private Pattern tagPattern = Pattern.compile("(<x id=[^>]*>)+?");
    private XDesktop xDesktop = null;
    /**
     * The last word checkSpell marked as wrong. correctWord replaces it with
     * alternatives[mWordIndex] and advances the index, and keyPressed resets both when a key
     * without Ctrl is pressed.
     */
    private String mWord = null;
    private int mWordIndex = 0;
    private String[] alternatives = null;
    /**
     * Project mode read in openResource. With 1, highlightSegment finds a segment by its number in
     * ranges; any other value makes it search for the text.
     */
    int translationMode = -1;
    /**
     * Internal UNO URL of the opened file, compared with XModel.getURL to find its component. It
     * is null for a new document or after closeResource, and then the desktop's current component
     * is used.
     */
    private String myUNOFileURL;
    /**
     * The match found by the last text search, so the next search continues after it instead of
     * from the top.
     */
    private XInterface xInterfaceLastSearch;
    private OOViewer oviewer;
    /**
     * Set when the mouse is released inside the embedded office view. The next mouse release in
     * the target pane hands focus back and clears it.
     */
    private boolean hasFocus;
    private MouseAdapter paneListener;
    /**
     * Cached spelling locale, filled from the project locale on first use unless setLocale has
     * already set it.
     */
    private Locale locale;

    /**
     * Connects at construction time on the calling thread, since the Runnable is run directly and
     * not started on a new thread. A failure is only printed: the object still exists without a
     * context, and the spelling lookups reconnect lazily when they find mxRemoteServiceManager
     * null.
     */
    public OOWriter() {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    connect();
                    // The linguistic services are fetched now only when the preference value is 1;
                    // otherwise mxSpell stays null until a lookup first needs it.
                    if (AppPreferences.spellChecker == 1) {
                        getLingService();
                        getSpell();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        r.run();
    }

    /**
     * Registers this object as the resource view's external translatable and reports the
     * connection in the status bar. The spell-checker menu and listeners need the built Swing
     * components, so they are added later on the event thread.
     */
    public void setMainView(MainView mv) {
        topui = mv;
        topui.getResourceView().setExternalTranslatable(this);
        JLabel statusBar = topui.getMainStatusBar();
        if (statusBar != null) {
            String t = "Connected to LibreOffice";
            statusBar.setText(t);
        }

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if (AppPreferences.spellChecker == 1) {
                    initSpellCheckerUI();
                }
            }
        });
    }

    /**
     * Adds a spell-checker item to the second menu of the menu bar and wires the target pane for
     * checking. It also stores the project view, which getLocale reads, so locale lookups depend
     * on this method having run or on setLocale.
     */
    private void initSpellCheckerUI() {
        JMenuBar menuBar = topui.getMainMenubar();
        JMenu editMenu = menuBar.getMenu(1);
        JMenuItem spell = new JMenuItem(ResourceBundle.getBundle("editors/Bundle", AppPreferences.getUserLocale()).getString("SPELLCHECKER"));
        spell.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                SpellChooser dlg = new SpellChooser(topui, ResourceBundle.getBundle("editors/Bundle", AppPreferences.getUserLocale()).getString("SPELLCHECKER"), OOWriter.this);
                Dimension dlgSize = dlg.getPreferredSize();
                Dimension frmSize = topui.getSize();
                Point loc = topui.getLocationOnScreen();
                // Centers the dialog over the main frame. For a 1000-pixel-wide frame at x=100 and
                // a 400-pixel dialog, x is (1000-400)/2+100 = 400.
                dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                dlg.setVisible(true);
            }
        });
        int count = editMenu.getMenuComponentCount();
        // Inserted ahead of the last two entries: with seven entries the new item lands at index
        // 5.
        editMenu.insert(spell, count - 2);
        prview = topui.getProjectView();
        setPopup();
        setSpellChecker();
    }

    /**
     * Cycles the last misspelled word through the checker's alternatives, one step per Ctrl+Space.
     * It finds the last occurrence of mWord before the caret, replaces it and makes the
     * replacement the new mWord, so the next call finds it again. With the alternatives their and
     * there, thier becomes their, then there, then their again once mWordIndex wraps to 0.
     */
    private void correctWord() {

        if (mWord != null) {
            // Alternatives are requested once per cycle and kept until keyPressed clears them.
            if (alternatives == null) {
                alternatives = wordAlternatives(mWord);
            }

            if (alternatives != null && alternatives.length > 0) {

                if (mWordIndex >= alternatives.length) {
                    mWordIndex = 0;
                }
                try {
                    int cpos = textPane.getCaretPosition();
                    String text = doc.getText(0, cpos);
                    // Only the text up to the caret is searched, so an occurrence after the caret
                    // is not replaced.
                    int i = text.lastIndexOf(mWord);
                    if (i != -1) {
                        String rep = alternatives[mWordIndex];
                        if (rep != null) {
                            doc.replace(i, mWord.length(), rep, null);
                            mWordIndex++;
                            mWord = rep;
                        } else {
                            mWordIndex = 0;
                        }
                    }
                } catch (BadLocationException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The popup is the target view's shared tool popup; showPopUp adds its items to it.
     */
    private void setPopup() {
        pop = topui.getTargetView().getToolPopup();
    }

    /**
     * Builds and shows the spelling or thesaurus popup for the word at the caret or for the
     * selected text. xx and yy give the mouse position, or -1 to place the menu at the caret. With
     * ctrl false it lists spelling alternatives as items; with true it lists thesaurus meanings as
     * submenus of synonyms. Runs on the calling thread.
     */
    private void showPopUp(final Component comp, final int xx, final int yy, final boolean ctrl) {
        Runnable r = new Runnable() {

            public void run() {
                try {
                    int accel = 1;
                    Font f = textPane.getFont();
                    final float fs = 12.0f;

                    int pos = textPane.getCaretPosition();
                    int x, y;

                    // Keyboard requests pass -1, so the caret rectangle supplies the position
                    // instead.
                    if ((xx != -1) && (yy != -1)) {
                        x = xx;
                        y = yy;
                    } else {
                        Rectangle rec = textPane.modelToView(pos);
                        x = (int) rec.getX();
                        y = (int) rec.getY();
                    }

                    final int ws;
                    final String word;
                    String sel = textPane.getSelectedText();

                    if (sel == null) {
                        int wss = -1, wee = -1;
                        String wword = null;
                        // Steps back from the caret until the word found there has non-blank text,
                        // so a caret just after a space still picks the word before it. At
                        // position 0 the loop does not run, word stays null and no menu is shown.
                        while (pos > 0) {
                            wss = Utilities.getWordStart(textPane, pos);
                            wee = Utilities.getWordEnd(textPane, pos);
                            wword = doc.getText(wss, wee - wss);
                            if (wword.trim().length() > 0) {
                                break;
                            }
                            pos--;
                        }
                        word = wword;
                        ws = wss;
                    } else {
                        word = sel;
                        ws = textPane.getSelectionStart();
                    }

                    // Single letters and blank text get no menu.
                    if (word == null || word.trim().length() <= 1) {
                        return;
                    }
                    if (!ctrl) {

                        String alt[] = wordAlternatives(word);
                        if (alt != null && alt.length > 0) {
                            for (int i = 0; i < alt.length; i++) {
                                JMenuItem item = new JMenuItem(new AbstractAction(alt[i]) {

                                    public void actionPerformed(ActionEvent e) {
                                        String com = e.getActionCommand();
                                        try {
                                            // Replaces using the start and length captured when
                                            // the menu was built; the action command is the item's
                                            // label.
                                            doc.replace(ws, word.length(), com, null);
                                            pop.setVisible(false);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                                // The first nine items get the keys 1 to 9, the tenth gets 0, and
                                // later items have no key.
                                if (accel < 10) {
                                    char sh = Character.forDigit(accel, 10);
                                    item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                                } else if (accel == 10) {
                                    char sh = Character.forDigit(0, 10);
                                    item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                                }
                                accel++;
                                item.setFont(f.deriveFont(fs));
                                pop.add(item);
                            }
                            pop.show(comp, x, y + 10);
                        }
                    } else {

                        // Ctrl held on a popup trigger, or Ctrl+Shift+Space, asks the thesaurus;
                        // each meaning becomes a submenu of its synonyms.
                        XMeaning xMeanings[] = wordThesaurus(word);
                        if (xMeanings != null && xMeanings.length > 0) {
                            for (int i = 0; i < xMeanings.length; i++) {
                                JMenu menu = new JMenu(xMeanings[i].getMeaning());
                                menu.setFont(f.deriveFont(fs));
                                String[] aSynonyms = xMeanings[i].querySynonyms();
                                for (int k = 0; k < aSynonyms.length; k++) {
                                    JMenuItem item = new JMenuItem(new AbstractAction(aSynonyms[k]) {

                                        public void actionPerformed(ActionEvent e) {
                                            String com = e.getActionCommand();
                                            // Strips a parenthesized note and the character before
                                            // it: for "house (building)" ind is 6 and the result
                                            // is "house".
                                            int ind = com.indexOf('(');
                                            if (ind > 0) {
                                                com = com.substring(0, ind - 1);
                                            }
                                            try {
                                                doc.replace(ws, word.length(), com, null);
                                                pop.setVisible(false);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                    item.setFont(f.deriveFont(fs));
                                    menu.add(item);
                                }
                                pop.add(menu);
                            }
                            pop.show(comp, x, y + 10);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        r.run();
    }

    /**
     * Attaches mouse, key and document listeners to the target pane so words are re-checked once
     * finished. It also points doc at the pane's document. Must run before correctWord, showPopUp
     * or checkSpell, which all use textPane and doc.
     */
    private void setSpellChecker() {

        textPane = topui.getTargetPane();

        textPane.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent evt) {
                // Whether the popup trigger is reported on press or on release depends on the
                // platform, so both are checked.
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY(), evt.isControlDown());
                }
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY(), evt.isControlDown());
                }
            }
        });

        textPane.addKeyListener(new KeyAdapter() {

            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                int type = Character.getType(c);
                // Whitespace or punctuation such as '.' or ',' ends a word. The check is deferred
                // with invokeLater, so it runs after the current key event has been handled.
                if (Character.isWhitespace(c) || type == Character.OTHER_PUNCTUATION) {
                    spell = false;
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            checkSpell(fromcopy, fromcopy + 1);
                        }
                    });
                }
            }

            public void keyReleased(KeyEvent e) {
                // After a single-character edit, an action key such as an arrow re-checks the
                // edited word as the caret moves away. Keys whose input-map entry reads UP or DOWN
                // are ignored.
                if (spell && e.isActionKey()) {
                    Object o = textPane.getInputMap(0).get(KeyStroke.getKeyStroke(e.getKeyCode(), 0));
                    if (o != null) {
                        String s = o.toString();
                        if (s.equals("UP") || s.equals("DOWN")) {
                            return;
                        }
                    }
                    spell = false;
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            checkSpell(fromcopy, fromcopy + 1);
                        }
                    });
                }
            }

            public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                if (e.isControlDown()) {
                    // Ctrl+Alt+Space opens spelling alternatives, Ctrl+Shift+Space opens the
                    // thesaurus, and plain Ctrl+Space cycles corrections through correctWord.
                    if (e.isAltDown() && (code == e.VK_SPACE)) {
                        showPopUp(e.getComponent(), -1, -1, false);
                    } else if (e.isShiftDown() && (code == e.VK_SPACE)) {
                        showPopUp(e.getComponent(), -1, -1, true);
                    } else if (code == e.VK_SPACE) {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                correctWord();
                            }
                        });
                    }
                } else if (mWordIndex > 0) {
                    mWordIndex = 0;
                    alternatives = null;
                }
            }
        });

        doc = (DefaultStyledDocument) textPane.getDocument();
        doc.addDocumentListener(new DocumentListener() {

            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                final int len = e.getLength();
                final int off = e.getOffset();
                // Insertions longer than one character, such as pastes, are checked at once. A
                // single typed character only sets the flag and waits for the end of the word.
                if (len > 1) {
                    try {
                        Document doc = e.getDocument();
                        String text = doc.getText(0, doc.getLength());
                        final String s = text.substring(off, off + len);
                        // an inserted tag is not spell checked
                        if ((s.charAt(0) == '<') && (s.charAt(len - 1) == '>')) {
                            spell = false;
                            return;
                        }
                    } catch (Exception ex) {
                    }
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            if (textPane.getClientProperty("content") == null) {
                                checkSpell(off, off + len);
                            }
                        }
                    });
                } else {
                    spell = true;
                }
                // Recorded on both paths, so the key handlers re-check from the place of the last
                // edit.
                fromcopy = off;
            }

            public void removeUpdate(DocumentEvent e) {
                final int off = e.getOffset();
                fromcopy = off;
                spell = true;
            }
        });
    }

    /**
     * Re-styles the words overlapping from..to with the document's Spellcheck or Normal style. It
     * starts at the word boundary before from, so the whole edited word is covered, and stops once
     * a word starts past to. With the text "Hello wrld now", from 8 and to 9, it starts at 6,
     * checks "wrld" and stops at boundary 10.
     */
    private void checkSpell(int from, int to) {
        try {
            int tlength = doc.getLength();
            // An offset past the end, left over from a removal, leaves nothing to check.
            if (from > tlength) {
                return;
            }
            String text = doc.getText(0, tlength);
            Style error = doc.getStyle("Spellcheck");
            Style normal = doc.getStyle("Normal");
            BreakIterator bi = BreakIterator.getWordInstance();
            bi.setText(text);
            int ws;
            if (from > 0) {
                ws = bi.preceding(from);
            } else {
                ws = 0;
            }
            while ((ws <= to) && (ws < tlength)) {
                int we = bi.following(ws);
                if (we == -1) {
                    break;
                }
                String word = doc.getText(ws, we - ws);
                int length = word.trim().length();
                // Only words with at least two non-blank characters go to the checker, and the
                // style covers the trimmed length from the word start.
                if (length > 1) {
                    boolean v = wordValid(word);
                    if (v) {
                        doc.setCharacterAttributes(ws, length, normal, true);
                    } else {
                        doc.setCharacterAttributes(ws, length, error, true);
                        // The last wrong word is kept for correctWord.
                        mWord = word;
                    }
                } else {
                    // A lone '>' is skipped without restyling. Reaching '<' with a closing '>'
                    // ahead skips the inline tag, and the pass goes on with the text after it.
                    if (word.charAt(0) == '>') {
                        ws = we;
                        continue;
                    } else if (word.charAt(0) == '<') {
                        int i = text.indexOf('>', ws);
                        if (i != -1) {
                            ws = i + 1;
                            continue;
                        }
                    }
                    doc.setCharacterAttributes(ws, word.length(), normal, true);
                }
                ws = we;
            }
            // With no selection this sets the pane's input attributes, so text typed next starts
            // in Normal style rather than in the error style of the preceding word.
            textPane.setCharacterAttributes(normal, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the thesaurus from the linguistic service manager; returns false while that manager
     * is missing or supplies none.
     */
    public boolean getThes() throws com.sun.star.uno.Exception, com.sun.star.uno.RuntimeException {
        if (mxLingService != null) {
            mxThes = mxLingService.getThesaurus();
        }
        return (mxThes != null);
    }

    /**
     * Returns the thesaurus meanings of word for the current locale, connecting and fetching the
     * services on first use. Any failure is printed and yields null, which showPopUp treats as no
     * menu.
     */
    private XMeaning[] wordThesaurus(String word) {

        PropertyValue aEmptyProps[] = new PropertyValue[0];
        Locale aLocale = getLocale();
        try {
            if (mxThes == null) {
                if (mxRemoteServiceManager == null) {
                    connect();
                }
                getLingService();
                getThes();
            }
            XMeaning xMeanings[] = mxThes.queryMeanings(word, aLocale, aEmptyProps);
            return xMeanings;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the checker's suggestions for word, connecting lazily, or null when the checker
     * gives no result, an empty list or fails.
     */
    private String[] wordAlternatives(String word) {
        PropertyValue aEmptyProps[] = new PropertyValue[0];
        Locale aLocale = getLocale();
        String[] alt = null;
        try {
            if (mxSpell == null) {
                if (mxRemoteServiceManager == null) {
                    connect();
                }
                getLingService();
                getSpell();
            }
            XSpellAlternatives xAlt = mxSpell.spell(word, aLocale, aEmptyProps);
            if (xAlt == null) {
                return null;
            }
            alt = xAlt.getAlternatives();
            if (alt.length != 0) {
                return alt;
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    /**
     * Asks the spell checker whether word is correct in the current locale, connecting lazily. Any
     * failure counts as valid, so a lost connection does not mark text as wrong. A
     * DisposedException clears the manager and checker, so the next call connects again and
     * fetches a new checker.
     */
    private boolean wordValid(String word) {
        PropertyValue aEmptyProps[] = new PropertyValue[0];
        Locale aLocale = getLocale();
        try {
            if (mxSpell == null) {
                if (mxRemoteServiceManager == null) {
                    connect();
                }
                getLingService();
                getSpell();
            }
            return mxSpell.isValid(word, aLocale, aEmptyProps);
        } catch (Exception ex) {
            if (ex instanceof DisposedException) {
                mxRemoteServiceManager = null;
                mxSpell = null;
            } else {
                ex.printStackTrace();
            }
        }
        return true;
    }

    void setLocale(Locale loc) {
        locale = loc;
    }

    /**
     * Returns the cached locale, or builds one from the project's language and country with an
     * empty variant; fr_CA becomes Locale("fr", "CA", ""). It reads prview, which
     * initSpellCheckerUI sets.
     */
    Locale getLocale() {
        if (locale != null) {
            return locale;
        }
        java.util.Locale loc = prview.getProjectLocale();
        Locale aLocale = new Locale(loc.getLanguage(), loc.getCountry(), "");
        locale = aLocale;
        return aLocale;
    }

    /**
     * Locales the checker supports, or null before a checker has been obtained.
     */
    Locale[] getLocales() {
        if (mxSpell != null) {
            return mxSpell.getLocales();
        }
        return null;
    }

    /**
     * Shows url in an office viewer embedded as a tab, creating the viewer and its layout listener
     * only once. It then couples focus between the two windows. A mouse release inside the office
     * view sets hasFocus, and the next release in the target pane calls releaseFocus.
     */
    private void embedViewer(String url) throws Exception {
        System.setProperty("sun.awt.noerasebackground", "true");
        if (oviewer == null) {
            oviewer = new OOViewer();
            TabView tabs = topui.getTabView();
            tabs.addTab(this, "LibreOffice", oviewer);
            WindowLayoutListener layoutListener = new WindowLayoutListener();
            oviewer.addHierarchyListener(layoutListener);
        }
        // The viewer's own desktop replaces any earlier one, and the document loaded here becomes
        // its current component.
        xDesktop = oviewer.getOOBean().getOOoDesktop();
        oviewer.setDocument(url);
        XComponent xComponent = xDesktop.getCurrentComponent();

        XModel xModel = UnoRuntime.queryInterface(XModel.class, xComponent);
        if (xModel != null) {
            XController xcontroler = xModel.getCurrentController();
            XUserInputInterception xui = UnoRuntime.queryInterface(XUserInputInterception.class, xcontroler);
            if (xui != null) {
                xui.addMouseClickHandler(new XMouseClickHandler() {

                    public boolean mousePressed(com.sun.star.awt.MouseEvent me) {
                        return false;
                    }

                    public boolean mouseReleased(com.sun.star.awt.MouseEvent me) {
                        hasFocus = true;
                        return false;
                    }

                    public void disposing(EventObject eo) {
                    }
                });
                paneListener = new MouseAdapter() {

                    public void mouseReleased(MouseEvent evt) {
                        if (hasFocus) {
                            oviewer.releaseFocus();
                            hasFocus = false;
                        }
                    }
                };
                topui.getTargetPane().addMouseListener(paneListener);
            }
        }
        // Lays out the main window again so the new tab takes its place.
        topui.validate();
    }

    /**
     * Obtains a component context with Bootstrap.bootstrap, plus that context's service manager;
     * every other office access starts from these two fields.
     */
    private void connect() throws Exception {
        mxRemoteContext = Bootstrap.bootstrap();
        mxRemoteServiceManager = mxRemoteContext.getServiceManager();
        System.out.println("Connected to LibreOffice");
    }

    /**
     * Creates the linguistic service manager from the remote context. Without a context or manager
     * it keeps the previous value, and it reports whether a manager is now held.
     */
    private boolean getLingService() throws com.sun.star.uno.Exception {
        if (mxRemoteContext != null && mxRemoteServiceManager != null) {
            Object aObj = mxRemoteServiceManager.createInstanceWithContext("com.sun.star.linguistic2.LinguServiceManager", mxRemoteContext);
            mxLingService = UnoRuntime.queryInterface(XLinguServiceManager.class, aObj);
        }
        return (mxLingService != null);
    }

    /**
     * Fetches the spell checker from the linguistic service manager, leaving mxSpell unchanged
     * when that manager is missing.
     */
    private boolean getSpell() throws com.sun.star.uno.Exception, com.sun.star.uno.RuntimeException {
        if (mxLingService != null) {
            mxSpell = mxLingService.getSpellChecker();
        }
        return (mxSpell != null);
    }

    /**
     * Extracts the text of every footnote with retrieveParagraphs after the body, so footnote
     * segments take the numbers that follow the body's. replaceFootnotes walks the same notes in
     * the same order, which keeps the numbers aligned.
     */
    private void retrieveFootnotes(XTextDocument xdoc) throws Exception {
        XFootnotesSupplier xFootnoteSupplier = UnoRuntime.queryInterface(XFootnotesSupplier.class, xdoc);
        XIndexAccess xFootnotes = UnoRuntime.queryInterface(XIndexAccess.class, xFootnoteSupplier.getFootnotes());
        if (xFootnotes != null) {
            int footcount = xFootnotes.getCount();
            for (int i = 0; i < footcount; i++) {
                XFootnote xfoot = UnoRuntime.queryInterface(XFootnote.class, xFootnotes.getByIndex(i));
                XText ftext = UnoRuntime.queryInterface(XText.class, xfoot);
                if (ftext != null) {
                    retrieveParagraphs(ftext);
                }
            }
        }
    }

    /**
     * Write-back twin of retrieveFootnotes; it shares the unit iterator with the body pass.
     */
    private void replaceFootnotes(XTextDocument xdoc, Iterator it) throws Exception {
        XFootnotesSupplier xFootnoteSupplier = UnoRuntime.queryInterface(XFootnotesSupplier.class, xdoc);
        XIndexAccess xFootnotes = UnoRuntime.queryInterface(XIndexAccess.class, xFootnoteSupplier.getFootnotes());
        if (xFootnotes != null) {
            int footcount = xFootnotes.getCount();
            for (int i = 0; i < footcount; i++) {
                XFootnote xfoot = UnoRuntime.queryInterface(XFootnote.class, xFootnotes.getByIndex(i));
                XText ftext = UnoRuntime.queryInterface(XText.class, xfoot);
                if (ftext != null) {
                    replaceParagraphs(ftext, it);
                }
            }
        }
    }

    /**
     * Same as retrieveFootnotes for endnotes, which getWriterContent reads after the footnotes, so
     * they number after them.
     */
    private void retrieveEndnotes(XTextDocument xdoc) throws Exception {
        XEndnotesSupplier xFootnoteSupplier = UnoRuntime.queryInterface(XEndnotesSupplier.class, xdoc);
        XIndexAccess xFootnotes = UnoRuntime.queryInterface(XIndexAccess.class, xFootnoteSupplier.getEndnotes());
        if (xFootnotes != null) {
            int footcount = xFootnotes.getCount();
            for (int i = 0; i < footcount; i++) {
                XFootnote xfoot = UnoRuntime.queryInterface(XFootnote.class, xFootnotes.getByIndex(i));
                XText ftext = UnoRuntime.queryInterface(XText.class, xfoot);
                if (ftext != null) {
                    retrieveParagraphs(ftext);
                }
            }
        }
    }

    /**
     * Write-back twin of retrieveEndnotes, run after replaceFootnotes to keep the same order.
     */
    private void replaceEndnotes(XTextDocument xdoc, Iterator it) throws Exception {
        XEndnotesSupplier xFootnoteSupplier = UnoRuntime.queryInterface(XEndnotesSupplier.class, xdoc);
        XIndexAccess xFootnotes = UnoRuntime.queryInterface(XIndexAccess.class, xFootnoteSupplier.getEndnotes());
        if (xFootnotes != null) {
            int footcount = xFootnotes.getCount();
            for (int i = 0; i < footcount; i++) {
                XFootnote xfoot = UnoRuntime.queryInterface(XFootnote.class, xFootnotes.getByIndex(i));
                XText ftext = UnoRuntime.queryInterface(XText.class, xfoot);
                if (ftext != null) {
                    replaceParagraphs(ftext, it);
                }
            }
        }
    }

    /**
     * Walks the paragraphs of xtext, recursing into every table cell, and records each non-blank
     * portion of type Text. Each such portion adds a marker tag with the current segNo and then
     * its text, and ranges keeps the portion for write-back. Two paragraphs Hello and World give
     * <x id="0" .../>Hello<x id="1" .../>World, with entries 0 and 1 in ranges.
     */
    private void retrieveParagraphs(XText xtext) throws Exception {
        XEnumerationAccess xParaAccess = UnoRuntime.queryInterface(XEnumerationAccess.class, xtext);
        XEnumeration xParaEnum = xParaAccess.createEnumeration();
        while (xParaEnum.hasMoreElements()) {
            Object object = xParaEnum.nextElement();
            XServiceInfo xInfo = UnoRuntime.queryInterface(XServiceInfo.class, object);
            // Tables are read cell by cell in getCellNames order, and each cell's text goes
            // through the same walk.
            if (xInfo.supportsService("com.sun.star.text.TextTable")) {
                XTextTable xTable = UnoRuntime.queryInterface(XTextTable.class, xInfo);
                String cellNames[] = xTable.getCellNames();
                for (int i = 0; i < cellNames.length; i++) {
                    String cName = cellNames[i];
                    XText xCellText = UnoRuntime.queryInterface(XText.class, xTable.getCellByName(cName));
                    retrieveParagraphs(xCellText);
                }
            } else if (xInfo.supportsService("com.sun.star.text.TextContent")) {
                XTextContent content = UnoRuntime.queryInterface(XTextContent.class, xInfo);
                if (content != null) {
                    XEnumerationAccess xcontentAccess = UnoRuntime.queryInterface(XEnumerationAccess.class, content);
                    XEnumeration xContEnum = xcontentAccess.createEnumeration();
                    while (xContEnum.hasMoreElements()) {
                        Object oobject = xContEnum.nextElement();
                        XTextRange range = UnoRuntime.queryInterface(XTextRange.class, oobject);
                        if (range != null) {
                            XPropertySet xSet = UnoRuntime.queryInterface(XPropertySet.class, range);
                            String prop = (String) xSet.getPropertyValue("TextPortionType");
                            // Only portions whose type is Text are extracted; every other portion
                            // type is left out and keeps its content on write-back.
                            if (prop.equals("Text")) {
                                String string = range.getString();
                                if (string != null && string.trim().length() > 0) {
                                    // The tag comes before the text, so the text after tag n
                                    // belongs to ranges entry n.
                                    ranges.put(segNo, range);
                                    String format = "<x id=\"" + segNo + "\" ctype=\"x-break\" equiv-text=\" \"/>";
                                    source.append(format);
                                    segNo++;
                                    source.append(string);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks xtext in the same order as retrieveParagraphs and writes a translation into each
     * non-blank Text portion. segNo rises before the lookup, so the first portion asks translate
     * for number 1, the first entry it puts into segMap. A portion with no entry keeps its text,
     * and newlines become paragraph separators (U+2029) before setString.
     */
    private void replaceParagraphs(XText xtext, Iterator it) throws Exception {
        XEnumerationAccess xParaAccess = UnoRuntime.queryInterface(XEnumerationAccess.class, xtext);
        XEnumeration xParaEnum = xParaAccess.createEnumeration();
        while (xParaEnum.hasMoreElements()) {
            XServiceInfo xInfo = UnoRuntime.queryInterface(XServiceInfo.class, xParaEnum.nextElement());
            if (xInfo.supportsService("com.sun.star.text.TextTable")) {
                XTextTable xTable = UnoRuntime.queryInterface(XTextTable.class, xInfo);
                String cellNames[] = xTable.getCellNames();
                for (int i = 0; i < cellNames.length; i++) {
                    String cName = cellNames[i];
                    XText xCellText = UnoRuntime.queryInterface(XText.class, xTable.getCellByName(cName));
                    replaceParagraphs(xCellText, it);
                }
            } else if (xInfo.supportsService("com.sun.star.text.TextContent")) {
                XTextContent content = UnoRuntime.queryInterface(XTextContent.class, xInfo);
                if (content != null) {
                    XEnumerationAccess xcontentAccess = UnoRuntime.queryInterface(XEnumerationAccess.class, content);
                    XEnumeration xContEnum = xcontentAccess.createEnumeration();
                    while (xContEnum.hasMoreElements()) {
                        Object oobject = xContEnum.nextElement();
                        XTextRange range = UnoRuntime.queryInterface(XTextRange.class, oobject);
                        if (range != null) {
                            XPropertySet xSet = UnoRuntime.queryInterface(XPropertySet.class, range);
                            String prop = (String) xSet.getPropertyValue("TextPortionType");
                            if (prop.equals("Text")) {
                                String string = range.getString();
                                if (string != null && string.trim().length() > 0) {
                                    segNo++;
                                    String target = translate(it, segNo);
                                    if (target != null) {
                                        target = target.replace('\n', '\u2029');
                                        range.setString(target);
                                    }
                                    // Adds the original length plus the configured segment format
                                    // for each portion visited.
                                    totalLength += string.length();
                                    totalLength += AppPreferences.segFormat.length();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Extracts the non-blank cells of one row from column 0 on, tagging them as retrieveParagraphs
     * tags portions, and reports whether any were found. The scan stops after 20 empty cells in a
     * row or at the sheet's last column. With content only in column 2, it ends at column 22.
     */
    private boolean getColumnsContent(XSpreadsheet sheet, int row) {
        int column = 0;
        int emptyCell = 0;
        boolean hasContent = false;
        try {
            while (true) {
                XCell cell = sheet.getCellByPosition(column, row);
                // The formula string is read, so a formula cell contributes its formula and a
                // constant cell its text.
                String string = cell.getFormula();
                if (string != null && string.trim().length() > 0) {
                    ranges.put(segNo, cell);
                    String format = "<x id=\"" + segNo + "\" ctype=\"x-break\" equiv-text=\" \"/>";
                    source.append(format);
                    segNo++;
                    source.append(string);
                    emptyCell = 0;
                    hasContent = true;
                } else {
                    emptyCell++;
                }
                if (emptyCell == 20) {
                    return hasContent;
                }
                column++;
            }
        } catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
        }
        return hasContent;
    }

    /**
     * Collects every page of a drawing or presentation into pPages and extracts the text of each
     * shape that has text. A presentation orders them as handout master, each master followed by
     * its notes page, then each slide followed by its notes page. Other documents list masters,
     * then drawing pages. Failures are printed, and extraction stops where it was.
     */
    public void getImpressContent(XComponent xDrawDoc) {

        try {
            boolean bIsImpressDocument = Helper.isImpressDocument(xDrawDoc);
            int nDrawingPages = Helper.getDrawPageCount(xDrawDoc);
            int nMasterPages = Helper.getMasterPageCount(xDrawDoc);
            // A presentation needs room for a notes page per master and slide, plus the handout: 3
            // slides and 1 master give 4 + 4 + 1 = 9 pages.
            int nGlobalPageCount = nDrawingPages + nMasterPages;

            if (bIsImpressDocument) {
                nGlobalPageCount += nDrawingPages;
                nGlobalPageCount += nMasterPages;
                nGlobalPageCount++;
            }

            pPages = new XDrawPage[nGlobalPageCount];

            int nCurrentPageIndex = 0;

            if (bIsImpressDocument) {
                pPages[nCurrentPageIndex++] = Helper.getHandoutMasterPage(xDrawDoc);
            }

            int i;
            for (i = 0; i < nMasterPages; i++) {
                XDrawPage xMasterPage = Helper.getMasterPageByIndex(xDrawDoc, i);
                pPages[nCurrentPageIndex++] = xMasterPage;
                if (bIsImpressDocument) {
                    pPages[nCurrentPageIndex++] = Helper.getNotesPage(xMasterPage);
                }
            }

            for (i = 0; i < nDrawingPages; i++) {
                XDrawPage xDrawPage = Helper.getDrawPageByIndex(xDrawDoc, i);
                pPages[nCurrentPageIndex++] = xDrawPage;
                if (bIsImpressDocument) {
                    pPages[nCurrentPageIndex++] = Helper.getNotesPage(xDrawPage);
                }
            }

            for (i = 0; i < nGlobalPageCount; i++) {
                XShapes xShapes = UnoRuntime.queryInterface(XShapes.class, pPages[i]);
                XIndexAccess xshapesAccess = UnoRuntime.queryInterface(XIndexAccess.class, xShapes);
                if (xshapesAccess != null) {
                    int count = xshapesAccess.getCount();
                    for (int k = 0; k < count; k++) {
                        XShape xshape = UnoRuntime.queryInterface(XShape.class, xshapesAccess.getByIndex(k));
                        XText stext = UnoRuntime.queryInterface(XText.class, xshape);
                        if (stext != null) {
                            retrieveParagraphs(stext);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Extracts each sheet row by row until 10 consecutive rows have no content, so text past such
     * a gap is not read. replaceCalcContent uses the same limits, so the numbers match.
     */
    private void getCalcContent(Object xComponent, XSpreadsheetDocument xSheetDocument) throws Exception {
        XSpreadsheets xSheets = xSheetDocument.getSheets();
        XEnumerationAccess xSheetAccess = UnoRuntime.queryInterface(XEnumerationAccess.class, xSheets);
        XEnumeration xContEnum = xSheetAccess.createEnumeration();
        while (xContEnum.hasMoreElements()) {
            Object oobject = xContEnum.nextElement();
            XSpreadsheet sheet = UnoRuntime.queryInterface(XSpreadsheet.class, oobject);
            if (sheet != null) {
                int row = 0;
                int emptyCell = 0;
                while (true) {
                    boolean hasContent = getColumnsContent(sheet, row);
                    if (hasContent) {
                        emptyCell = 0;
                    } else {
                        emptyCell++;
                    }
                    if (emptyCell == 10) {
                        break;
                    }
                    row++;
                }
            }
        }
    }

    /**
     * Keeps the controller's view cursor for highlighting and extracts the body, footnotes and
     * endnotes in that order, which the write-back pass repeats.
     */
    private void getWriterContent(Object xComponent, XTextDocument xTextDocument) throws Exception {

        XModel xModel = UnoRuntime.queryInterface(XModel.class, xComponent);
        XController xController = xModel.getCurrentController();

        XTextViewCursorSupplier xViewCursorSupplier = UnoRuntime.queryInterface(XTextViewCursorSupplier.class, xController);
        xViewCursor = xViewCursorSupplier.getViewCursor();

        XText xtext = xTextDocument.getText();
        retrieveParagraphs(xtext);
        retrieveFootnotes(xTextDocument);
        retrieveEndnotes(xTextDocument);
    }

    /**
     * Null when nothing was extracted, including before setSourceContent and after closeResource.
     */
    public String getSourceContent() {
        if (source != null && source.length() > 0) {
            return source.toString();
        }
        return null;
    }

    /**
     * Extracts the text of the open document into source, tagged with <x id="n"> markers, and maps
     * each n to its range or cell. If the file URL is known, the matching component is found by
     * URL; otherwise the current component is used. Either way the state is reset first. The
     * closing tag numbered segNo marks the end.
     */
    public void setSourceContent() {

        // Only loadOODoc and embedViewer set xDesktop, so nothing can be extracted before a
        // document has been opened.
        if (xDesktop == null) {
            return;
        }
        Object object;
        try {
            if (mxRemoteServiceManager == null) {
                connect();
            }
            XComponent xComponent = null;
            source = new StringBuffer();
            segNo = 0;
            ranges = new HashMap();
            // If no model's URL matches, the loop ends on the last component enumerated, and
            // xSelectionSupplier comes from the last model examined.
            if (myUNOFileURL != null) {
                XEnumerationAccess access = xDesktop.getComponents();
                XEnumeration xenum = access.createEnumeration();
                while (xenum.hasMoreElements()) {
                    object = xenum.nextElement();
                    xComponent = UnoRuntime.queryInterface(XComponent.class, object);
                    XModel xModel = UnoRuntime.queryInterface(XModel.class, xComponent);
                    if (xModel != null) {
                        XController xcontroler = xModel.getCurrentController();
                        xSelectionSupplier = UnoRuntime.queryInterface(XSelectionSupplier.class, xcontroler);
                        String url = xModel.getURL();
                        if (url.equals(myUNOFileURL)) {
                            break;
                        }
                    }
                }
            } else {
                xComponent = xDesktop.getCurrentComponent();
                XModel xModel = UnoRuntime.queryInterface(XModel.class, xComponent);
                if (xModel != null) {
                    XController xcontroler = xModel.getCurrentController();
                    xSelectionSupplier = UnoRuntime.queryInterface(XSelectionSupplier.class, xcontroler);
                }
            }
            // The document kind selects the extraction walk and docType; an unrecognized kind
            // extracts nothing and leaves docType as it was.
            if (Helper.isTextDocument(xComponent)) {
                xTextDocument = UnoRuntime.queryInterface(XTextDocument.class, xComponent);
                if (xTextDocument != null) {
                    docType = 0;
                    getWriterContent(xComponent, xTextDocument);
                }
            } else if (Helper.isSpreadsheetDocument(xComponent)) {
                XSpreadsheetDocument xSheetDocument = UnoRuntime.queryInterface(XSpreadsheetDocument.class, xComponent);
                if (xSheetDocument != null) {
                    docType = 1;
                    getCalcContent(xComponent, xSheetDocument);
                }
            } else if (Helper.isImpressDocument(xComponent)) {
                docType = 2;
                getImpressContent(xComponent);
            } else if (Helper.isDrawDocument(xComponent)) {
                docType = 2;
                getImpressContent(xComponent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The closing tag is added only when something was extracted, so getSourceContent still
        // returns null for an empty document.
        if (source != null && source.length() > 0) {
            String end = "<x id=\"" + segNo + "\" ctype=\"x-break\"/>";
            source.append(end);
        }
    }

    public int getStartPosition() {
        return startIndex;
    }

    /**
     * Length of the tagged source; setSourceContent must have built it first.
     */
    public int getEndPosition() {
        return source.length();
    }

    /**
     * Mode 1 finds the segment by its number in ranges; any other mode searches for the segment
     * text.
     */
    public void highlightSegment(int id, int to, String segment) {

        if (translationMode == 1) {
            highlightRange(id, segment);
        } else {
            search(segment, null);
        }
    }

    /**
     * Shows segment i. A text document moves the view cursor to its range, a spreadsheet selects
     * its cell, and a drawing or presentation selects the whole text of the shape holding it. A
     * number outside 0 to ranges.size()-1, such as the closing tag's, falls back to searching for
     * s.
     */
    private void highlightRange(int i, String s) {
        if ((ranges == null) || (ranges.size() == 0)) {
            return;
        }
        if ((i < 0) || (i >= ranges.size())) {
            search(s, null);
        } else {
            if (docType == 0) {
                XTextRange range = (XTextRange) ranges.get(i);
                if (range != null) {
                    xViewCursor.gotoRange(range, false);
                }
            } else if (docType == 2) {
                if (xSelectionSupplier != null) {
                    try {
                        XTextRange range = (XTextRange) ranges.get(i);
                        if (range != null) {
                            XText xtext = range.getText();
                            if (xtext != null) {
                                xSelectionSupplier.select(xtext);
                            }
                        }
                    } catch (com.sun.star.lang.IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (docType == 1) {
                if (xSelectionSupplier != null) {
                    try {
                        XCell range = (XCell) ranges.get(i);
                        if (range != null) {
                            xSelectionSupplier.select(range);
                        }
                    } catch (com.sun.star.lang.IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public String getLocation() {
        return null;
    }

    /**
     * Returns the translation for segment no, building segMap from all units on the first call of
     * a pass. Each unit's target gets its inline tags aligned to the source's and is spliced into
     * the tagged source at the unit's text:position and text:length. The merged string is then cut
     * at the tags, and the non-empty pieces between them are numbered from 1. Returns null when no
     * piece has that number.
     */
    private String translate(Iterator it, int no) {

        // The set*Content methods replace segMap with an empty map, so it is built once per
        // write-back pass and later calls only look up.
        if(segMap.size() == 0)
        {
            String s = null;
            String t = null;
            StringBuffer sbuffer = new StringBuffer();

            int pos = 0;
            int head = 0;

            String tsegFormat = "(<x id=[^>]*>)+?";
            Pattern segtags = Pattern.compile(tsegFormat);

            while (it.hasNext())
            {
                XLIFFUnit tu = (XLIFFUnit) it.next();
                XMLElement tus = tu.getSource();
                XMLElement tut = tu.getTarget();
                if((tus != null) && (tut != null))
                {
                    StringBuffer ft = new StringBuffer();
                    s = tu.getSourceString();
                    t = tu.getTargetString();

                    Matcher sma = segtags.matcher(s);
                    Matcher tma = segtags.matcher(t);

                    int len = t.length();
                    int start = 0;

                    // Aligns target tags with source tags pairwise. A matching tag keeps the
                    // target text through it; a different one keeps the text before it and puts
                    // the source tag in its place; a source tag with no partner is appended. With
                    // source tags 1 then 2 and target <x id="2"/>y<x id="1"/>, the result is <x
                    // id="1"/>y<x id="2"/>.
                    while(sma.find())
                    {
                        String stag = sma.group();
                        if(tma.find())
                        {
                            int sstart = tma.start();
                            int end = tma.end();
                            String ttag = tma.group();
                            if(ttag.equals(stag))
                            {
                                ft.append(t.substring(start, end));
                            }
                            else
                            {
                                ft.append(t.substring(start, sstart));
                                ft.append(stag);
                            }
                            start = end;
                        }
                        else
                        {
                            ft.append(stag);
                        }
                    }
                    // Any target tags left over after the source tags are dropped; the text
                    // before each of them is kept.
                    while(tma.find())
                    {
                        ft.append(t.substring(start, tma.start()));
                        start = tma.end();
                    }
                    if(start < len)
                    {
                        ft.append(t.substring(start));
                    }

                    // The realigned target replaces t for the splice below.
                    t = ft.toString();
                    String spos = tus.getAttribute("text:position");
                    String slen = tus.getAttribute("text:length");

                    // Units missing either position attribute add nothing to the merge, and their
                    // skeleton span stays as it is.
                    if((spos != null) && (slen != null))
                    {
                        pos = new Integer(spos);
                        int ilen = new Integer(slen);

                        // Skeleton text between the previous unit's end and this unit's position
                        // is kept only when the translation is not empty, and head then skips the
                        // unit's source span. With head 0, position 10, length 5 and target Hallo,
                        // source[0,10) and Hallo are added and head becomes 15.
                        if(pos >= head)
                        {
                            String border = source.substring(head, pos);
                            if(t.length() > 0)
                            {
                                sbuffer.append(border);
                            }
                            sbuffer.append(t);
                            head = pos + ilen;
                        }
                        else
                        {
                            // A unit that starts before head overlaps the previous one and adds
                            // only its translation.
                            sbuffer.append(t);
                            head = pos + ilen;
                        }
                    }
                }
            }
            // Skeleton text after the last unit is kept unchanged, including the closing tag.
            sbuffer.append(source.substring(head, source.length()));

            String ooSegs = sbuffer.toString();
            Matcher ooma = segtags.matcher(ooSegs);

            int end = 0;
            int start = 0;
            int ino = 0;

            // Only non-empty stretches between tags are numbered, so adjacent tags produce no
            // entry.
            while(ooma.find())
            {
                start = ooma.start();
                if(start > end)
                {
                    String tt = ooSegs.substring(end, start);
                    ino++;
                    segMap.put(ino, tt);
                }
                end = ooma.end();
            }
            // Without any tag, the whole merged text becomes entry 1.
            if(end == 0)
            {
                ino++;
                segMap.put(ino, ooSegs);
            }
            else if(ooSegs.length() > end)
            {
                String tt = ooSegs.substring(end);
                ino++;
                segMap.put(ino, tt);
            }
        }

        Object o = segMap.get(no);
        if(o != null)
        {
            return o.toString();
            
        }
        return null;
    }

    private String translate(Iterator it, String source) {

        String s = null;
        String t = null;
        String target = null;

        while (it.hasNext()) {
            XLIFFUnit tu = (XLIFFUnit) it.next();
            XMLElement tus = tu.getSource();
            XMLElement tut = tu.getTarget();
            if (tus == null) {
                continue;
            }
            if (tut != null) {
                String state = tut.getAttribute("state");
                if ((state == null) || (!state.equals("translated"))) {
                    tut.setAttribute("state", "translated");
                    t = tu.getTargetText();
                } else {
                    continue;
                }
            }
            if (tus != null) {
                s = tu.getSourceText();
            }

            if ((s == null) || (t == null)) {
                continue;
            }

            String spos = tus.getAttribute("position");
            String slen = tus.getAttribute("length");

            if ((spos == null) || (slen == null)) {
                continue;
            }

            int pos = new Integer(spos).intValue();
            if (pos < totalLength) {
                continue;
            }

            if (s.length() == 0) {
                int len = new Integer(slen).intValue();
                if (len == source.trim().length()) {
                    if (target == null) {
                        target = t;
                    } else {
                        target += t;
                    }
                } else {
                    continue;
                }
            } else {
                if (slen.equals("0")) {
                    target = t;
                    continue;
                }

                if (target == null) {
                    target = t;
                } else {
                    target += t;
                }
            }
            break;
        }
        return target;
    }

    /**
     * Write-back twin of getColumnsContent: the same column walk and 20-empty-cell stop, writing
     * translation number segNo into each non-blank cell with setFormula. segNo rises before the
     * lookup, so the first cell asks for 1.
     */
    private boolean replaceColumnsContent(XSpreadsheet sheet, int row, Iterator it) {

        int column = 0;
        int emptyCell = 0;
        boolean hasContent = false;
        try {
            while (true) {
                XCell cell = sheet.getCellByPosition(column, row);
                String string = cell.getFormula();
                if (string != null && string.trim().length() > 0) {
                    segNo++;
                    String target = translate(it, segNo);
                    if (target != null) {
                        target = target.replace('\n', '\u2029');
                        cell.setFormula(target);
                    }
                    totalLength += string.length();
                    totalLength += AppPreferences.segFormat.length();
                    emptyCell = 0;
                    hasContent = true;
                } else {
                    emptyCell++;
                }
                if (emptyCell == 20) {
                    return hasContent;
                }
                column++;
            }
        } catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
        }
        return hasContent;
    }

    /**
     * Walks sheets and rows with the same 10-empty-row stop as getCalcContent, so each cell gets
     * the number it was extracted under.
     */
    private void replaceCalcContent(Object xComponent, XSpreadsheetDocument xSheetDocument, Iterator i) throws Exception {
        totalLength = 0;
        XSpreadsheets xSheets = xSheetDocument.getSheets();
        XEnumerationAccess xSheetAccess = UnoRuntime.queryInterface(XEnumerationAccess.class, xSheets);
        XEnumeration xContEnum = xSheetAccess.createEnumeration();
        while (xContEnum.hasMoreElements()) {
            Object oobject = xContEnum.nextElement();
            XSpreadsheet sheet = UnoRuntime.queryInterface(XSpreadsheet.class, oobject);
            if (sheet != null) {
                int row = 0;
                int emptyCell = 0;
                while (true) {
                    boolean hasContent = replaceColumnsContent(sheet, row, i);
                    if (hasContent) {
                        emptyCell = 0;
                    } else {
                        emptyCell++;
                    }
                    if (emptyCell == 10) {
                        break;
                    }
                    row++;
                }
            }
        }
    }

    /**
     * Starts a presentation write-back pass by resetting the segment counter and segMap; it writes
     * only when the body's getCurrentBU returns null.
     */
    private void setImpressContent(XComponent xComponent, Project p) throws Exception {
        XliffFile currentFile = p.getXLIFF().getCurrentFile();
        FileBody body = currentFile.getBody();
        segNo = 0;
        segMap = new HashMap();
        Collection units = body.getTransUnits();
        if (body.getCurrentBU() == null) {
            Iterator i = units.iterator();
            replaceImpressContent(xComponent, i);
        }
    }

    /**
     * Rebuilds the page list in the same order as getImpressContent and writes translations into
     * each shape's text. It fills a local array, so the pPages field used for searching stays as
     * it was.
     */
    public void replaceImpressContent(XComponent xDrawDoc, Iterator it) {

        try {
            totalLength = 0;

            boolean bIsImpressDocument = Helper.isImpressDocument(xDrawDoc);
            int nDrawingPages = Helper.getDrawPageCount(xDrawDoc);
            int nMasterPages = Helper.getMasterPageCount(xDrawDoc);
            int nGlobalPageCount = nDrawingPages + nMasterPages;

            if (bIsImpressDocument) {
                nGlobalPageCount += nDrawingPages;
                nGlobalPageCount += nMasterPages;
                nGlobalPageCount++;
            }

            XDrawPage[] pPages = new XDrawPage[nGlobalPageCount];

            int nCurrentPageIndex = 0;

            if (bIsImpressDocument) {
                pPages[nCurrentPageIndex++] = Helper.getHandoutMasterPage(xDrawDoc);
            }

            int i;
            for (i = 0; i < nMasterPages; i++) {
                XDrawPage xMasterPage = Helper.getMasterPageByIndex(xDrawDoc, i);
                pPages[nCurrentPageIndex++] = xMasterPage;
                if (bIsImpressDocument) {
                    pPages[nCurrentPageIndex++] = Helper.getNotesPage(xMasterPage);
                }
            }

            for (i = 0; i < nDrawingPages; i++) {
                XDrawPage xDrawPage = Helper.getDrawPageByIndex(xDrawDoc, i);
                pPages[nCurrentPageIndex++] = xDrawPage;
                if (bIsImpressDocument) {
                    pPages[nCurrentPageIndex++] = Helper.getNotesPage(xDrawPage);
                }
            }

            for (i = 0; i < nGlobalPageCount; i++) {
                XShapes xShapes = UnoRuntime.queryInterface(XShapes.class, pPages[i]);
                XIndexAccess xshapesAccess = UnoRuntime.queryInterface(XIndexAccess.class, xShapes);
                if (xshapesAccess != null) {
                    int count = xshapesAccess.getCount();
                    for (int k = 0; k < count; k++) {
                        XShape xshape = UnoRuntime.queryInterface(XShape.class, xshapesAccess.getByIndex(k));
                        XText stext = UnoRuntime.queryInterface(XText.class, xshape);
                        if (stext != null) {
                            replaceParagraphs(stext, it);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Spreadsheet counterpart of setImpressContent, with the same resets and the same getCurrentBU
     * condition.
     */
    private void setCalcContent(Object xComponent, XSpreadsheetDocument xSheetDocument, Project p) throws Exception {
        XliffFile currentFile = p.getXLIFF().getCurrentFile();
        FileBody body = currentFile.getBody();
        segNo = 0;
        segMap = new HashMap();
        Collection units = body.getTransUnits();
        if (body.getCurrentBU() == null) {
            Iterator i = units.iterator();
            replaceCalcContent(xComponent, xSheetDocument, i);
        }
    }

    /**
     * Writes translations into a text document. When getCurrentBU returns null, body, footnotes
     * and endnotes are rewritten segment by segment through one shared iterator. Otherwise the
     * branch below replaces the text the view cursor is in.
     */
    private void setWriterContent(Object xComponent, XTextDocument xTextDocument, Project p) throws Exception {
        XliffFile currentFile = p.getXLIFF().getCurrentFile();
        FileBody body = currentFile.getBody();
        Collection units = body.getTransUnits();
        if (body.getCurrentBU() == null) {
            XText xtext = xTextDocument.getText();
            Iterator i = units.iterator();
            segNo = 0;
            segMap = new HashMap();
            totalLength = 0;
            replaceParagraphs(xtext, i);
            replaceFootnotes(xTextDocument, i);
            replaceEndnotes(xTextDocument, i);
        } else {
            XModel xModel = UnoRuntime.queryInterface(XModel.class, xComponent);
            XController xController = xModel.getCurrentController();
            XTextViewCursorSupplier xViewCursorSupplier = UnoRuntime.queryInterface(XTextViewCursorSupplier.class, xController);
            // This branch also refreshes the view cursor used for highlighting.
            xViewCursor = xViewCursorSupplier.getViewCursor();
            XText xcText = xViewCursor.getText();
            XTextCursor xModelCursor = xcText.createTextCursorByRange(xViewCursor.getStart());
            String t = null;
            // When a body unit is current, every untranslated target is joined with paragraph
            // breaks and written over the whole text the view cursor is in. Each unit is marked
            // "translated" here, so a second pass skips it. A unit without a target is skipped.
            StringBuffer sbuffer = new StringBuffer();
            Iterator ii = units.iterator();
            while (ii.hasNext()) {
                XLIFFUnit tu = (XLIFFUnit) ii.next();
                XMLElement tut = tu.getTarget();
                if (tut == null) {
                    continue;
                }
                String state = tut.getAttribute("state");
                if ((state == null) || (!state.equals("translated"))) {
                    tut.setAttribute("state", "translated");
                    // Only the first content node of the target element is taken as its text.
                    t = tut.getContent(0).toString();
                    if (t != null && t.length() > 0) {
                        t = t.replace('\n', (char) 0x2029);
                        sbuffer.append(t);
                        sbuffer.append((char) 0x2029);
                    }
                } else {
                    continue;
                }
            }
            if (sbuffer.length() > 0) {
                xModelCursor.getText().setString(sbuffer.toString());
            }
        }
    }

    /**
     * Writes translations back through ranges, using the marker tags kept in each unit's target.
     * Targets with non-blank text are joined, and the text after tag n, up to the next tag, goes
     * into ranges entry n. For <x id="0" .../>Hallo<x id="1" .../>Welt, entry 0 gets Hallo and
     * entry 1 gets Welt. Returns true even when nothing was written.
     */
    public boolean setTargetContent(Project p) {

        XliffFile currentFile = p.getXLIFF().getCurrentFile();
        FileBody body = currentFile.getBody();
        Collection units = body.getTransUnits();
        if (body.getCurrentBU() == null) {
            StringBuffer sbuffer = new StringBuffer();
            Iterator it = units.iterator();
            while (it.hasNext()) {
                XLIFFUnit tu = (XLIFFUnit) it.next();
                XMLElement tus = tu.getSource();
                XMLElement tut = tu.getTarget();
                if ((tus != null) && (tut != null)) {
                    String tt = tu.getTargetText().trim();
                    if (tt.length() > 0) {
                        String t = tu.getTargetString();
                        sbuffer.append(t);
                    }
                }
            }

            Matcher sma = tagPattern.matcher(sbuffer);

            int start = 0;
            int end = 0;
            int r = 0;

            while (sma.find()) {
                String stag = sma.group();
                // The id lies between the 7-character prefix <x id=" and the next quote, so <x
                // id="12" ...> gives 12.
                String n = stag.substring(7, stag.indexOf('"', 7));
                start = sma.start();
                // r starts at 0, so text ahead of the first tag goes into entry 0; a tag at offset
                // 0 has nothing before it.
                if (start > 0) {
                    String s = sbuffer.substring(end, start);
                    if (s.length() > 0) {
                        s = s.replace('\n', (char) 0x2029);
                        // The closing tag's id equals ranges.size(), so text after it is not
                        // written. Spreadsheet entries take setFormula and all others setString.
                        if (r < ranges.size()) {
                            if (docType == 1) {
                                XCell range = (XCell) ranges.get(r);
                                if (range != null) {
                                    range.setFormula(s);
                                }
                            } else {
                                XTextRange range = (XTextRange) ranges.get(r);
                                if (range != null) {
                                    range.setString(s);
                                }
                            }
                        }
                    }
                }
                r = Integer.parseInt(n);
                end = sma.end();
            }

            // Trailing text after the last tag goes to that tag's entry.
            if (end < sbuffer.length()) {
                String s = sbuffer.substring(end);
                if (s.length() > 0) {
                    s = s.replace('\n', (char) 0x2029);
                    if (r < ranges.size()) {
                        if (docType == 1) {
                            XCell range = (XCell) ranges.get(r);
                            if (range != null) {
                                range.setFormula(s);
                            }
                        } else {
                            XTextRange range = (XTextRange) ranges.get(r);
                            if (range != null) {
                                range.setString(s);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Finds the open component as setSourceContent does and writes translations by walking the
     * document again, matching pieces by traversal order through translate. A missing desktop or
     * any failure returns false; otherwise success is judged from segNo afterwards.
     */
    public boolean setTargetContentOld(Project p) {

        try {
            if (mxRemoteServiceManager == null) {
                connect();
            }

            Object object;
            if (xDesktop == null) {
                return false;
            }
            XComponent xComponent = null;
            if (myUNOFileURL != null) {
                XEnumerationAccess access = xDesktop.getComponents();
                XEnumeration xenum = access.createEnumeration();
                while (xenum.hasMoreElements()) {
                    object = xenum.nextElement();
                    xComponent = UnoRuntime.queryInterface(XComponent.class, object);
                    XModel xModel = UnoRuntime.queryInterface(XModel.class, xComponent);
                    if (xModel != null) {
                        String url = xModel.getURL();
                        if (url.equals(myUNOFileURL)) {
                            break;
                        }
                    }
                }
            } else {
                xComponent = xDesktop.getCurrentComponent();
            }

            if (Helper.isTextDocument(xComponent)) {
                XTextDocument xTextDocument = UnoRuntime.queryInterface(XTextDocument.class, xComponent);
                if (xTextDocument != null) {
                    setWriterContent(xComponent, xTextDocument, p);
                }
            } else if (Helper.isSpreadsheetDocument(xComponent)) {
                XSpreadsheetDocument xSheetDocument = UnoRuntime.queryInterface(XSpreadsheetDocument.class, xComponent);
                if (xSheetDocument != null) {
                    setCalcContent(xComponent, xSheetDocument, p);
                }
            } else if (Helper.isImpressDocument(xComponent)) {
                setImpressContent(xComponent, p);
            } else if (Helper.isDrawDocument(xComponent)) {
                setImpressContent(xComponent, p);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }

        if (segNo > 0) {
            return true;
        }
        return false;
    }

    /**
     * Creates a Desktop service, loads url into a new frame with no load properties and keeps the
     * desktop for later component lookups.
     */
    private void loadOODoc(String url) throws Exception {
        Object desktop = mxRemoteServiceManager.createInstanceWithContext( "com.sun.star.frame.Desktop", mxRemoteContext);
        XComponentLoader xComponentLoader = UnoRuntime.queryInterface(XComponentLoader.class, desktop);
        PropertyValue loadProps[] = new PropertyValue[0];
        xComponentLoader.loadComponentFromURL(url, "_blank", 0, loadProps);
        xDesktop = UnoRuntime.queryInterface(XDesktop.class, desktop);
    }

    /**
     * Opens a new, empty text document on the calling thread and clears myUNOFileURL, so later
     * lookups use the current component.
     */
    public void newResource() {

        Runnable thread = new Runnable() {

            public void run() {
                try {
                    if (mxRemoteContext == null) {
                        connect();
                    }
                    myUNOFileURL = null;
                    String url = "private:factory/swriter";
                    loadOODoc(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.run();
    }

    /**
     * Closes the current document, then opens the project's document if one is configured. Mode 1
     * uses the skeleton reference or the file's original attribute, and other modes use the
     * LibreOffice preview reference. Without a project or a path it asks with a file chooser, and
     * the chosen file is loaded and extracted on the calling thread.
     */
    public void openResource() 
    {
        closeResource();
        Project project = topui.getProjectView().getProject();
        if (project != null) 
        {
            translationMode = project.getLibreOfficeMode();
            String s = null;
            if (translationMode == 1) 
            {
                s = project.getSkeletonReference();
                if (s == null || s.length() == 0) 
                {
                    s = project.getXLIFF().getCurrentFile().getAttribute("original");
                }
            } else 
            {
                s = project.getPreviewReference("LibreOffice");
            }

            if (s != null && s.length() > 0) {
                openResource(s);
                // In mode 0 the project's current segment is highlighted right after loading.
                if (translationMode == 0) {
                    project.highlightCurrentSegment();
                }
                return;
            }
        }
        jFileChooser = new JFileChooser();
        jFileChooser.setDialogTitle(ResourceBundle.getBundle("editors/Bundle", AppPreferences.getUserLocale()).getString("OPEN OPENOFFICE DOCUMENT"));
        jFileChooser.setSelectedFile(new File(""));
        jFileChooser.setCurrentDirectory(new File(AppPreferences.fileDirectory));
        final JLabel status = topui.getMainStatusBar();
        status.setText("");

        if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
            topui.repaint();
            Runnable thread = new Runnable() {

                public void run() {
                    File file = jFileChooser.getSelectedFile();
                    AppPreferences.fileDirectory = file.getParent();
                    try {
                        if (mxRemoteContext == null) {
                            connect();
                        }
                        // The file's external URL is translated into the office's internal form,
                        // which later lookups compare with XModel.getURL.
                        myUNOFileURL = ExternalUriReferenceTranslator.create(mxRemoteContext).translateToInternal(file.toURI().toURL().toExternalForm());

                        // The viewer is embedded only when the operating-system preference is 0
                        // and embedding is enabled; otherwise the file opens in a new office
                        // frame.
                        if ((AppPreferences.operatingSystem == 0) && AppPreferences.editorEmbeded) {
                            embedViewer(myUNOFileURL);
                        } else {
                            loadOODoc(myUNOFileURL);
                        }
                        setSourceContent();
                        status.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.run();
        }
    }

    /**
     * Same steps as the chooser path of openResource, for a path already known, run directly.
     */
    private void openResource(String s) {
        final JLabel status = topui.getMainStatusBar();
        status.setText("");
        File file = new File(s);
        AppPreferences.fileDirectory = file.getParent();
        try {
            if (mxRemoteContext == null) {
                connect();
            }
            myUNOFileURL = ExternalUriReferenceTranslator.create(mxRemoteContext).translateToInternal(file.toURI().toURL().toExternalForm());

            if ((AppPreferences.operatingSystem == 0) && AppPreferences.editorEmbeded) {
                embedViewer(myUNOFileURL);
            } else {
                loadOODoc(myUNOFileURL);
            }
            setSourceContent();
            status.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the translations into the document. If the file name contains _<source-language>., it
     * also saves a copy under the name with the target language, overwriting any existing file.
     * For example, doc_en.odt becomes doc_fr.odt; only the last _<source-language>. in the URL
     * changes, so folder names keep theirs.
     */
    public void preview(Project project, String spath) 
    {
        XComponent xComponent = null;
        // Finds the component by URL, as setSourceContent does; enumeration errors are logged and
        // the loop moves on.
        if (myUNOFileURL != null) 
        {
            XEnumerationAccess access = xDesktop.getComponents();
            XEnumeration xenum = access.createEnumeration();
            while (xenum.hasMoreElements()) {
                try {
                    Object object = xenum.nextElement();
                    xComponent = UnoRuntime.queryInterface(XComponent.class, object);
                    XModel xModel = UnoRuntime.queryInterface(XModel.class, xComponent);
                    if (xModel != null) {
                        XController xcontroler = xModel.getCurrentController();
                        xSelectionSupplier = UnoRuntime.queryInterface(XSelectionSupplier.class, xcontroler);
                        String url = xModel.getURL();
                        if (url.equals(myUNOFileURL)) {
                            break;
                        }
                    }
                } catch (NoSuchElementException ex) {
                    Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
                } catch (WrappedTargetException ex) {
                    Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } else {
            xComponent = xDesktop.getCurrentComponent();
            XModel xModel = UnoRuntime.queryInterface(XModel.class, xComponent);
            if (xModel != null) {
                XController xcontroler = xModel.getCurrentController();
                xSelectionSupplier = UnoRuntime.queryInterface(XSelectionSupplier.class, xcontroler);
            }
        }

        String srcLan = project.getXLIFF().getCurrentFile().getAttribute("source-language");
        String trgLan = project.getXLIFF().getCurrentFile().getAttribute("target-language");
        String storeUrl = null;

        // All three values are needed; without any one of them no copy is stored.
        if(srcLan != null && trgLan != null && myUNOFileURL != null)
        {
            String s = "_"+srcLan+".";
            String r = "_"+trgLan+".";
            int si = myUNOFileURL.lastIndexOf(s);
            if(si != -1)
            {
                storeUrl = myUNOFileURL.substring(0, si) + r + myUNOFileURL.substring(si + s.length());
            }
        }
        
        // Translations are written first, so the stored copy contains them. Without a storeUrl,
        // the open document is changed but not saved.
        setTargetContent(project);
        if(storeUrl != null)
        {
            XStorable xStorable =
                UnoRuntime.queryInterface(
                XStorable.class, xComponent );

            PropertyValue[] storeProps = new PropertyValue[1];
            storeProps[0] = new PropertyValue();
            storeProps[0].Name = "Overwrite";
            storeProps[0].Value = Boolean.TRUE;

            try {
                xStorable.storeAsURL(storeUrl, storeProps);
            } catch (IOException ex) {
                Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Highlights source in the open document according to its kind. A text document moves the view
     * cursor to the next match, and a spreadsheet colors every cell containing it. A drawing or
     * presentation gives every match a yellow background. Nothing happens before extraction has
     * filled ranges.
     */
    public void search(String source, String target) {

        if ((ranges == null) || (ranges.size() == 0)) {
            return;
        }
        if ((docType == 0) && (xTextDocument != null)) {
            XSearchable xSearchable = UnoRuntime.queryInterface(XSearchable.class, xTextDocument);
            XSearchDescriptor xSearchDesc = xSearchable.createSearchDescriptor();
            xSearchDesc.setSearchString(source);

            XInterface xInterface = null;

            // Continues after the previous match, and when none follows, findFirst starts again
            // from the top.
            if (xInterfaceLastSearch != null) {
                xInterface = (XInterface) xSearchable.findNext(xInterfaceLastSearch, xSearchDesc);
            }
            if (xInterface == null) {
                xInterface = (XInterface) xSearchable.findFirst(xSearchDesc);
            }
            if (xInterface != null) {
                XTextRange range = UnoRuntime.queryInterface(XTextRange.class, xInterface);
                if (range != null) {
                    xViewCursor.gotoRange(range, false);
                    xInterfaceLastSearch = xInterface;
                }
            }
        } else if (docType == 1) {
            if (xSelectionSupplier != null) {

                if (xtranges == null) {
                    xtranges = new LinkedHashMap();
                }
                // Colors from the last search are restored before new ones are set.
                resetTextCellProperites();
                int len = ranges.size();
                int i = previousPageIndex;
                int k = -1;
                boolean selected = false;

                // marks every matching cell, selects the first one and wraps around once
                while ((i < len) && (i != k)) {
                    XCell cell = (XCell) ranges.get(i);
                    if (cell != null) {
                        boolean set = setTextCellProperty(cell, source, "CharColor", Color.GREEN.darker().getRGB());
                        if (set && (!selected)) {
                            xSelectionSupplier.select(cell);
                            previousPageIndex = i;
                            selected = true;
                        }
                    }
                    // After the last cell without a match, a scan that began past 0 restarts at 0
                    // and stops at k. With 5 cells, a start at 3 and a match only at 1, cells 3
                    // and 4 fail, k becomes 4, and cell 1 is selected.
                    if (i == len - 1) {
                        if (!selected) {
                            if (previousPageIndex > 0) {
                                k = previousPageIndex + 1;
                                i = -1;
                            }
                            previousPageIndex = 0;
                        }
                    }
                    i++;
                }
                // Kept so resetTextCellProperites can find the colored text again.
                lastSearch = source;
            }

        } else if (docType == 2) {
            if (xSelectionSupplier != null) {
                searchInImpress(source);
            }
        }
    }
    /**
     * Index where the last search selected a match: in ranges for spreadsheets, in pPages for
     * presentations. The next search starts there.
     */
    private int previousPageIndex = 0;
    /**
     * Changed objects mapped to the property value they had before, so the next search or reset
     * can restore it.
     */
    private LinkedHashMap xtranges;
    private String lastSearch;

    /**
     * Finds source on every page with findAll, gives each match a yellow background and selects
     * the text holding the first match. Pages are scanned from previousPageIndex with the same
     * single wrap-around as the spreadsheet search, and old backgrounds go into xtranges. It needs
     * pPages from getImpressContent.
     */
    private void searchInImpress(String source) {

        if (xtranges == null) {
            xtranges = new LinkedHashMap();
        }
        resetProperites("CharBackColor");
        int k = -1;
        boolean selected = false;
        for (int i = previousPageIndex; i < pPages.length && i != k; i++) {

            XDrawPage pPage = pPages[i];

            XSearchable xSearchable = UnoRuntime.queryInterface(XSearchable.class, pPage);

            if (xSearchable != null) {
                XSearchDescriptor xSearchDesc = xSearchable.createSearchDescriptor();
                xSearchDesc.setSearchString(source);
                XIndexAccess con = xSearchable.findAll(xSearchDesc);
                if (con != null && con.getCount() > 0) {
                    for (int m = 0; m < con.getCount(); m++) {
                        XTextRange range = null;
                        try {
                            // A match that cannot be read is logged and skipped.
                            range = UnoRuntime.queryInterface(XTextRange.class, con.getByIndex(m));
                        } catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
                            Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (WrappedTargetException ex) {
                            Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        if (range != null) {
                            XText xtext = range.getText();
                            if (xtext != null) {
                                if (!selected) {
                                    xSelectionSupplier.select(xtext);
                                    previousPageIndex = i;
                                    selected = true;
                                }
                                Object o = setRangeProperty(range, "CharBackColor", Color.YELLOW.getRGB());
                                xtranges.put(range, o);

                            }
                        }
                    }
                }
            }
            if (i == pPages.length - 1) {
                if (!selected) {
                    if (previousPageIndex > 0) {
                        k = previousPageIndex + 1;
                        i = -1;
                    }
                    previousPageIndex = 0;
                }
            }
        }
    }

    /**
     * Sets property s on every object in xtranges back to its stored value, logging failures, then
     * forgets them all.
     */
    private void resetProperites(String s) {
        if (xtranges != null) {
            Set keys = xtranges.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                XPropertySet propSet = UnoRuntime.queryInterface(XPropertySet.class, next);
                if (propSet != null) {
                    Object p = xtranges.get(next);
                    try {
                        propSet.setPropertyValue(s, p);
                    } catch (UnknownPropertyException ex) {
                        Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (PropertyVetoException ex) {
                        Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (com.sun.star.lang.IllegalArgumentException ex) {
                        Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (WrappedTargetException ex) {
                        Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
            xtranges.clear();
        }
    }

    /**
     * Restores cell text colors by finding lastSearch in each recorded cell again and applying the
     * stored color, then forgets the cells.
     */
    private void resetTextCellProperites() {
        if (xtranges != null) {
            Set keys = xtranges.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                Object o = iterator.next();
                Object val = xtranges.get(o);
                setTextCellProperty((XCell) o, lastSearch, "CharColor", val);
            }
            xtranges.clear();
        }
    }

    /**
     * Sets property key on the first occurrence of source in the cell's text and records the old
     * value under the cell. For the content "red apple" and source "apple", j is 4, and the cursor
     * covers characters 4 to 8. Returns false when the cell is null, empty or lacks source.
     */
    private boolean setTextCellProperty(XCell cell, String source, String key, Object val) {
        if (cell != null) {
            String content = cell.getFormula();
            if (content != null && content.length() > 0) {
                int j = content.indexOf(source);
                if (j != -1) {
                    XText xtext = UnoRuntime.queryInterface(XText.class, cell);
                    if (xtext != null) {
                        XTextCursor cursor = xtext.createTextCursor();
                        cursor.gotoStart(false);
                        cursor.goRight((short) j, false);
                        cursor.goRight((short) source.length(), true);
                        Object o = setRangeProperty(cursor, key, val);
                        xtranges.put(cell, o);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets property s and returns its previous value so callers can restore it; returns null when
     * obj has no property set or the change fails.
     */
    private Object setRangeProperty(Object obj, String s, Object val) {
        XPropertySet propSet = UnoRuntime.queryInterface(XPropertySet.class, obj);
        if (propSet == null) {
            System.out.println("Property set is null; cannot set properties");
            return null;
        }
        try {
            Object oval = propSet.getPropertyValue(s);
            propSet.setPropertyValue(s, val);
            return oval;
        } catch (UnknownPropertyException ex) {
            Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (PropertyVetoException ex) {
            Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (com.sun.star.lang.IllegalArgumentException ex) {
            Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (WrappedTargetException ex) {
            Logger.getLogger(OOWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public String getSegmentationRule() {
        return null;
    }

    /**
     * Returns true at the first word of two or more non-blank characters that the checker rejects,
     * scanning with a word BreakIterator. Single characters are not checked, so in "a bok" only
     * bok can count as a mistake. wordValid treats failures as valid, so with no working checker
     * no mistake is reported.
     */
    public boolean globalCheckSpell(String string) {
        boolean mistake = false;
        int ws = 0;
        int tlength = string.length();

        BreakIterator bi = BreakIterator.getWordInstance();
        bi.setText(string);
        while (ws < tlength) {
            int we = bi.following(ws);
            if (we == -1) {
                break;
            }
            String word = string.substring(ws, we);
            int length = word.trim().length();
            if (length > 1) {
                boolean valid = wordValid(word);
                if (!valid) {
                    mistake = true;
                    break;
                }
            }
            ws = we;
        }
        return mistake;
    }

    private int getTagID(String s) {
        int id = -1;
        Matcher m = tagPattern.matcher(s);
        if (m.find()) {
            String tag = m.group();
            String n = tag.substring(7, tag.indexOf('"', 7));
            id = Integer.parseInt(n);
        }
        return id;
    }

    /**
     * Forgets the open document: search state, segments, source and URL. It also removes the
     * embedded viewer with its tab, its layout listener and the target pane's mouse listener.
     * ranges is cleared rather than replaced, and segNo returns to -1.
     */
    public void closeResource() {
        previousPageIndex = 0;
        xtranges = null;
        lastSearch = null;
        if (ranges != null) {
            ranges.clear();
        }
        segNo = -1;
        xTextDocument = null;
        source = null;
        myUNOFileURL = null;
        xInterfaceLastSearch = null;
        if (oviewer != null) {
            HierarchyListener[] liss = oviewer.getHierarchyListeners();
            for (int i = 0; i < liss.length; i++) {
                HierarchyListener lis = liss[i];
                if (lis instanceof WindowLayoutListener) {
                    oviewer.removeHierarchyListener(lis);
                    break;
                }
            }
            topui.getTargetPane().removeMouseListener(paneListener);
            TabView tabs = topui.getTabView();
            tabs.removeTab("LibreOffice");
            oviewer.close();
            oviewer = null;
        }
    }

    /**
     * Asks the viewer's bean to acquire its system window again when the viewer's hierarchy
     * reports a displayability, showing or parent change while it is displayable; errors are
     * printed and ignored.
     */
    private class WindowLayoutListener implements HierarchyListener {

        public void hierarchyChanged(HierarchyEvent e) {
            try {
                if (oviewer != null) {
                    if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED) {
                        Component comp = e.getComponent();
                        if (comp.isDisplayable()) {
                            long i = e.getChangeFlags();
                            if (i == HierarchyEvent.DISPLAYABILITY_CHANGED || i == HierarchyEvent.SHOWING_CHANGED || i == HierarchyEvent.PARENT_CHANGED) {
                                oviewer.getOOBean().aquireSystemWindow();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
