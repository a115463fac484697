/*
 * Plain data holder for one test case: a name, a free-text comment, and arrays of name/value pairs
 * for its preconditions and postconditions, each read and written through an unvalidated
 * getter/setter pair.
 */
package oracle.adfmf.test.data;

public class TestCase {
    protected String comment;
    protected String name;
    protected NameValuePair[] postconditions;
    protected NameValuePair[] preconditions;

    public TestCase() {
        super();
    }

    public String getComment() {
        return comment;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored array itself, not a copy, so edits by the caller show in this object;
     * null until set.
     */
    public NameValuePair[] getPostconditions() {
        return postconditions;
    }

    public NameValuePair[] getPreconditions() {
        return preconditions;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostconditions(NameValuePair[] postconditions) {
        this.postconditions = postconditions;
    }

    public void setPreconditions(NameValuePair[] preconditions) {
        this.preconditions = preconditions;
    }
}
