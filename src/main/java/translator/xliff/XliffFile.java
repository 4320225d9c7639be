/*
 * Wraps one XLIFF file element, building its FileBody from the first body child when constructed
 * and reading attributes such as target-language from the element.
 */
package translator.xliff;

import translator.XMLElement;

/**
 * One file element of an XLIFF document.
 */
public class XliffFile {

    private XMLElement file;
    private FileBody body;

    public XliffFile(XMLElement file) {
        this.file = file;
        body = new FileBody(file.getChild("body"));
    }

    public FileBody getBody() {
        return body;
    }

    public String getAttribute(String key) {
        return file.getAttribute(key);
    }
}
