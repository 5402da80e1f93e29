/*
 * Holds one retention string with extension arrays before and after it, plus a static check of
 * whether a name is one of the predefined retention values.
 */
package idman.p3p.element;

public class RetentionElement {

    public static final String NO_RETENTION = "no-retention";
    public static final String STATED_PURPOSE = "stated-purpose";
    public static final String LEGAL_REQUIREMENT = "legal-requirement";
    public static final String INDEFINITELY = "indefinitely";
    public static final String BUSINESS_PRACTICES = "business-practices";

    private String retention = null;

    private ExtensionElement[] preExtension = null;
    private ExtensionElement[] postExtension = null;

    /**
     * The retention string is stored without calling isPredefined, so custom or null values are
     * kept.
     */
    public RetentionElement(ExtensionElement[] preExtension, String retention, ExtensionElement[] postExtension) {
        this.retention = retention;
        this.preExtension = preExtension;
        this.postExtension = postExtension;
    }

    public String getRetention() {
        return retention;
    }

    public ExtensionElement[] getPreExtension() {
        return preExtension;
    }

    public ExtensionElement[] getPostExtension() {
        return postExtension;
    }

    /**
     * Compares against all five constants declared above; indefinitely, for example, matches on
     * the fourth comparison and the fifth is skipped. A null name throws NullPointerException.
     */
    public static boolean isPredefined(String name) {

        boolean result = false;
        result = result || name.equals(RetentionElement.NO_RETENTION);
        result = result || name.equals(RetentionElement.STATED_PURPOSE);
        result = result || name.equals(RetentionElement.LEGAL_REQUIREMENT);
        result = result || name.equals(RetentionElement.INDEFINITELY);
        result = result || name.equals(RetentionElement.BUSINESS_PRACTICES);
        return result;
    }
}
