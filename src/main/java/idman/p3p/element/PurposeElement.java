/*
 * Holds a list of purpose strings with surrounding extension arrays and provides a static test for
 * whether a purpose name is one of the predefined constants. The constructor stores the array as
 * given and does not call isPredefined, so it may hold custom, duplicate or null entries.
 */
package idman.p3p.element;

public class PurposeElement {

    public static final String CURRENT = "current";
    public static final String ADMIN = "admin";
    public static final String DEVELOP = "develop";
    public static final String TAILORING = "tailoring";
    public static final String PSEUDO_ANALYSIS = "pseudo-analysis";
    public static final String PSEUDO_DECISION = "pseudo-decision";
    public static final String INDIVIDUAL_ANALYSIS = "individual-analysis";
    public static final String INDIVIDUAL_DECISION = "individual-decision";
    public static final String CONTACT = "contact";
    public static final String HISTORICAL = "historical";
    public static final String TELEMARKETING = "telemarketing";
    /**
     * Not among the names isPredefined compares against, so isPredefined returns false for it.
     */
    public static final String OTHER_PURPOSE = "other-purpose";

    private String[] purposes = null;

    private ExtensionElement[] preExtension = null;
    private ExtensionElement[] postExtension = null;

    public PurposeElement(ExtensionElement[] preExtension, String[] purposes, ExtensionElement[] postExtension) {

        this.purposes = purposes;
        this.preExtension = preExtension;
        this.postExtension = postExtension;
    }


    public String[] getPurposes() {
        return purposes;
    }

    public ExtensionElement[] getPreExtension() {
        return preExtension;
    }

    public ExtensionElement[] getPostExtension() {
        return postExtension;
    }

    /**
     * Static, unlike CategoryElement.isPredefinedCategory, so no instance is needed. The OR chain
     * stops comparing after the first match; admin, for example, matches on the second comparison.
     * A null name throws NullPointerException, and matching is case-sensitive.
     */
    public static boolean isPredefined(String name) {
        boolean result = false;
        result = result || name.equals(PurposeElement.CURRENT);
        result = result || name.equals(PurposeElement.ADMIN);
        result = result || name.equals(PurposeElement.DEVELOP);
        result = result || name.equals(PurposeElement.TAILORING);
        result = result || name.equals(PurposeElement.PSEUDO_ANALYSIS);
        result = result || name.equals(PurposeElement.PSEUDO_DECISION);
        result = result || name.equals(PurposeElement.INDIVIDUAL_ANALYSIS);
        result = result || name.equals(PurposeElement.INDIVIDUAL_DECISION);
        result = result || name.equals(PurposeElement.CONTACT);
        result = result || name.equals(PurposeElement.HISTORICAL);
        result = result || name.equals(PurposeElement.TELEMARKETING);

        return result;
    }
}
