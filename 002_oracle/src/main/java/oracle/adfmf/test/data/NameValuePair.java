package oracle.adfmf.test.data;

/**
 * Data holder for one named value of a test case's pre- or postconditions.
 */
public class NameValuePair {
    protected String name;
    protected String value;

    public NameValuePair() {
        super();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
