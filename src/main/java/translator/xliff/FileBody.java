package translator.xliff;

import java.util.ArrayList;
import java.util.List;

import translator.XMLElement;

/**
 * The body of a file element.
 */
public class FileBody {

    private List<XLIFFUnit> transUnits = new ArrayList<XLIFFUnit>();
    private XMLElement binUnit;

    public FileBody(XMLElement body) {
        List<XMLElement> found = new ArrayList<XMLElement>();
        // findAll descends, so trans-units inside groups and bin-units are counted in document
        // order.
        body.findAll("trans-unit", found);
        for (XMLElement e : found) {
            transUnits.add(new XLIFFUnit(e));
        }
        found.clear();
        body.findAll("bin-unit", found);
        // Only the first bin-unit in document order is kept.
        binUnit = found.isEmpty() ? null : found.get(0);
    }

    /**
     * The trans-units in document order, those inside groups and bin-units included.
     */
    public List<XLIFFUnit> getTransUnits() {
        return transUnits;
    }

    /**
     * The bin-unit element, null when the body has none.
     */
    public XMLElement getCurrentBU() {
        return binUnit;
    }
}
