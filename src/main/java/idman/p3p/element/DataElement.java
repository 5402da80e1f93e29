/*
 * Holds one data reference with an optional flag and either a literal value or an array of
 * categories, never both at once.
 */
package idman.p3p.element;

public class DataElement {

    private boolean optional = false;
    private String ref = null;
    private String value = null;
    private CategoryElement[] categories = null;

    public DataElement(boolean optional, String ref, String value, CategoryElement[] categories) throws Exception {

        this.categories = categories;
        this.optional = optional;
        this.ref = ref;

        if(value != null)
            this.value = value;

        // The check runs after the fields are assigned, but the exception keeps the half-built
        // object from reaching the caller; both being null is allowed.
        if(value != null && categories != null)
            throw new Exception("value OR categories must be null");
    }

    public String getRef() {
        return ref;
    }

    public String getValue() {
        return value;
    }

    public boolean isOptional() {
        return optional;
    }

    public CategoryElement[] getCategories() {
        return categories;
    }
}
