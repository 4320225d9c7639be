/*
 * Classifies an office component by the document services it reports through XServiceInfo, and
 * reaches the draw pages, master pages, handout master and notes pages of presentation and drawing
 * documents. The four kind checks share one private query. Each page accessor queries the supplier
 * interface it needs and calls it at once, so the component passed in must offer that interface.
 * Page indices are zero-based and are checked by the page container itself.
 */
package editors;

import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XMasterPagesSupplier;
import com.sun.star.lang.IndexOutOfBoundsException;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.presentation.XHandoutMasterSupplier;
import com.sun.star.presentation.XPresentationPage;
import com.sun.star.uno.UnoRuntime;

/**
 * Tells the kind of an office document and reaches the pages of Impress and Draw documents.
 */
public class Helper {

    /**
     * False when the component yields no XServiceInfo, so a component of another kind reads as
     * false rather than failing.
     */
    private static boolean supports(Object xComponent, String service) {
        XServiceInfo xInfo = UnoRuntime.queryInterface(XServiceInfo.class, xComponent);
        return xInfo != null && xInfo.supportsService(service);
    }

    public static boolean isTextDocument(Object xComponent) {
        return supports(xComponent, "com.sun.star.text.TextDocument");
    }

    public static boolean isSpreadsheetDocument(Object xComponent) {
        return supports(xComponent, "com.sun.star.sheet.SpreadsheetDocument");
    }

    public static boolean isImpressDocument(Object xComponent) {
        return supports(xComponent, "com.sun.star.presentation.PresentationDocument");
    }

    public static boolean isDrawDocument(Object xComponent) {
        return supports(xComponent, "com.sun.star.drawing.DrawingDocument");
    }

    public static int getDrawPageCount(Object xComponent) {
        XDrawPagesSupplier xSupplier = UnoRuntime.queryInterface(XDrawPagesSupplier.class, xComponent);
        return xSupplier.getDrawPages().getCount();
    }

    public static int getMasterPageCount(Object xComponent) {
        XMasterPagesSupplier xSupplier = UnoRuntime.queryInterface(XMasterPagesSupplier.class, xComponent);
        return xSupplier.getMasterPages().getCount();
    }

    /**
     * Valid indices run from 0 to getDrawPageCount() - 1; getByIndex throws
     * IndexOutOfBoundsException outside that range, and the element it returns is queried again as
     * XDrawPage.
     */
    public static XDrawPage getDrawPageByIndex(Object xComponent, int index) throws IndexOutOfBoundsException, WrappedTargetException {
        XDrawPagesSupplier xSupplier = UnoRuntime.queryInterface(XDrawPagesSupplier.class, xComponent);
        return UnoRuntime.queryInterface(XDrawPage.class, xSupplier.getDrawPages().getByIndex(index));
    }

    /**
     * Same index rule as getDrawPageByIndex, bounded by getMasterPageCount().
     */
    public static XDrawPage getMasterPageByIndex(Object xComponent, int index) throws IndexOutOfBoundsException, WrappedTargetException {
        XMasterPagesSupplier xSupplier = UnoRuntime.queryInterface(XMasterPagesSupplier.class, xComponent);
        return UnoRuntime.queryInterface(XDrawPage.class, xSupplier.getMasterPages().getByIndex(index));
    }

    public static XDrawPage getHandoutMasterPage(Object xComponent) {
        XHandoutMasterSupplier xSupplier = UnoRuntime.queryInterface(XHandoutMasterSupplier.class, xComponent);
        return xSupplier.getHandoutMasterPage();
    }

    /**
     * Takes a page rather than a document: the page must offer XPresentationPage for its notes
     * page to be reached.
     */
    public static XDrawPage getNotesPage(XDrawPage xPage) {
        XPresentationPage xPresentationPage = UnoRuntime.queryInterface(XPresentationPage.class, xPage);
        return xPresentationPage.getNotesPage();
    }
}
