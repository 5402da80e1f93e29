/*
 * Bundles one statement: a consequence string, recipient, purpose and retention elements, an array
 * of data groups and a non-identifiable flag, wrapped by extension arrays. Every argument is
 * stored as passed with no cross-checks, so a statement flagged non-identifiable may still carry
 * data groups.
 */
package idman.p3p.element;

public class StatementElement {

    private ExtensionElement[] preExtension = null;
    private ExtensionElement[] postExtension = null;

    private String consequence = null;
    private RecipientElement recipient = null;
    private PurposeElement purpose = null;
    private RetentionElement retention = null;
    private DataGroupElement[] datagroup = null;
    private boolean non_identifiable = false;

    /**
     * Extensions sit first and last in the parameter list, with the boolean flag as the
     * second-to-last argument.
     */
    public StatementElement(ExtensionElement[] preExtension, String consequence, RecipientElement recipient, PurposeElement purpose, RetentionElement retention, DataGroupElement[] datagroup, boolean non_identifiable, ExtensionElement[] postExtension) {
        this.consequence = consequence;
        this.recipient = recipient;
        this.purpose = purpose;
        this.retention = retention;
        this.datagroup = datagroup;
        this.non_identifiable = non_identifiable;

        this.preExtension = preExtension;
        this.postExtension = postExtension;
    }

    public String getConsequence() {
        return consequence;
    }

    public RecipientElement getRecipient() {
        return recipient;
    }

    public PurposeElement getPurpose() {
        return purpose;
    }

    public RetentionElement getRetention() {
        return retention;
    }

    public DataGroupElement[] getDataGroups() {
        return datagroup;
    }

    public ExtensionElement[] getPreExtension() {
        return preExtension;
    }

    public ExtensionElement[] getPostExtension() {
        return postExtension;
    }

    /**
     * Returns exactly the constructor's argument; the field's initial false is always replaced.
     */
    public boolean isNonIdentifiable() {
        return non_identifiable;
    }
}
