/*
 * Holds, immutably, the driver name and version strings gathered when a protocol is opened,
 * together with the id the new protocol is kept under. The caller reads them back through plain
 * getters.
 */
package com.elverel.connect.service;

/**
 * What constructProtocol answers: the version strings of the database and its driver, and the id
 * the new protocol is kept under.
 */
public class ConstructProtocolResult {
    private final String m_dbmsVersionString;
    private final String m_driverInternalVersionString;
    private final String m_jdbcVersionString;
    private final String m_driverName;
    /**
     * The key of the new protocol, stored as given; nothing here checks that it is unique or
     * positive.
     */
    private final long m_protocolId;

    /**
     * Takes every value as it is, nulls included, and the getters return exactly these values.
     */
    public ConstructProtocolResult(String dbmsVersionString, String driverInternalVersionString,
                                   String jdbcVersionString, String driverName, long protocolId) {
        m_dbmsVersionString = dbmsVersionString;
        m_driverInternalVersionString = driverInternalVersionString;
        m_jdbcVersionString = jdbcVersionString;
        m_driverName = driverName;
        m_protocolId = protocolId;
    }

    public String getDBMSVersionString() {
        return m_dbmsVersionString;
    }

    public String getDriverInternalVersionString() {
        return m_driverInternalVersionString;
    }

    public String getJDBCVersionString() {
        return m_jdbcVersionString;
    }

    public String getDriverName() {
        return m_driverName;
    }

    public long getProtocolId() {
        return m_protocolId;
    }
}
