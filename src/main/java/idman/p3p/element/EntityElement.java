/*
 * Wraps a single data group describing an entity together with extension arrays placed before and
 * after it; the constructor stores all three as given, and any of them may be null.
 */
package idman.p3p.element;

public class EntityElement {

    private DataGroupElement datagroup = null;
    private ExtensionElement[] preExtension = null;
    private ExtensionElement[] postExtension = null;

    public EntityElement(ExtensionElement[] preExtension, DataGroupElement datagroup, ExtensionElement[] postExtension) {
        this.datagroup = datagroup;
        this.preExtension = preExtension;
        this.postExtension = postExtension;
    }

    public DataGroupElement getDataGroup() {
        return datagroup;
    }

    public ExtensionElement[] getPreExtension() {
        return preExtension;
    }

    public ExtensionElement[] getPostExtension() {
        return postExtension;
    }
}
