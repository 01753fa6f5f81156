/*
 * Unchecked exception that carries a message, a cause or both, so methods can throw it without
 * declaring it.
 */
package com.IxbeVex.SimpleForms.model.exceptions;

public class AzureNetworkException extends RuntimeException {
    public AzureNetworkException() {
        super();
    }

    public AzureNetworkException(String message) {
        super(message);
    }

    public AzureNetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public AzureNetworkException(Throwable cause) {
        super(cause);
    }
}
