/*
 * Builds the editor's window: a vertical split with the tabs above the target pane, a status bar
 * below, and File and Edit menus labelled from the editors/Bundle resource in the user's locale.
 * The File commands hand work to whatever Translatable the ResourceView holds at click time. The
 * Edit commands step the loaded Project's current unit, put its target into the target pane and
 * ask the project to highlight it. main shows the window, attaches an OOWriter, then loads the
 * project named on the command line.
 */
package translator;

import editors.OOWriter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;

import translator.xliff.XLIFFUnit;

/**
 * The translation editor's window: the tabs above, the target pane below, the status bar at the
 * bottom. The File menu's commands go to the resource editor that the ResourceView holds.
 */
public class MainView extends JFrame {

    /**
     * Created before projectView because field initializers run in declaration order; the
     * ProjectView passes this same holder to each Project, so menu commands and segment
     * highlighting reach one editor.
     */
    private ResourceView resourceView = new ResourceView();
    private ProjectView projectView = new ProjectView(resourceView);
    private TabView tabView = new TabView();
    private TargetView targetView = new TargetView();
    private JLabel statusBar = new JLabel(" ");
    private ResourceBundle bundle = ResourceBundle.getBundle("editors/Bundle", AppPreferences.getUserLocale());

    public MainView() {
        super("Translator");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabView, targetView);
        // The tabs take 70% of any extra height when the window is resized.
        split.setResizeWeight(0.7);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);

        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu(bundle.getString("FILE"));
        // The File commands read the Translatable at each click, so an editor must be set on the
        // ResourceView before they are used.
        addItem(file, "NEW", new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                resourceView.getTranslatable().newResource();
            }
        });
        addItem(file, "OPEN", new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                resourceView.getTranslatable().openResource();
            }
        });
        addItem(file, "PREVIEW", new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Without a loaded project PREVIEW does nothing; otherwise the editor gets the
                // project and its file's path.
                Project project = projectView.getProject();
                if (project != null) {
                    resourceView.getTranslatable().preview(project, project.getFile().getPath());
                }
            }
        });
        addItem(file, "CLOSE", new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                resourceView.getTranslatable().closeResource();
            }
        });
        JMenu edit = new JMenu(bundle.getString("EDIT"));
        addItem(edit, "PREVIOUS SEGMENT", new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                moveSegment(-1);
            }
        });
        addItem(edit, "NEXT SEGMENT", new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                moveSegment(1);
            }
        });
        menuBar.add(file);
        menuBar.add(edit);
        setJMenuBar(menuBar);
        setSize(900, 700);
    }

    /**
     * Labels come from the bundle by key; a key absent from it throws MissingResourceException
     * while the menus are built.
     */
    private void addItem(JMenu menu, String key, ActionListener listener) {
        JMenuItem item = new JMenuItem(bundle.getString(key));
        item.addActionListener(listener);
        menu.add(item);
    }

    /**
     * Loads the project file and shows its first unit's target.
     */
    public void loadProject(File file) throws Exception {
        projectView.open(file);
        // A step of 0 leaves a new project on unit 0, so the first unit's target is shown and
        // highlighted; only a project with no units stops here.
        moveSegment(0);
    }

    /**
     * Moves the project's current unit, shows its target and has it highlighted.
     */
    private void moveSegment(int step) {
        Project project = projectView.getProject();
        // Returns before touching the pane when there is no project or the step would leave the
        // units, e.g. PREVIOUS SEGMENT on unit 0 tries index -1 and changes nothing.
        if (project == null || !project.moveSegment(step)) {
            return;
        }
        XLIFFUnit unit = project.getCurrentUnit();
        // A unit without a target empties the pane; otherwise its content is shown with inline
        // tags as written.
        getTargetPane().setText(unit.getTarget() == null ? "" : unit.getTargetString());
        project.highlightCurrentSegment();
    }

    public ResourceView getResourceView() {
        return resourceView;
    }

    public ProjectView getProjectView() {
        return projectView;
    }

    public TabView getTabView() {
        return tabView;
    }

    public TargetView getTargetView() {
        return targetView;
    }

    public JTextPane getTargetPane() {
        return targetView.getTargetPane();
    }

    public JLabel getMainStatusBar() {
        return statusBar;
    }

    public JMenuBar getMainMenubar() {
        return getJMenuBar();
    }

    /**
     * Starts the editor with LibreOffice, and loads the project file args[0] when one is given.
     */
    public static void main(String[] args) {
        MainView view = new MainView();
        view.setVisible(true);
        OOWriter writer = new OOWriter();
        writer.setMainView(view);
        if (args.length > 0) {
            try {
                view.loadProject(new File(args[0]));
            } catch (Exception ex) {
                // A project that fails to load is only logged, and the window stays open without
                // one.
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
