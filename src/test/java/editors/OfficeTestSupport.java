package editors;

import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XEnumeration;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import translator.AppPreferences;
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
        // start() returns only after the events queued while building the view and joining the
        // writer have run.
        waitForSwing();
    }

    /**
     * An empty task run with invokeAndWait returns only after every event queued before it has
     * run. Call this from a test thread, never from the Swing thread itself.
     */
    static void waitForSwing() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
            }
        });
    }

    /**
     * The tag that OOWriter puts before piece n.
     */
    static String tag(int n) {
        return "<x id=\"" + n + "\" ctype=\"x-break\" equiv-text=\" \"/>";
    }

    /**
     * Chooses the menu item that the bundle key names, on the Swing thread.
     */
    static void click(String key) throws Exception {
        // Matches the localized item text, so the bundle and the menus must use the same user
        // locale. The first match wins. An unknown key ends in IllegalArgumentException.
        String text = ResourceBundle.getBundle("editors/Bundle", AppPreferences.getUserLocale()).getString(key);
        for (int m = 0; m < view.getMainMenubar().getMenuCount(); m++) {
            JMenu menu = view.getMainMenubar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                final JMenuItem item = menu.getItem(i);
                if (item.getText().equals(text)) {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            // A press time of 0 clicks without the usual visible pause.
                            item.doClick(0);
                        }
                    });
                    return;
                }
            }
        }
        throw new IllegalArgumentException(key);
    }

    /**
     * Writes an XLIFF file (source en, target fr) with the original and the units, and a project
     * file with the extra lines, then loads the project into the editor.
     */
    static void loadProject(File dir, File original, String target, int mode, String extra, String units) throws Exception {
        // The source language is always "en". The original's path is written into the file
        // attribute exactly as getPath() returns it.
        write(new File(dir, "doc.xlf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xliff version=\"1.2\"><file original=\"" + original.getPath() + "\" source-language=\"en\" "
                + "target-language=\"" + target + "\" datatype=\"x-office\"><body>" + units + "</body></file></xliff>");
        // The project names the XLIFF by a relative name, so both files must sit in the same
        // directory. The extra text goes after the mode line.
        view.loadProject(write(new File(dir, "doc.properties"), "xliff=doc.xlf\nlibreOfficeMode=" + mode + "\n" + extra));
    }

    /**
     * A trans-unit whose source and target each start with the tag of piece n.
     */
    static String unit(int n, String source, String target) {
        // An empty target gets no tag, so the unit ends up with an empty target element.
        return "<trans-unit id=\"" + n + "\"><source>" + tag(n) + source + "</source><target>" + (target.isEmpty() ? "" : tag(n) + target)
                + "</target></trans-unit>";
    }

    static XDesktop desktop() throws Exception {
        // The desktop comes through the writer's remote connection, so the documents made here
        // live in the same office the editor uses.
        Object o = writer.mxRemoteServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", writer.mxRemoteContext);
        return UnoRuntime.queryInterface(XDesktop.class, o);
    }

    /**
     * A new hidden document of the factory ("swriter", "scalc", "simpress", "sdraw").
     */
    static XComponent create(String factory) throws Exception {
        return loadHidden(desktop(), "private:factory/" + factory);
    }

    static XComponent load(File file) throws Exception {
        return loadHidden(desktop(), url(file));
    }

    /**
     * Loads the URL through that desktop in a hidden frame.
     */
    static XComponent loadHidden(Object desktop, String url) throws Exception {
        XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class, desktop);
        PropertyValue hidden = new PropertyValue();
        hidden.Name = "Hidden";
        hidden.Value = Boolean.TRUE;
        // "_blank" asks for a new frame, and "Hidden" keeps it off screen.
        return loader.loadComponentFromURL(url, "_blank", 0, new PropertyValue[]{hidden});
    }

    /**
     * The open document with that URL; "" finds a new one that was never saved.
     */
    static XModel document(String url) throws Exception {
        XEnumeration e = desktop().getComponents().createEnumeration();
        while (e.hasMoreElements()) {
            XModel model = UnoRuntime.queryInterface(XModel.class, e.nextElement());
            // Components without XModel are skipped. The comparison is exact, so callers must pass
            // a URL in url()'s form.
            if (model != null && model.getURL().equals(url)) {
                return model;
            }
        }
        return null;
    }

    static XModel document(File file) throws Exception {
        return document(url(file));
    }

    static String url(File file) {
        return file.toURI().toString().replace("file:/", "file:///");
    }

    static void store(XComponent doc, File file) throws Exception {
        XStorable storable = UnoRuntime.queryInterface(XStorable.class, doc);
        storable.storeAsURL(url(file), new PropertyValue[0]);
        // The component is closed after saving, so callers must not use it afterwards.
        close(doc);
    }

    static void close(Object doc) throws Exception {
        XCloseable closeable = UnoRuntime.queryInterface(XCloseable.class, doc);
        if (closeable != null) {
            // true hands ownership to any listener that vetoes the close. Objects without
            // XCloseable are left alone.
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
        // Null when the editor was never started or was already shut down, so a second call does
        // nothing.
        if (writer == null) {
            return;
        }
        // The order is: the writer's resources first, then every document still open, then the
        // office itself.
        writer.closeResource();
        XDesktop xDesktop = desktop();
        XEnumeration e = xDesktop.getComponents().createEnumeration();
        while (e.hasMoreElements()) {
            close(e.nextElement());
        }
        xDesktop.terminate();
        view.dispose();
        // Cleared so a repeated shutdown returns at once.
        writer = null;
    }
}
