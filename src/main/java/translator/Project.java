package translator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.xliff.XLIFFUnit;
import translator.xliff.XliffDocument;

/**
 * A translation project, read from a properties file whose paths are relative to it: xliff (the
 * XLIFF file), libreOfficeMode (1: the XLIFF was made from the document itself, 0: the document
 * is a preview), skeleton and preview.LibreOffice (both optional).
 */
public class Project {

    private File file;
    private Properties props = new Properties();
    private XliffDocument xliff;
    private ResourceView resources;
    private int current = 0;
    /**
     * Captures the numeric id of every x tag, whether a segment opener or a break, e.g. 3 from <x
     * id="3" ctype="x-break"/>.
     */
    private Pattern tagPattern = Pattern.compile("<x id=\"(\\d+)\"");

    public Project(File file, ResourceView resources) throws Exception {
        this.file = file;
        this.resources = resources;
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        // The xliff key is required; without it there is no path to read.
        xliff = new XliffDocument(new File(getReference("xliff")));
    }

    /**
     * The path that the key names, made absolute against the project file's folder; null when the
     * key is missing.
     */
    private String getReference(String key) {
        String s = props.getProperty(key);
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        // A relative path is taken against the project file's folder, e.g. a.xlf beside
        // /p/t.properties gives /p/a.xlf.
        File f = new File(s.trim());
        if (!f.isAbsolute()) {
            f = new File(file.getAbsoluteFile().getParentFile(), s.trim());
        }
        return f.getPath();
    }

    public File getFile() {
        return file;
    }

    public int getLibreOfficeMode() {
        // A missing key counts as 0. A value that isn't a number throws NumberFormatException.
        return Integer.parseInt(props.getProperty("libreOfficeMode", "0").trim());
    }

    public String getSkeletonReference() {
        return getReference("skeleton");
    }

    public String getPreviewReference(String editor) {
        return getReference("preview." + editor);
    }

    public XliffDocument getXLIFF() {
        return xliff;
    }

    public XLIFFUnit getCurrentUnit() {
        List<XLIFFUnit> units = xliff.getCurrentFile().getBody().getTransUnits();
        // Null when the current index is past the units, as it is with none.
        return current < units.size() ? units.get(current) : null;
    }

    /**
     * Moves the current unit by step, staying inside the units; false when it can't move.
     */
    public boolean moveSegment(int step) {
        // E.g. current 2 and step -1 give 1. Step 0 succeeds whenever there is at least one unit.
        int next = current + step;
        if (next < 0 || next >= xliff.getCurrentFile().getBody().getTransUnits().size()) {
            return false;
        }
        current = next;
        return true;
    }

    /**
     * Has the resource editor highlight the current unit: from its first <x id> to its last (-1
     * when it has none), by its source text.
     */
    public void highlightCurrentSegment() {
        Translatable t = resources.getTranslatable();
        XLIFFUnit unit = getCurrentUnit();
        if (t == null || unit == null) {
            return;
        }
        // For a source "<x id="3" …/>A<x id="4" …/>", id is 3 and to is 4. With one tag both are
        // the same; with none, both stay -1.
        int id = -1, to = -1;
        Matcher m = tagPattern.matcher(unit.getSourceString());
        while (m.find()) {
            to = Integer.parseInt(m.group(1));
            if (id == -1) {
                id = to;
            }
        }
        t.highlightSegment(id, to, unit.getSourceText());
    }
}
