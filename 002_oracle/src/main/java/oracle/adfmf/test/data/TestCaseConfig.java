package oracle.adfmf.test.data;

/**
 * Configuration for one test case of a suite: its name and a free-text comment.
 */
public class TestCaseConfig {
    protected String comment;
    protected String name;

    public TestCaseConfig() {
        super();
    }

    public String getComment() {
        return comment;
    }

    public String getName() {
        return name;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setName(String name) {
        this.name = name;
    }
}
