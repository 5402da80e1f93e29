/*
 * Wraps a single category name and offers a check of whether a given name is one of the predefined
 * category strings declared here. The constructor stores the name without validation, so custom
 * names and null are kept as given.
 */
package idman.p3p.element;

public class CategoryElement {

    public static final String PHYSICAL = "physical";
    public static final String ONLINE = "online";
    public static final String COMPUTER = "computer";
    public static final String UNIQUEID = "uniqueid";
    public static final String PURCHASE = "purchase";
    public static final String FINANCIAL = "financial";
    public static final String NAVIGATION = "navigation";
    public static final String INTERACTIVE = "interactive";
    public static final String DEMOGRAPHIC = "demographic";
    public static final String CONTENT = "content";
    public static final String STATE = "state";
    public static final String POLITICAL = "political";
    public static final String HEALTH = "health";
    public static final String PREFERENCE = "preference";
    public static final String LOCATION = "location";
    public static final String GOVERNMENT = "government";
    /**
     * Declared alongside the others but not among the names isPredefinedCategory compares against,
     * so that method returns false for it.
     */
    public static final String OTHER_CATEGORY = "other-category";

    private String category = null;

    public CategoryElement(String category) {
        this.category = category;
    }

    public String getCategoryName() {
        return category;
    }


    /**
     * An instance method that ignores the stored category and tests only its argument; to check
     * this object's own name, pass getCategoryName(). A null name throws NullPointerException on
     * the first equals call.
     */
    public boolean isPredefinedCategory(String name) {

        boolean result = false;

        // Each line ORs in one comparison, and once result is true the short-circuit skips the
        // remaining equals calls; online, for example, stops evaluation after the second line.
        // Matching is case-sensitive, so Online returns false.
        result = result || name.equals(CategoryElement.PHYSICAL);
        result = result || name.equals(CategoryElement.ONLINE);
        result = result || name.equals(CategoryElement.COMPUTER);
        result = result || name.equals(CategoryElement.UNIQUEID);
        result = result || name.equals(CategoryElement.PURCHASE);
        result = result || name.equals(CategoryElement.FINANCIAL);
        result = result || name.equals(CategoryElement.NAVIGATION);
        result = result || name.equals(CategoryElement.INTERACTIVE);
        result = result || name.equals(CategoryElement.DEMOGRAPHIC);
        result = result || name.equals(CategoryElement.CONTENT);
        result = result || name.equals(CategoryElement.STATE);
        result = result || name.equals(CategoryElement.POLITICAL);
        result = result || name.equals(CategoryElement.HEALTH);
        result = result || name.equals(CategoryElement.PREFERENCE);
        result = result || name.equals(CategoryElement.LOCATION);
        result = result || name.equals(CategoryElement.GOVERNMENT);

        return result;

    }

}
