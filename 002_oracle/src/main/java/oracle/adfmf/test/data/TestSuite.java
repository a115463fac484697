/*
 * Plain data holder for a named test suite: a class name, a comment and an array of TestCase
 * entries, each exposed through unvalidated getter/setter pairs.
 */
package oracle.adfmf.test.data;

public class TestSuite {
    protected String classname;
    protected String comment;
    protected String name;
    protected TestCase[] test;

    public TestSuite() {
        super();
    }

    public String getClassname() {
        return classname;
    }

    public String getComment() {
        return comment;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the held array directly; null until setTest is called.
     */
    public TestCase[] getTest() {
        return test;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTest(TestCase[] test) {
        this.test = test;
    }
}
