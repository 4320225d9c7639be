/*
 * Checks, against a running office, that with the embedded editor preference on, opening a Writer
 * document shows it in a selected tab titled "LibreOffice". The tab's viewer must hold that
 * document's URL, and the editor must extract the expected source text. Close must then remove the
 * tab while the editor's own connection can still create a new document.
 */
package editors;

import static editors.OfficeTestSupport.click;
import static editors.OfficeTestSupport.view;
import static editors.OfficeTestSupport.writer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.AppPreferences;
import translator.TabView;

/**
 * Opening a document in the editor's "LibreOffice" tab, and Close removing it.
 */
public class EmbeddedEditorTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before OfficeTestSupport.start(), which builds the view and the writer, so they are
        // made with the embedded mode on.
        AppPreferences.editorEmbeded = true;
        OfficeTestSupport.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        OfficeTestSupport.shutdown();
    }

    @Test
    public void openEmbedsDocumentInSelectedTabAndCloseRemovesIt() throws Exception {
        File dir = tmp.newFolder();
        File doc = DocumentTest.writerDocument(dir);
        // Project mode 1 with no extra project lines; the units come from DocumentTest with empty
        // texts.
        OfficeTestSupport.loadProject(dir, doc, "fr", 1, "", DocumentTest.writerUnits("", ""));
        click("OPEN");
        TabView tabs = view.getTabView();
        assertEquals("LibreOffice", tabs.getTitleAt(tabs.getSelectedIndex()));
        OOViewer viewer = (OOViewer) tabs.getSelectedComponent();
        assertTrue(viewer.isShowing());
        assertEquals(OfficeTestSupport.url(doc), viewer.getOOBean().getDocument().getURL());
        assertEquals(DocumentTest.WRITER_SOURCE, writer.getSourceContent());

        click("CLOSE");
        // indexOfTab gives -1 when no tab has that title.
        assertEquals(-1, tabs.indexOfTab("LibreOffice"));
        // the editor's own connection still serves: a new document opens through it
        click("NEW");
        // document("") matches an open document whose URL is empty, one never saved, which NEW
        // must have created.
        assertNotNull(OfficeTestSupport.document(""));
    }
}
