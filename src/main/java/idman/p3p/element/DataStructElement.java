/*
 * Holds a named structure's categories, long and short descriptions and a structure reference with
 * no validation; it mirrors DataDefElement field for field.
 */
package idman.p3p.element;

public class DataStructElement {

    private CategoryElement[] categories = null;
    private String long_description = null;
    private String name = null;
    private String structref = null;
    private String short_description = null;

    /**
     * Arguments come in the order categories, long description, short description, name,
     * structref, each stored unchanged and possibly null.
     */
    public DataStructElement(CategoryElement[] categories, String long_description, String short_description, String name, String structref) {
        this.categories = categories;
        this.long_description = long_description;
        this.short_description = short_description;
        this.name = name;
        this.structref = structref;
    }

    public CategoryElement[] getCategories() {
        return categories;
    }

    public String getLongDescription() {
        return long_description;
    }

    public String getShortDescription() {
        return short_description;
    }

    public String getName() {
        return name;
    }

    public String getStructRef() {
        return structref;
    }
}
