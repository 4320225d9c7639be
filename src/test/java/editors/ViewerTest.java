/*
 * Runs OOViewer on its own office connection. The demo main must open an 800×480 frame holding a
 * Writer document, and closing that frame must drop the connection. saveDocument must write a file
 * that the office can load back. showViewer records each viewer it makes in last, so tearDown can
 * terminate it after the class.
 */
package editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.star.lang.XComponent;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The demo program and the panel's calls, with the bean's own office connection.
 */
public class ViewerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The latest viewer from showViewer; tearDown terminates it unless ViewerTerminateTest has
     * already cleared it.
     */
    static OOViewer last;

    @AfterClass
    public static void tearDown() {
        if (last != null) {
            last.terminate();
        }
    }

    /** The viewer in a shown frame of its own, with a new Writer document. */
    static OOViewer showViewer() throws Exception {
        final OOViewer viewer = new OOViewer();
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
                JFrame frame = new JFrame();
                frame.add(viewer);
                frame.setSize(600, 400);
                frame.setVisible(true);
            }
        });
        // Called only after invokeAndWait returns, so the viewer is already in a shown frame.
        viewer.setDocument(viewer.SWRITER);
        last = viewer;
        return viewer;
    }

    @Test
    public void demoShowsWriterDocumentAndClosingDropsConnection() throws Exception {
        OOViewer.main(new String[0]);
        JFrame frame = null;
        // The last showing frame with the demo title is taken; with none, frame stays null and the
        // size check fails with a NullPointerException.
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && "OpenOffice.org Demo".equals(f.getTitle())) {
                frame = (JFrame) f;
            }
        }
        assertEquals(800, frame.getWidth());
        assertEquals(480, frame.getHeight());
        // The viewer is the first tab of the tabbed pane that is the content pane's first
        // component.
        OOViewer viewer = (OOViewer) ((JTabbedPane) frame.getContentPane().getComponent(0)).getComponent(0);
        assertTrue(Helper.isTextDocument(viewer.getOOBean().getDocument()));

        final JFrame closing = frame;
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
                closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING));
            }
        });
        // Lets work queued by the close run before the checks.
        OfficeTestSupport.waitForSwing();
        assertFalse(frame.isDisplayable());
        assertFalse(viewer.getOOBean().isOOoConnected());
    }

    @Test
    public void saveDocumentWritesFileThatOfficeReads() throws Exception {
        OOViewer viewer = showViewer();
        File file = new File(tmp.getRoot(), "saved.odt");
        viewer.saveDocument(OfficeTestSupport.url(file));
        assertTrue(file.length() > 0);
        // Loaded hidden through the viewer's own desktop to check the file reads as a text
        // document, then closed so it does not stay open.
        XComponent doc = OfficeTestSupport.loadHidden(viewer.getOOBean().getOOoDesktop(), OfficeTestSupport.url(file));
        assertTrue(Helper.isTextDocument(doc));
        OfficeTestSupport.close(doc);
    }
}
