package translator;

import java.io.File;
import java.util.Locale;

/**
 * Holds the loaded project.
 */
public class ProjectView {

    private ResourceView resources;
    private Project project;

    public ProjectView(ResourceView resources) {
        this.resources = resources;
    }

    public void open(File file) throws Exception {
        // A file that fails to load throws before the assignment, so the previous project stays.
        project = new Project(file, resources);
    }

    public Project getProject() {
        return project;
    }

    /**
     * The target language of the project's current file; the user's locale without a project.
     */
    public Locale getProjectLocale() {
        if (project != null) {
            String lang = project.getXLIFF().getCurrentFile().getAttribute("target-language");
            if (lang != null) {
                // The attribute is a BCP 47 tag, e.g. "fr" gives French.
                return Locale.forLanguageTag(lang);
            }
        }
        return AppPreferences.getUserLocale();
    }
}
