package com.elverel.odata;

/**
 * A failure of an OData service, with the HTTP response code that clients read from the
 * response-code trailer.
 */
public class ODataException extends Exception {

    /**
     * Code for calls an OData protocol does not offer; it is HTTP 501, Not Implemented.
     */
    public static final int NOT_IMPLEMENTED = 501;

    private final int m_responseCode;

    public ODataException(String message, int responseCode) {
        super(message);
        m_responseCode = responseCode;
    }

    public int getResponseCode() {
        return m_responseCode;
    }
}
