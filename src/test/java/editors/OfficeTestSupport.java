package editors;

import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XEnumeration;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import javax.swing.SwingUtilities;

import translator.MainView;

/**
 * Joins the editor as MainView.main does, makes documents through UNO, and shuts the office down.
 */
class OfficeTestSupport {

    static MainView view;
    static OOWriter writer;

    static void start() throws Exception {
        view = new MainView();
        view.setVisible(true);
        writer = new OOWriter();
        writer.setMainView(view);
        waitForSwing();
    }

    static void waitForSwing() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
            }
        });
    }

    static XDesktop desktop() throws Exception {
        Object o = writer.mxRemoteServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", writer.mxRemoteContext);
        return (XDesktop) UnoRuntime.queryInterface(XDesktop.class, o);
    }

    /**
     * A new hidden document of the factory ("swriter", "scalc", "simpress", "sdraw").
     */
    static XComponent create(String factory) throws Exception {
        XComponentLoader loader = (XComponentLoader) UnoRuntime.queryInterface(XComponentLoader.class, desktop());
        PropertyValue hidden = new PropertyValue();
        hidden.Name = "Hidden";
        hidden.Value = Boolean.TRUE;
        return loader.loadComponentFromURL("private:factory/" + factory, "_blank", 0, new PropertyValue[]{hidden});
    }

    static XComponent load(File file) throws Exception {
        XComponentLoader loader = (XComponentLoader) UnoRuntime.queryInterface(XComponentLoader.class, desktop());
        PropertyValue hidden = new PropertyValue();
        hidden.Name = "Hidden";
        hidden.Value = Boolean.TRUE;
        return loader.loadComponentFromURL(file.toURI().toString().replace("file:/", "file:///"), "_blank", 0, new PropertyValue[]{hidden});
    }

    static void store(XComponent doc, File file) throws Exception {
        XStorable storable = (XStorable) UnoRuntime.queryInterface(XStorable.class, doc);
        storable.storeAsURL(file.toURI().toString().replace("file:/", "file:///"), new PropertyValue[0]);
        close(doc);
    }

    static void close(Object doc) throws Exception {
        XCloseable closeable = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, doc);
        if (closeable != null) {
            closeable.close(true);
        }
    }

    static File write(File file, String text) throws Exception {
        Writer w = new FileWriter(file);
        w.write(text);
        w.close();
        return file;
    }

    /**
     * Closes every document and terminates the office, so no office process stays.
     */
    static void shutdown() throws Exception {
        if (writer == null) {
            return;
        }
        writer.closeResource();
        XDesktop xDesktop = desktop();
        XEnumeration e = xDesktop.getComponents().createEnumeration();
        while (e.hasMoreElements()) {
            close(e.nextElement());
        }
        xDesktop.terminate();
        view.dispose();
        writer = null;
    }
}
