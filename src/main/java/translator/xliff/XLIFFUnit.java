/*
 * Wraps one trans-unit and keeps its first source and first target children; the String getters
 * return content with inline tags as written, and the Text getters return the text alone.
 */
package translator.xliff;

import translator.XMLElement;

/**
 * A trans-unit with its source and target.
 */
public class XLIFFUnit {

    private XMLElement source;
    private XMLElement target;

    public XLIFFUnit(XMLElement unit) {
        source = unit.getChild("source");
        // Null when the unit has no target, so callers check getTarget() before using the target
        // getters.
        target = unit.getChild("target");
    }

    public XMLElement getSource() {
        return source;
    }

    public XMLElement getTarget() {
        return target;
    }

    public String getSourceString() {
        return source.getContentString();
    }

    public String getTargetString() {
        return target.getContentString();
    }

    public String getSourceText() {
        return source.getText();
    }

    public String getTargetText() {
        return target.getText();
    }
}
