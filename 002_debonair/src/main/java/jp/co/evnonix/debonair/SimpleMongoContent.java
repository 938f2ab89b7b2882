package jp.co.evnonix.debonair;

/**
 * Debonair Object Relational Mapping<br>
 * <br>
 * SimpleEntry Content<br>
 * <br>
 */
public class SimpleMongoContent {

    private Throwable e_ = null;

    /* in  */public SimpleMongoContent() {}

    // logics

    private boolean hasError() {
        return (e_ != null);
    }

    /**
     * Rethrows the failure recorded by catchError, if any, and does nothing when none was
     * recorded.
     */
    public void throwError() throws Throwable {
        if (hasError()) {
            throw e_;
        }
    }

    public void catchError(Throwable e) {
        e_ = e;
    }
}
