/*
 * Stores a max-age string and a date string as given; neither is parsed or checked, and both may
 * be null.
 */
package idman.p3p.element;

public class ExpireElement {

    private String max_age = null;
    private String date = null;

    public ExpireElement(String max_age, String date) {
        this.max_age = max_age;
        this.date = date;
    }

    public String getMaxAge() {
        return max_age;
    }

    public String getDate() {
        return date;
    }
}
