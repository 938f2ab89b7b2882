/*
 * Checked exception for store failures; the Exception constructor keeps the original as the cause,
 * which is how the File forms of post and put wrap other errors.
 */
package jp.co.evnonix.debonair;

public class SimpleStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public SimpleStoreException() {
        super();
    }

    public SimpleStoreException(String message) {
        super(message);
    }

    public SimpleStoreException(Exception e) {
        super(e);
    }
}
