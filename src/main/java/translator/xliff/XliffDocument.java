package translator.xliff;

import java.io.File;

import translator.XMLElement;

/**
 * An XLIFF 1.2 file as read from disk.
 */
public class XliffDocument {

    private XliffFile currentFile;

    public XliffDocument(File file) throws Exception {
        // Only the first file element is read; any later ones are ignored.
        currentFile = new XliffFile(XMLElement.parse(file).getChild("file"));
    }

    /**
     * The first file element.
     */
    public XliffFile getCurrentFile() {
        return currentFile;
    }
}
