/*
 * Declares what a pooled connection offers: its identity and version strings, a liveness check,
 * and capabilities and client info set by the client. It also declares query execution, metadata
 * reads that return ProtobufResultSet or metadata messages, dialect properties, and a factory for
 * bulk inserters. The result sets and inserters returned here each have their own close.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

/**
 * One open connection to a data source, kept in the protocol pool under its id.
 */
public interface Protocol {

    long getProtocolId();

    String getDriverName() throws Exception;

    String getDriverVersionString() throws Exception;

    String getServerVersionString() throws Exception;

    /**
     * The timeout is in seconds. The JDBC implementation passes it to Connection.isValid, where 0
     * means no limit.
     */
    boolean isConnected(int timeoutSeconds) throws Exception;

    void setCapability(String key, String value) throws Exception;

    /**
     * True when the client info is to be set before each query.
     */
    boolean mustSetClientInfo();

    void setClientInfo(Map<String, String> clientInfo) throws Exception;

    /**
     * An empty parameter row means the query takes no parameters. A present timeout bounds how
     * long the call waits for the execute.
     */
    ProtobufResultSet runQuery(String query, DataStream.Row parameters, Optional<Duration> timeout)
            throws Exception;

    ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table,
                                                  boolean escapeUnderscore) throws Exception;

    /**
     * Reads the result columns of a query rather than a table. With usePreparedQuery the JDBC
     * implementation prepares the query without running it; otherwise it runs it under the
     * timeout.
     */
    ProtobufMetadata.MetadataMessage readMetadata(String query, boolean usePreparedQuery, long queryHash,
                                                  Optional<Duration> timeout) throws Exception;

    ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table) throws Exception;

    ProtobufResultSet readForeignKeys(String catalog, String schema, String table) throws Exception;

    ProtobufResultSet enumerateCatalogs() throws Exception;

    ProtobufResultSet enumerateSchemas(String catalog, String schema, boolean escapeUnderscores)
            throws Exception;

    ProtobufResultSet enumerateTables(String catalog, String schema, String table, boolean includeSystemTables,
                                      boolean escapeUnderscores) throws Exception;

    String getDialectProperties() throws Exception;

    DataInserter makeDataInserter(String query, long queryHash) throws Exception;

    void close() throws Exception;
}
