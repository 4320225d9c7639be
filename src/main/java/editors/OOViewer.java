/*
 * Embeds an office document view in a Swing panel through an OOoBean placed in a borderless scroll
 * pane. setDocument loads a URL into the bean and then attaches the bean to its native window.
 * saveDocument stores the loaded document, and releaseFocus detaches the native window and
 * attaches it again. close stops the bean's connection, while terminate also shuts the office down
 * through its desktop. main builds a demo frame whose ExitListener routes window closing into
 * close.
 */
package editors;

import com.sun.star.comp.beans.LocalOfficeConnection;
import com.sun.star.comp.beans.NoConnectionException;
import com.sun.star.comp.beans.NoDocumentException;
import com.sun.star.comp.beans.OOoBean;
import com.sun.star.comp.beans.SystemWindowException;
import com.sun.star.frame.XDesktop;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.CloseVetoException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class OOViewer extends JPanel {
    
    /**
     * Instance constant, so main reads it through a viewer; loading this URL asks the office for a
     * new, empty text document instead of opening a file.
     */
    public final String SWRITER = "private:factory/swriter";
    private OOoBean aBean;
    
    public OOViewer()
    {
        // JTabbedPane.add(Component) uses this name as the tab title.
        this.setName("LibreOffice");
        this.aBean = new OOoBean();
        // A 1x1 preferred size lets the viewport layout stretch the bean to fill the visible area,
        // so the scroll bars are not needed.
        this.aBean.setPreferredSize(new Dimension(1,1));
        JScrollPane scroll = new JScrollPane(this.aBean);
        scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        scroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        this.setLayout(new BorderLayout());
        this.add(scroll,BorderLayout.CENTER);       
    }
    
    public void setDocument(String url) throws com.sun.star.lang.IllegalArgumentException, CloseVetoException,
            NoConnectionException, IOException, SystemWindowException 
    {
            // Null passes no load properties; the native window is acquired only after loading,
            // and only once the bean is showing.
            this.aBean.loadFromURL(url, null);
            this.aBean.aquireSystemWindow();
    } 
    
    public void saveDocument(String url) throws com.sun.star.lang.IllegalArgumentException, NoConnectionException,
            IOException, NoDocumentException
    {
        this.aBean.storeToURL(url, null);
    }
    
    public OOoBean getOOBean()
    {
        return this.aBean;
    }
    
    /**
     * Detaches the bean from its native window and attaches it again; failures are logged as
     * SEVERE and not rethrown.
     */
    public void releaseFocus()
    {
        try {
            this.aBean.releaseSystemWindow();
            this.aBean.aquireSystemWindow();
        } catch (SystemWindowException ex) {
            Logger.getLogger(OOViewer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoConnectionException ex) {
            Logger.getLogger(OOViewer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void terminate()
    {
        // Hides the panel before the bean's connection goes away.
        setVisible(false);
        try {
            // Stopping the bean's connection lifts the bean's veto against termination but disposes
            // its bridge, so the desktop is then reached through a connection of its own to the same
            // office. Afterwards the desktop is terminated, which shuts the office down.
            this.aBean.stopOOoConnection();
            XComponentContext xContext = new LocalOfficeConnection().getComponentContext();
            XDesktop xDesktop = UnoRuntime.queryInterface(XDesktop.class,
                    xContext.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", xContext));
            // queryInterface yields null when the created service does not offer XDesktop, so
            // terminate is only called on a real desktop.
            if (xDesktop != null) {
                xDesktop.terminate();
            }
        } catch (com.sun.star.uno.Exception ex) {
            // UNO exceptions are printed and swallowed, so callers cannot tell whether the office
            // was shut down.
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Unlike terminate, this stops only the bean's connection and does not terminate the desktop.
     */
    public void close() {

        setVisible(false);
        this.aBean.stopOOoConnection();
    }
    
    /**
     * windowClosing disposes the window, and that disposal fires windowClosed, which closes the
     * enclosing viewer.
     */
    private class ExitListener extends WindowAdapter {

        @Override
        public void windowClosed(WindowEvent e) {
            OOViewer.this.close();
        }

        @Override
        public void windowClosing(WindowEvent e) {
            Window aWindow = (Window) e.getSource();
            aWindow.dispose();
        }
    }
    
    
    public static void main(String[] args)
    {
        try {
            JFrame frame = new JFrame("OpenOffice.org Demo");
            OOViewer aViewer = new OOViewer();
            
             // content of the frame
            frame.setLayout(new BorderLayout());
            // Created through the viewer instance, so the listener's close call acts on this
            // viewer.
            frame.addWindowListener(aViewer.new ExitListener());
            
            JTabbedPane pane = new JTabbedPane();
            pane.add(aViewer);
            
            String url = aViewer.SWRITER;
            frame.add(pane);
            frame.setLocation(200, 200);
            frame.setSize(800, 480);
            frame.setVisible(true);
            // The bean attaches its window only while it is showing.
            aViewer.setDocument(url);
        } catch (com.sun.star.lang.IllegalArgumentException | CloseVetoException | NoConnectionException | IOException | SystemWindowException ex) {
            // Load failures are logged; the frame stays open without a document.
            Logger.getLogger(OOViewer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
