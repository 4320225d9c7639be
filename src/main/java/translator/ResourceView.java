package translator;

/**
 * Holds the resource editor that the File menu's commands go to.
 */
public class ResourceView {

    private Translatable translatable;

    public void setExternalTranslatable(Translatable t) {
        // Null until an editor sets itself; the last one set takes the commands.
        translatable = t;
    }

    public Translatable getTranslatable() {
        return translatable;
    }
}
