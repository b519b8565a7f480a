package com.cyrilin.component.server.jdbc;

/**
 * Failure of a managed connection while the transaction manager drives it.
 */
@SuppressWarnings("serial")
public class ResourceException extends Exception {

    public ResourceException(String message) {
        super(message);
    }

    /**
     * LocalXAResource copies only the message into its XAException and chains this exception as
     * the cause.
     */
    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
