/*
 * Top-level container tying together a language, an array of policies, a shared data schema and an
 * expiry element, all stored unchanged.
 */
package idman.p3p.element;

public class PoliciesElement {

    private String lang = null;
    private PolicyElement[] policen = null;
    private DataSchemaElement dataschema = null;
    private ExpireElement expire = null;

    public PoliciesElement(String lang, PolicyElement[] policen, DataSchemaElement dataschema, ExpireElement expire) {
        this.lang = lang;
        this.policen = policen;
        this.dataschema = dataschema;
        this.expire = expire;
    }

    public String getLanguage() {
        return lang;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its slots are seen through
     * this object as well.
     */
    public PolicyElement[] getPolicen() {
        return policen;
    }

    public DataSchemaElement getDataSchema() {
        return dataschema;
    }

    public ExpireElement getExpire() {
        return expire;
    }
}
