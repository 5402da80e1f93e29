/*
 * Collects the data definitions, data structures and extensions of a schema, along with a language
 * tag and a namespace string; everything is stored as given except the namespace, which falls back
 * to a default.
 */
package idman.p3p.element;

public class DataSchemaElement {
    private DataDefElement[] datadefelements = null;
    private DataStructElement[] datastructelements = null;
    private ExtensionElement[] extensionelements = null;

    private String language = null;
    /**
     * Kept when the constructor's xmlns is null, so getxmlns never returns null; language has no
     * such default and can be null.
     */
    private String xmlns = "http://www.w3.org/2002/01/P3Pv1";

    public DataSchemaElement(DataDefElement[] datadefelements, DataStructElement[] datastructelements, ExtensionElement[] extensionelements, String language, String xmlns) {
        this.datadefelements = datadefelements;
        this.datastructelements = datastructelements;
        this.extensionelements = extensionelements;
        this.language = language;

        if(xmlns != null)
            this.xmlns = xmlns;
    }

    public DataDefElement[] getDataDefElements() {
        return datadefelements;
    }

    public DataStructElement[] getDataStructElements() {
        return datastructelements;
    }

    public ExtensionElement[] getExtensionElements() {
        return extensionelements;
    }

    public String getLanguage() {
        return language;
    }

    public String getxmlns() {
        return xmlns;
    }
}
