package com.IxbeVex.SimpleForms.model.exceptions;

/**
 * Unchecked, like AzureNetworkException. UploadManager throws it when the server answers 403.
 */
public class AuthenticationException extends RuntimeException {
    public AuthenticationException(String message) {
        super(message);
    }
}
