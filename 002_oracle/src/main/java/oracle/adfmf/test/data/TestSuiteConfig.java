/*
 * Plain data holder describing a suite configuration: a name, a comment, a version and an array of
 * TestCaseConfig entries, with plain getters and setters.
 */
package oracle.adfmf.test.data;

public class TestSuiteConfig {
    /**
     * Comment and version start with placeholder defaults; their setters overwrite them, including
     * with null.
     */
    protected String comment = "<required field>";
    protected String name;
    protected TestCaseConfig[] test;
    protected String version = "1.0";

    public TestSuiteConfig() {
        super();
    }

    public String getComment() {
        return comment;
    }

    public String getName() {
        return name;
    }

    public TestCaseConfig[] getTest() {
        return test;
    }

    public String getVersion() {
        return version;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTest(TestCaseConfig[] test) {
        this.test = test;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
