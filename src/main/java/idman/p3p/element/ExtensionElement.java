/*
 * Holds an untyped array of extension objects and whether the extension is optional; the field
 * starts as true, but the constructor overwrites it with its argument.
 */
package idman.p3p.element;

public class ExtensionElement {

    private Object[] extensions = null;
    private boolean optional = true;

    public ExtensionElement(Object[] extensions, boolean optional) {
        this.extensions = extensions;
        this.optional = optional;
    }

    public boolean isOptional() {
        return optional;
    }

    public Object[] getExtensions() {
        return extensions;
    }

}
