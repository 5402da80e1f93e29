/*
 * Holds one access value together with the extension arrays placed before and after it, and
 * rejects a null or empty access string when the object is built; the getters return the stored
 * references unchanged.
 */
package idman.p3p.element;

public class AccessElement {

    public static String nonident = "nonident";
    public static String all = "all";
    public static String contact_and_other = "contact-and-other";
    public static String ident_contact = "ident-contact";
    public static String other_ident = "other-ident";
    public static String none = "none";

    private String access = null;

    private ExtensionElement[] preExtension = null;
    private ExtensionElement[] postExtension = null;

    public AccessElement(ExtensionElement[] preExtension, String access, ExtensionElement[] postExtension) throws Exception {

        // Testing null first keeps equals from being called on null; a blank value such as a
        // single space still passes, since only the exact empty string fails.
        if(access == null || access.equals(""))
            throw new Exception("AccessElement: access-String is not correct");

        this.access = access;
        this.preExtension = preExtension;
        this.postExtension = postExtension;
    }


    public String getAccess() {
        return access;
    }

    public ExtensionElement[] getPreExtension() {
        return preExtension;
    }

    public ExtensionElement[] getPostExtension() {
        return postExtension;
    }
}
