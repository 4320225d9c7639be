package translator;

/**
 * A resource editor that the ResourceView hands the File menu's commands and the project's
 * current segment to.
 */
public interface Translatable {

    void newResource();

    void openResource();

    void preview(Project project, String spath);

    void closeResource();

    /**
     * id and to are the first and last x tag ids of the segment, -1 when it has none; segment is
     * its source text without tags.
     */
    void highlightSegment(int id, int to, String segment);
}
