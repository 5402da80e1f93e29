/*
 * Assembles one policy from its entity, access element and statements, plus a name, two URI
 * strings, a language tag and the surrounding extension arrays. The constructor performs no checks
 * of its own; AccessElement rejects an empty access string when it is built, but a null access
 * argument is still accepted here.
 */
package idman.p3p.element;

public class PolicyElement {

    private EntityElement entity = null;
    private AccessElement access = null;
    private StatementElement[] statements = null;

    private ExtensionElement[] preExtension = null;
    private ExtensionElement[] postExtension = null;

    private String name = null;
    private String discuri = null;
    private String opturi = null;
    private String lang = null;

    /**
     * Both extension arrays come first in this parameter list, whereas the other classes here that
     * take extensions put the pre array first and the post array after the content.
     */
    public PolicyElement(ExtensionElement[] preExtension, ExtensionElement[] postExtension, String name, String discuri, String opturi, String lang, EntityElement entity, AccessElement access, StatementElement[] statements) {
        this.name = name;
        this.discuri = discuri;
        this.opturi = opturi;
        this.lang = lang;
        this.entity = entity;
        this.access = access;
        this.statements = statements;

        this.preExtension = preExtension;
        this.postExtension = postExtension;

    }

    public EntityElement getEntity() {
        return entity;
    }

    public AccessElement getAccess() {
        return access;
    }

    public StatementElement[] getStatements() {
        return statements;
    }

    public String getName() {
        return name;
    }

    public String getDiscuri() {
        return discuri;
    }

    public String getOpturi() {
        return opturi;
    }

    public String getLanguage() {
        return lang;
    }

    public ExtensionElement[] getPreExtension() {
        return preExtension;
    }

    public ExtensionElement[] getPostExtension() {
        return postExtension;
    }
}
