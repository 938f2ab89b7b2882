/*
 * Checked exception for store operations, either empty or wrapping another exception as its cause.
 */
package jp.co.evnonix.debonair;

public class StoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public StoreException() {
        super();
    }

    public StoreException(Exception e) {
        super(e);
    }
}
