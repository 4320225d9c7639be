/*
 * Checks setTargetContentOld with the editor not embedded. Each test opens a Writer or Calc
 * document through a project with no units. It then builds units whose id and text:position are
 * the offset of their source in the extracted source text, and reloads the project with them.
 * Finally it reads the office document back to see the targets written. The view and writer from
 * OfficeTestSupport are started once per class and shared.
 */
package editors;

import static editors.OfficeTestSupport.click;
import static editors.OfficeTestSupport.loadProject;
import static editors.OfficeTestSupport.tag;
import static editors.OfficeTestSupport.view;
import static editors.OfficeTestSupport.writer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.AppPreferences;

/**
 * setTargetContentOld walks the document again and writes the units' targets.
 */
public class TargetContentOldTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before start() builds the view and writer; tearDown sets it back to true for the
        // other classes.
        AppPreferences.editorEmbeded = false;
        OfficeTestSupport.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        OfficeTestSupport.shutdown();
        AppPreferences.editorEmbeded = true;
    }

    /** A unit whose source stands at its place in the extracted source. */
    static String unit(String source, String target) {
        String extracted = writer.getSourceContent();
        // Both id and position are indexOf(source) in the extracted text, so a source found at
        // offset 16 gets id 16 and position 16, and one not found gets -1.
        return "<trans-unit id=\"" + extracted.indexOf(source) + "\"><source text:position=\"" + extracted.indexOf(source) + "\" text:length=\""
                + source.length() + "\">" + source + "</source><target>" + target + "</target></trans-unit>";
    }

    /** Opens the document from a project, then gives the project the units made from its source. */
    static void open(File dir, File doc, String... units) throws Exception {
        // The first load has no units; it lets OPEN bring up the document so getSourceContent has
        // text for unit() to search.
        loadProject(dir, doc, "fr", 1, "", "");
        click("OPEN");
        StringBuilder sb = new StringBuilder();
        // units holds source, target pairs, so its length must be even.
        for (int i = 0; i < units.length; i += 2) {
            sb.append(unit(units[i], units[i + 1]));
        }
        // Reloads the same files with the built units while the document stays open.
        loadProject(dir, doc, "fr", 1, "", sb.toString());
    }

    static String body(File doc) throws Exception {
        return UnoRuntime.queryInterface(XTextDocument.class, OfficeTestSupport.document(doc)).getText().getString();
    }

    @Test
    public void writerPiecesTakeTargetsAndExtraTagKeepsText() throws Exception {
        File dir = tmp.newFolder();
        File doc = DocumentTest.writerDocument(dir);
        open(dir, doc, "First paragraph", "Premier paragraphe",
                tag(1) + "Cell text", tag(1) + "Texte<x id=\"9\" ctype=\"x-break\"/> de cellule");
        assertTrue(writer.setTargetContentOld(view.getProjectView().getProject()));
        assertTrue(body(doc).startsWith("Premier paragraphe"));
        assertEquals("Texte de cellule", DocumentTest.tableCell(OfficeTestSupport.document(doc)));
    }

    @Test
    public void calcCellsTakeTargets() throws Exception {
        File dir = tmp.newFolder();
        File doc = DocumentTest.calcDocument(dir);
        open(dir, doc, "Apple", "Pomme", "Pear", "Poire");
        assertTrue(writer.setTargetContentOld(view.getProjectView().getProject()));
        // Cells joined by "|" in order; the =1+2 cell has no unit and must keep its formula.
        assertEquals("Pomme|=1+2|Poire", DocumentTest.cells(OfficeTestSupport.document(doc)));
    }

    @Test
    public void binUnitWritesUntranslatedTargetsAtViewCursorOnce() throws Exception {
        File dir = tmp.newFolder();
        File doc = DocumentTest.writerDocument(dir);
        loadProject(dir, doc, "fr", 1, "", "");
        click("OPEN");
        // Unit 1 inside a bin-unit, unit 3 without a target, then unit 2.
        loadProject(dir, doc, "fr", 1, "", "<bin-unit id=\"b\" mime-type=\"image/png\"><bin-source/>"
                + "<trans-unit id=\"1\"><source>One</source><target>Un</target></trans-unit></bin-unit>"
                + "<trans-unit id=\"3\"><source>No target</source></trans-unit>"
                + "<trans-unit id=\"2\"><source>Two</source><target>Deux</target></trans-unit>");
        writer.setTargetContentOld(view.getProjectView().getProject());
        // Only "Un" and "Deux" are written, each ended by a paragraph break (U+2029), and they
        // replace the document's own text.
        assertEquals("Un\u2029Deux\u2029", body(doc));

        UnoRuntime.queryInterface(XTextDocument.class, OfficeTestSupport.document(doc)).getText().setString("Edited");
        writer.setTargetContentOld(view.getProjectView().getProject());
        // After the text is changed, a second call must leave "Edited", so those targets are
        // written only once.
        assertEquals("Edited", body(doc));
    }
}
