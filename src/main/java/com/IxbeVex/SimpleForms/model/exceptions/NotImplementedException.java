/*
 * Unchecked exception carrying a message and/or a cause, thrown in the shown code by
 * SurveyPointDAO.queryForId on every call.
 */
package com.IxbeVex.SimpleForms.model.exceptions;

public class NotImplementedException extends RuntimeException {
    public NotImplementedException() {
        super();
    }

    public NotImplementedException(String message) {
        super(message);
    }

    public NotImplementedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotImplementedException(Throwable cause) {
        super(cause);
    }
}
