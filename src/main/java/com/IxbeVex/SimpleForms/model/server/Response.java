/*
 * Carries the outcome of a server call, all fixed at construction: a status code, a message, a
 * data count, the returned DOM nodes, any exception caught during the call, a version string and a
 * license flag.
 */
package com.IxbeVex.SimpleForms.model.server;

import java.util.List;

import org.w3c.dom.Node;

public class Response {

    /**
     * The general, parse and SSL error codes are negative, 0 is success, and the positive values
     * are separate status numbers with no ordering among them.
     */
    public static class Status {
        public static final int ERROR = -1;
        public static final int ERROR_PARSE_RESPONSE = -2;
        public static final int ERROR_SSL_EXCEPTION = -3;
        public static final int OK = 0;
        public static final int WRONG_PASSWORD = 10;
        public static final int UNLICENSED = 21;
        public static final int COMPANY_NOT_ACTIVE = 6;
        public static final int DEVICE_LOCKED = 20;
        public static final int SERVER_UNDER_CONSTRUCTION = 8;
        public static final int OLD_API = 7;
    }
    private Integer code;
    private String message;
    private Integer dataCount;
    private List<Node> dataEntries;
    private Exception exception;
    /**
     * Has no getter; it is visible only through toString.
     */
    private String version;
    private boolean hasLicense;

    public Response(Integer code, String message, Integer dataCount, List<Node> dataEntries, Exception exception, String version, boolean hasLicense) {
        this.code = code;
        this.message = message;
        this.dataCount = dataCount;
        this.dataEntries = dataEntries;
        this.exception = exception;
        this.version = version;
        this.hasLicense = hasLicense;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public Integer getDataCount() {
        return this.dataCount;
    }

    public List<Node> getDataEntries() {
        return this.dataEntries;
    }

    public Exception getException() {
        return this.exception;
    }

    public boolean isDeviceHasLicense() {
        return this.hasLicense;
    }

    @Override
    public String toString() {
        // Writes the fields one per line in constructor order, leaving out the license flag and
        // reducing the exception to its message. Absent values print as "null".
        StringBuilder sb = new StringBuilder();
        sb.append(code).append("\n")
                .append(message).append("\n")
                .append(dataCount).append("\n")
                .append(dataEntries).append("\n")
                .append(exception != null ? exception.getMessage() : null).append("\n")
                .append(version);
        return sb.toString();
    }
}
