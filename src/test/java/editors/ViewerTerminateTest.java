/*
 * Checks that OOViewer.terminate ends the office process and drops the bean's connection.
 */
package editors;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * terminate() shuts the office down, so this class needs the office for itself.
 */
public class ViewerTerminateTest {

    static boolean officeRunning() {
        // Any process whose command ends in soffice.bin counts; a process with no known command
        // never does.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().command().orElse("").endsWith("soffice.bin"));
    }

    @Test
    public void terminateShutsOfficeDown() throws Exception {
        OOViewer viewer = ViewerTest.showViewer();
        viewer.terminate();
        // Waits up to 100 × 200 ms, twenty seconds, for the process to go.
        for (int i = 0; i < 100 && officeRunning(); i++) {
            Thread.sleep(200);
        }
        assertFalse(officeRunning());
        assertFalse(viewer.getOOBean().isOOoConnected());
        // Cleared so ViewerTest.tearDown does not terminate this viewer again.
        ViewerTest.last = null;
    }
}
