/*
 * Groups an array of data elements under a base string, with extension arrays before and after
 * them, all stored as given.
 */
package idman.p3p.element;

public class DataGroupElement {

    private DataElement[] dataelement = null;
    /**
     * Default base kept when the constructor receives null; any non-null argument, including an
     * empty string, replaces it.
     */
    private String base = "http://www.w3.org/TR/P3P/base";

    private ExtensionElement[] preExtension = null;
    private ExtensionElement[] postExtension = null;

    public DataGroupElement(ExtensionElement[] preExtension, DataElement[] dataelement, ExtensionElement[] postExtension, String base) {
        this.dataelement = dataelement;
        this.preExtension = preExtension;
        this.postExtension = postExtension;

        if(base != null)
            this.base = base;
    }

    public DataElement[] getDataElements() {
        return dataelement;
    }

    public String getBase() {
        return base;
    }

    public ExtensionElement[] getPreExtension() {
        return preExtension;
    }

    public ExtensionElement[] getPostExtension() {
        return postExtension;
    }
}
