package translator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML element with its attributes, kept by their written names in document order, and its
 * child nodes: XMLElements and Strings of plain text.
 */
public class XMLElement {

    private String name;
    private Map<String, String> attributes = new LinkedHashMap<String, String>();
    private List<Object> content = new ArrayList<Object>();

    public XMLElement(String name) {
        this.name = name;
    }

    /**
     * Reads a file without namespace processing, so prefixed names stay as written.
     */
    public static XMLElement parse(File file) throws Exception {
        final List<XMLElement> open = new ArrayList<XMLElement>();
        // A nameless root holds the document element, so the open stack never empties. parse
        // returns the root's first child.
        final XMLElement root = new XMLElement(null);
        open.add(root);
        SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                XMLElement e = new XMLElement(qName);
                for (int i = 0; i < atts.getLength(); i++) {
                    e.setAttribute(atts.getQName(i), atts.getValue(i));
                }
                // The element joins its parent's content before it is pushed, keeping document
                // order.
                open.get(open.size() - 1).content.add(e);
                open.add(e);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                open.remove(open.size() - 1);
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                List<Object> c = open.get(open.size() - 1).content;
                String s = new String(ch, start, length);
                // SAX may deliver one text run in several calls. Joining them keeps one String per
                // run, so getContent counts a run as one node.
                if (!c.isEmpty() && c.get(c.size() - 1) instanceof String) {
                    c.set(c.size() - 1, c.get(c.size() - 1) + s);
                } else {
                    c.add(s);
                }
            }
        });
        return root.getChild(null);
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /**
     * The child node at index i, an empty String past the last one.
     */
    public Object getContent(int i) {
        // Reading past the last node gives "" rather than throwing.
        return i < content.size() ? content.get(i) : "";
    }

    /**
     * The first child element of that name; any name when it is null.
     */
    public XMLElement getChild(String childName) {
        for (Object o : content) {
            // A null name matches any element; parse relies on this to fetch the document element.
            if (o instanceof XMLElement && (childName == null || childName.equals(((XMLElement) o).name))) {
                return (XMLElement) o;
            }
        }
        return null;
    }

    /**
     * The elements of that name below this one, in document order.
     */
    public void findAll(String elementName, List<XMLElement> found) {
        for (Object o : content) {
            if (o instanceof XMLElement) {
                XMLElement e = (XMLElement) o;
                if (e.name.equals(elementName)) {
                    found.add(e);
                }
                // Matches are searched too, so nested elements of the same name are all found,
                // each outer one before its inner ones.
                e.findAll(elementName, found);
            }
        }
    }

    /**
     * The child nodes as written, inline elements with their attributes and text as plain text.
     */
    public String getContentString() {
        StringBuilder sb = new StringBuilder();
        for (Object o : content) {
            // Text and attribute values come out as the parser returned them, with entities
            // resolved, e.g. &lt; comes out as <.
            sb.append(o.toString());
        }
        return sb.toString();
    }

    /**
     * The text alone, that of child elements included.
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Object o : content) {
            // Tags drop and their text stays, e.g. <x id="0"/>A<g>B</g> gives AB.
            sb.append(o instanceof XMLElement ? ((XMLElement) o).getText() : o);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(a.getValue()).append('"');
        }
        if (content.isEmpty()) {
            // An element with no child nodes is written self-closing, e.g. <x id="0"/>.
            return sb.append("/>").toString();
        }
        return sb.append('>').append(getContentString()).append("</").append(name).append('>').toString();
    }
}
