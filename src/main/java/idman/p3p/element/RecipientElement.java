/*
 * Holds recipient strings, an array of descriptions and the surrounding extension arrays, with a
 * static test for predefined recipient names. The recipients and description arrays are stored
 * independently, so nothing ties their lengths or positions together.
 */
package idman.p3p.element;

public class RecipientElement {

    public static final String OURS = "ours";
    public static final String SAME = "same";
    /**
     * isPredefined does not compare against this value, so it returns false for other-recipient.
     */
    public static final String OTHER_RECIPIENT = "other-recipient";
    public static final String DELIVERY = "delivery";
    public static final String PUBLIC = "public";
    public static final String UNRELATED = "unrelated";

    private String[] recipients = null;
    private String[] description = null;

    private ExtensionElement[] preExtension = null;
    private ExtensionElement[] postExtension = null;

    public RecipientElement(ExtensionElement[] preExtension, String[] recipients, String[] description, ExtensionElement[] postExtension) {
        this.description = description;
        this.recipients = recipients;
        this.preExtension = preExtension;
        this.postExtension = postExtension;
    }

    public String[] getRecipients() {
        return recipients;
    }

    public String[] getDescription() {
        return description;
    }

    public ExtensionElement[] getPreExtension() {
        return preExtension;
    }

    public ExtensionElement[] getPostExtension() {
        return postExtension;
    }

    /**
     * Five comparisons joined by short-circuit OR; a null name throws NullPointerException, and
     * the stored recipients array is never consulted.
     */
    public static boolean isPredefined(String name) {

        boolean result = false;
        result = result || name.equals(RecipientElement.OURS);
        result = result || name.equals(RecipientElement.SAME);
        result = result || name.equals(RecipientElement.DELIVERY);
        result = result || name.equals(RecipientElement.PUBLIC);
        result = result || name.equals(RecipientElement.UNRELATED);

        return result;
    }
}
