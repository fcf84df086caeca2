package com.elverel.connect.service;

/**
 * One open protocol as listProtocols reports it.
 */
public class ProtocolDescription {
    public final long protocolId;
    public final String url;

    /**
     * Values are kept as given; the url is not parsed or checked.
     */
    public ProtocolDescription(long protocolId, String url) {
        this.protocolId = protocolId;
        this.url = url;
    }
}
