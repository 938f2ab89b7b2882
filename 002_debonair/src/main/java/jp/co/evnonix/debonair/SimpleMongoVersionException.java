/*
 * Checked exception whose message states the minimum supported version, read from SimpleMongoStore
 * when the exception is constructed.
 */
package jp.co.evnonix.debonair;

/**
 * Debonair Object Relational Mapping<br>
 * <br>
 * SimpleMongoVersionException<br>
 * <br>
 */
public class SimpleMongoVersionException extends Exception {

    private static final long serialVersionUID = 1L;

    public SimpleMongoVersionException() {
        super("Minimum supported version [" + SimpleMongoStore.getMinimumSupportedVersion() + "]");
    }
}
