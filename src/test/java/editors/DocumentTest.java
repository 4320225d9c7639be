/*
 * Drives the editor against a running LibreOffice, started once for the class with editorEmbeded
 * off so documents open in their own window. Each test builds a Writer, Calc or Impress document
 * through UNO in a fresh temporary folder, writes a project for it with loadProject, then presses
 * menu items by their bundle key through click. Results are checked on the shared writer's
 * extracted source and positions, on the view cursor of the open document, or on the translated
 * copy that PREVIEW saves next to the source.
 */
package editors;

import static editors.OfficeTestSupport.click;
import static editors.OfficeTestSupport.create;
import static editors.OfficeTestSupport.loadProject;
import static editors.OfficeTestSupport.tag;
import static editors.OfficeTestSupport.unit;
import static editors.OfficeTestSupport.writer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.star.awt.Size;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.text.ControlCharacter;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XParagraphCursor;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.AppPreferences;

/**
 * New, open, extract, highlight, preview and close, with documents in LibreOffice's own window.
 */
public class DocumentTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expected extraction of writerDocument: paragraph, table cell, footnote and endnote, each
     * opened by tag(n) with n counting from 0, and the whole closed by an x-break tag with id 4
     * that has no equiv-text.
     */
    static final String WRITER_SOURCE = tag(0) + "First paragraph" + tag(1) + "Cell text" + tag(2) + "Foot text" + tag(3) + "End text"
            + "<x id=\"4\" ctype=\"x-break\"/>";

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before the office starts, and put back to its default true in tearDown after
        // shutdown.
        AppPreferences.editorEmbeded = false;
        OfficeTestSupport.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        OfficeTestSupport.shutdown();
        AppPreferences.editorEmbeded = true;
    }

    static <T> T query(Class<T> type, Object o) {
        return UnoRuntime.queryInterface(type, o);
    }

    /**
     * A Writer document with a paragraph, a footnote and an endnote on it, and a table cell.
     */
    static File writerDocument(File dir) throws Exception {
        XComponent doc = create("swriter");
        XMultiServiceFactory factory = query(XMultiServiceFactory.class, doc);
        XText text = query(XTextDocument.class, doc).getText();
        XTextCursor cursor = text.createTextCursor();
        // The cursor stays after the paragraph text, so the footnote and endnote anchors land at
        // its end, followed by a paragraph break and the one-cell table.
        text.insertString(cursor, "First paragraph", false);
        XTextContent foot = query(XTextContent.class, factory.createInstance("com.sun.star.text.Footnote"));
        text.insertTextContent(cursor, foot, false);
        query(XText.class, foot).setString("Foot text");
        XTextContent end = query(XTextContent.class, factory.createInstance("com.sun.star.text.Endnote"));
        text.insertTextContent(cursor, end, false);
        query(XText.class, end).setString("End text");
        text.insertControlCharacter(cursor, ControlCharacter.PARAGRAPH_BREAK, false);
        XTextTable table = query(XTextTable.class, factory.createInstance("com.sun.star.text.TextTable"));
        table.initialize(1, 1);
        text.insertTextContent(cursor, table, false);
        // A 1x1 table has only cell A1, which tableCell reads back later.
        query(XText.class, table.getCellByName("A1")).setString("Cell text");
        File file = new File(dir, "doc_en.odt");
        OfficeTestSupport.store(doc, file);
        return file;
    }

    /**
     * Units 0 and 1 match the paragraph and cell pieces. Unit 99 sits in a group, matches no piece
     * and has an empty target, yet it is still the third unit because groups are searched too.
     */
    static String writerUnits(String t0, String t1) {
        return unit(0, "First paragraph", t0) + unit(1, "Cell text", t1) + "<group>" + unit(99, "Foot text", "") + "</group>";
    }

    /** The paragraph's text from the view cursor on, and the selected text, in the document. */
    static String viewCursorText(File file) throws Exception {
        XModel model = OfficeTestSupport.document(file);
        XTextViewCursor vc = query(XTextViewCursorSupplier.class, model.getCurrentController()).getViewCursor();
        // A text cursor is opened at the view cursor's start and stretched to the paragraph's end,
        // giving rest of paragraph|selection; e.g. Cell text| is a cursor at the cell's start with
        // nothing selected.
        XParagraphCursor pc = query(XParagraphCursor.class, vc.getText().createTextCursorByRange(vc.getStart()));
        pc.gotoEndOfParagraph(true);
        return pc.getString() + "|" + vc.getString();
    }

    static XSpreadsheet sheet(Object doc) throws Exception {
        XIndexAccess sheets = query(XIndexAccess.class, query(XSpreadsheetDocument.class, doc).getSheets());
        return query(XSpreadsheet.class, sheets.getByIndex(0));
    }

    /** The formulas of the cells that calcDocument fills: A1|B1|A2. */
    static String cells(Object doc) throws Exception {
        XSpreadsheet sheet = sheet(doc);
        return sheet.getCellByPosition(0, 0).getFormula() + "|" + sheet.getCellByPosition(1, 0).getFormula() + "|"
                + sheet.getCellByPosition(0, 1).getFormula();
    }

    /** The text of the table cell that writerDocument makes. */
    static String tableCell(Object doc) throws Exception {
        // Relies on LibreOffice naming the first table Table1.
        Object table = query(XTextTablesSupplier.class, doc).getTextTables().getByName("Table1");
        return query(XText.class, query(XTextTable.class, table).getCellByName("A1")).getString();
    }

    static File calcDocument(File dir) throws Exception {
        XComponent doc = create("scalc");
        XSpreadsheet sheet = sheet(doc);
        sheet.getCellByPosition(0, 0).setFormula("Apple");
        // A formula cell; cells reads it back as =1+2, and extraction is expected to keep it as
        // written.
        sheet.getCellByPosition(1, 0).setFormula("=1+2");
        sheet.getCellByPosition(0, 1).setFormula("Pear");
        File file = new File(dir, "sheet_en.ods");
        OfficeTestSupport.store(doc, file);
        return file;
    }

    @Test
    public void writerOpensFromProjectAndExtracts() throws Exception {
        File dir = tmp.newFolder();
        File doc = writerDocument(dir);
        loadProject(dir, doc, "fr", 1, "", writerUnits("", ""));
        click("OPEN");
        assertEquals(WRITER_SOURCE, writer.getSourceContent());
        // The extracted range spans the whole source, from 0 to its length.
        assertEquals(0, writer.getStartPosition());
        assertEquals(WRITER_SOURCE.length(), writer.getEndPosition());
    }

    @Test
    public void calcCellsAndImpressShapesExtracted() throws Exception {
        File dir = tmp.newFolder();
        loadProject(dir, calcDocument(dir), "fr", 1, "", "");
        click("OPEN");
        // Cells come row by row, A1, B1, A2, and the closing x-break takes id 3.
        assertEquals(tag(0) + "Apple" + tag(1) + "=1+2" + tag(2) + "Pear" + "<x id=\"3\" ctype=\"x-break\"/>", writer.getSourceContent());

        XComponent impress = create("simpress");
        XDrawPage page = query(XDrawPage.class, query(XDrawPagesSupplier.class, impress).getDrawPages().getByIndex(0));
        XShape shape = query(XShape.class, query(XMultiServiceFactory.class, impress).createInstance("com.sun.star.drawing.RectangleShape"));
        shape.setSize(new Size(5000, 2000));
        page.add(shape);
        query(XText.class, shape).setString("Slide text");
        File file = new File(dir, "slides_en.odp");
        OfficeTestSupport.store(impress, file);
        loadProject(dir, file, "fr", 1, "", "");
        click("OPEN");
        // Only the tail is fixed: whatever precedes the slide text, the text must follow an
        // opening tag and be closed by an x-break with any id.
        assertTrue(writer.getSourceContent(), writer.getSourceContent().matches(".*equiv-text=\" \"/>Slide text<x id=\"\\d+\" ctype=\"x-break\"/>"));
    }

    @Test
    public void highlightMovesCursorToPieceOrSearchesText() throws Exception {
        File dir = tmp.newFolder();
        File doc = writerDocument(dir);
        // The project names a document that does not exist and gives doc_en.odt as skeleton; the
        // highlights are checked in doc_en.odt.
        loadProject(dir, new File(dir, "missing.odt"), "fr", 1, "skeleton=doc_en.odt", writerUnits("", ""));
        click("OPEN");
        click("NEXT SEGMENT");
        // Unit 1 puts the view cursor at the start of the cell text with no selection.
        assertEquals("Cell text|", viewCursorText(doc));
        // id 99 is outside the pieces: its text is searched
        click("NEXT SEGMENT");
        assertEquals("Foot text|Foot text", viewCursorText(doc));
        click("PREVIOUS SEGMENT");
        assertEquals("Cell text|", viewCursorText(doc));

        loadProject(dir, new File(dir, "missing.odt"), "fr", 0, "preview.LibreOffice=doc_en.odt", writerUnits("", ""));
        click("OPEN");
        // With the preview.LibreOffice entry, opening highlights unit 0. The paragraph string
        // carries the footnote and endnote anchors after its text, and the paragraph text is
        // selected.
        assertEquals("First paragraph1i|First paragraph", viewCursorText(doc));
    }

    @Test
    public void previewWritesTargetsAndSavesTranslatedCopy() throws Exception {
        // The folder name holds _en and a dot, yet the copy is expected as doc_fr.odt inside it,
        // so only the document's own name changes.
        File dir = tmp.newFolder("x_en.y");
        loadProject(dir, writerDocument(dir), "fr", 1, "", writerUnits("Premier paragraphe", ""));
        click("OPEN");
        click("PREVIEW");
        XComponent copy = OfficeTestSupport.load(new File(dir, "doc_fr.odt"));
        assertTrue(query(XTextDocument.class, copy).getText().getString().startsWith("Premier paragraphe"));
        // An empty target leaves the cell's source text in the copy.
        assertEquals("Cell text", tableCell(copy));
        OfficeTestSupport.close(copy);

        loadProject(dir, calcDocument(dir), "fr", 1, "", unit(0, "Apple", "Pomme") + unit(1, "=1+2", "") + unit(2, "Pear", "Poire"));
        click("OPEN");
        click("PREVIEW");
        copy = OfficeTestSupport.load(new File(dir, "sheet_fr.ods"));
        // B1's empty target keeps its formula; the other two cells take their targets.
        assertEquals("Pomme|=1+2|Poire", cells(copy));
        OfficeTestSupport.close(copy);
    }

    @Test
    public void newDocumentExtractsAndCloseClearsState() throws Exception {
        click("NEW");
        // as a window manager does when the new window shows
        XModel model = OfficeTestSupport.document("");
        model.getCurrentController().getFrame().activate();
        XTextDocument doc = query(XTextDocument.class, model);
        doc.getText().setString("Fresh text");
        // The text was typed after NEW, so the source is extracted again before it is checked.
        writer.setSourceContent();
        assertEquals(tag(0) + "Fresh text<x id=\"1\" ctype=\"x-break\"/>", writer.getSourceContent());
        // a new document has no file name to save a translated copy under, but takes the targets
        File dir = tmp.newFolder();
        // The project's document does not exist; PREVIEW writes the target into the open new
        // document, as the next assertion shows.
        loadProject(dir, new File(dir, "none_en.odt"), "fr", 1, "", unit(0, "Fresh text", "Texte frais"));
        click("PREVIEW");
        assertEquals("Texte frais", doc.getText().getString());
        click("CLOSE");
        // Closing leaves the writer with no extracted source, null rather than empty.
        assertNull(writer.getSourceContent());
    }
}
