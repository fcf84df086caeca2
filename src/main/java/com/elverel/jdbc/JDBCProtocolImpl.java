/*
 * Opens one JDBC connection per protocol at construction and serves every Protocol call through
 * it. Queries run as plain or prepared statements, optionally raced against a timeout on the
 * shared worker pool. Metadata calls go through DatabaseMetaData, with their result sets wrapped
 * as JDBCProtobufResultSet. Capabilities are kept as strings and read back as yes/true flags only
 * when a behaviour is chosen, so a capability set later affects only later calls. close closes the
 * connection, while each result set handed out closes its own statement.
 */
package com.elverel.jdbc;

import com.elverel.connect.ProtocolServerConstants;
import com.elverel.connect.core.Threading;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A protocol over a JDBC connection from whichever driver on the classpath takes the URL.
 */
public class JDBCProtocolImpl implements Protocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(JDBCProtocolImpl.class);

    private final long m_protocolId;
    private final Connection m_connection;
    /**
     * Values are kept as received; isCapabilityOn compares them without regard to case.
     */
    private final Map<String, String> m_capabilities = new ConcurrentHashMap<>();

    public JDBCProtocolImpl(String url, HashMap<String, String> properties, HashMap<String, String> attr,
                            long protocolId) throws SQLException {
        m_protocolId = protocolId;
        Properties connectionProperties = new Properties();
        // Properties is a Hashtable, so a null key or value in the map makes putAll throw before
        // any connection is tried.
        connectionProperties.putAll(properties);
        // Drivers take the user name as "user".
        String userName = (String) connectionProperties.remove(ProtocolServerConstants.PROPERTY_USERNAME);
        if (userName != null) {
            connectionProperties.setProperty("user", userName);
        }
        try {
            // The driver lookup comes first, so a URL that no driver accepts fails with
            // SQLSTATE_NO_DRIVER rather than with whatever getConnection would report. The
            // lookup's own error is kept as the cause.
            DriverManager.getDriver(url);
        } catch (SQLException e) {
            throw new SQLException("No JDBC driver found for the URL.", ProtocolServerConstants.SQLSTATE_NO_DRIVER, e);
        }
        m_connection = DriverManager.getConnection(url, connectionProperties);
        LOGGER.info("Opened protocol {}.", protocolId);
    }

    @Override
    public long getProtocolId() {
        return m_protocolId;
    }

    @Override
    public String getDriverName() throws SQLException {
        return m_connection.getMetaData().getDriverName();
    }

    @Override
    public String getDriverVersionString() throws SQLException {
        return m_connection.getMetaData().getDriverVersion();
    }

    @Override
    public String getServerVersionString() throws SQLException {
        return m_connection.getMetaData().getDatabaseProductVersion();
    }

    @Override
    public boolean isConnected(int timeoutSeconds) throws SQLException {
        return m_connection.isValid(timeoutSeconds);
    }

    /**
     * Keeps the capability; turning auto-commit off takes effect on the connection at once.
     */
    @Override
    public void setCapability(String key, String value) throws SQLException {
        m_capabilities.put(key, value);
        if (key.equals(ProtocolServerConstants.CAP_JDBC_QUERY_DISABLE_AUTO_COMMIT)) {
            // The capability says to disable, so auto-commit is set to its opposite: "yes" or
            // "true" turns auto-commit off, and any other value, "no" included, turns it back on.
            m_connection.setAutoCommit(!isCapabilityOn(key));
        }
    }

    private boolean isCapabilityOn(String key) {
        return isCapabilityOn(key, false);
    }

    private boolean isCapabilityOn(String key, boolean unset) {
        String value = m_capabilities.get(key);
        // Example: "YES" and "True" count as on, while "1" and "on" count as off. The second
        // argument is returned only when the key was never set.
        return value == null ? unset : value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
    }

    @Override
    public boolean mustSetClientInfo() {
        // Off unless the capability was set to yes or true.
        return isCapabilityOn(ProtocolServerConstants.CAP_JDBC_SET_CLIENT_INFO);
    }

    @Override
    public void setClientInfo(Map<String, String> clientInfo) throws SQLException {
        Properties properties = new Properties();
        properties.putAll(clientInfo);
        // JDBC reports names the driver refuses through SQLClientInfoException rather than
        // skipping them quietly.
        m_connection.setClientInfo(properties);
    }

    /**
     * Runs the query, with the parameters bound when there are any. Under a timeout the execute
     * runs on a worker thread; past the timeout the statement is cancelled (unless
     * CAP_JDBC_QUERY_CANCEL is off) and the query fails with T1204. With CAP_JDBC_USE_QUERY_TIMEOUT the
     * driver is given the timeout as well.
     */
    @Override
    public ProtobufResultSet runQuery(String query, DataStream.Row parameters, Optional<Duration> timeout)
            throws Exception {
        final Statement statement;
        // An empty parameter row means a plain Statement, with the SQL given at execute. Any value
        // at all means the query is prepared and the values are bound to its markers by position.
        if (parameters.getValuesCount() > 0) {
            PreparedStatement prepared = m_connection.prepareStatement(query);
            for (int i = 0; i < parameters.getValuesCount(); i++) {
                DataInserter.bindValue(prepared, i + 1, parameters.getValues(i));
            }
            statement = prepared;
        } else {
            statement = m_connection.createStatement();
        }
        try {
            if (timeout.isPresent() && isCapabilityOn(ProtocolServerConstants.CAP_JDBC_USE_QUERY_TIMEOUT)) {
                // The driver timeout is in whole seconds, and Math.max keeps a short timeout from
                // becoming 0, which JDBC reads as no limit. Example: 1500 ms gives 1 second, and
                // 300 ms gives 0, raised to 1.
                statement.setQueryTimeout((int) Math.max(1, timeout.get().toSeconds()));
            }
            if (timeout.isPresent()) {
                // The worker-thread wait applies to every present timeout, whether or not the
                // driver was told about it.
                executeWithTimeout(statement, query, timeout.get());
            } else {
                execute(statement, query);
            }
            // getResultSet is null when the statement produced an update count, and the wrapper
            // then reads as empty. From here the wrapper closes the statement on its own close.
            return new JDBCProtobufResultSet(statement, statement.getResultSet());
        } catch (Exception e) {
            // On any failure, the timeout included, no wrapper exists yet to close the statement,
            // so it is closed here before rethrowing.
            statement.close();
            throw e;
        }
    }

    private static boolean execute(Statement statement, String query) throws SQLException {
        // A prepared statement already holds its SQL, so only a plain statement is given the query
        // text.
        return statement instanceof PreparedStatement
                ? ((PreparedStatement) statement).execute()
                : statement.execute(query);
    }

    private void executeWithTimeout(Statement statement, String query, Duration timeout) throws Exception {
        // The execute runs on a pool thread while this thread waits on the future, so the call
        // returns at the deadline even when the driver blocks.
        Future<Boolean> execution = Threading.EXECUTOR.submit(() -> execute(statement, query));
        try {
            execution.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Cancel defaults to on. Only a value set to something other than yes or true skips
            // statement.cancel, and then the query may keep running in the database.
            if (isCapabilityOn(ProtocolServerConstants.CAP_JDBC_QUERY_CANCEL, true)) {
                statement.cancel();
            }
            // Interrupts the worker. A driver that ignores interrupts keeps that thread busy until
            // it returns, and the pool's daemon threads keep it from holding the process open.
            execution.cancel(true);
            throw new SQLException(String.format("Query timed out after %d ms.", timeout.toMillis()),
                    ProtocolServerConstants.TABLEAU_SQLSTATE_QUERY_TIMED_OUT, e);
        } catch (ExecutionException e) {
            // Unwraps the cause so the caller sees the driver's exception, such as a SQLException
            // with its SQLState, rather than ExecutionException. A cause that is an Error stays
            // wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    @Override
    public ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table,
                                                         boolean escapeUnderscore) throws SQLException {
        DatabaseMetaData metaData = m_connection.getMetaData();
        ProtobufMetadata.MetadataMessage.Builder builder = ProtobufMetadata.MetadataMessage.newBuilder();
        // Empty catalog and schema become null, which DatabaseMetaData takes as no filter, while
        // an empty string would match only names without one. The table is passed as given, and
        // "%" matches every column.
        try (ResultSet columns = metaData.getColumns(emptyToNull(catalog),
                pattern(emptyToNull(schema), escapeUnderscore), pattern(table, escapeUnderscore), "%")) {
            while (columns.next()) {
                // These are the standard getColumns column names. Only columnNoNulls marks a
                // column not nullable; an unknown value counts as nullable.
                builder.addColumns(ProtobufMetadata.ColumnMetadata.newBuilder()
                        .setName(columns.getString("COLUMN_NAME"))
                        .setSqlType(columns.getInt("DATA_TYPE"))
                        .setTypeName(columns.getString("TYPE_NAME"))
                        .setPrecision(columns.getInt("COLUMN_SIZE"))
                        .setScale(columns.getInt("DECIMAL_DIGITS"))
                        .setNullable(columns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
            }
        }
        return builder.build();
    }

    @Override
    public ProtobufMetadata.MetadataMessage readMetadata(String query, boolean usePreparedQuery, long queryHash,
                                                         Optional<Duration> timeout) throws Exception {
        if (usePreparedQuery) {
            // Asks the driver for the result columns of the prepared query without executing it,
            // and closes the statement at once.
            try (PreparedStatement prepared = m_connection.prepareStatement(query)) {
                return JDBCProtobufResultSet.toMetadata(prepared.getMetaData());
            }
        }
        // On this path the query really runs, under the same timeout. Its results are closed right
        // after the metadata is taken, without reading any rows.
        try (ProtobufResultSet resultSet = runQuery(query, DataStream.Row.getDefaultInstance(), timeout)) {
            return resultSet.getProtobufMetadata();
        }
    }

    @Override
    public ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // The names reach the driver as given, without the empty-to-null step or escaping that
        // readMetadata applies.
        return new JDBCProtobufResultSet(null, m_connection.getMetaData().getPrimaryKeys(catalog, schema, table));
    }

    @Override
    public ProtobufResultSet readForeignKeys(String catalog, String schema, String table) throws SQLException {
        return new JDBCProtobufResultSet(null, m_connection.getMetaData().getImportedKeys(catalog, schema, table));
    }

    @Override
    public ProtobufResultSet enumerateCatalogs() throws SQLException {
        return new JDBCProtobufResultSet(null, m_connection.getMetaData().getCatalogs());
    }

    @Override
    public ProtobufResultSet enumerateSchemas(String catalog, String schema, boolean escapeUnderscores)
            throws SQLException {
        // The catalog is passed as given; only the schema becomes a search pattern.
        return new JDBCProtobufResultSet(null,
                m_connection.getMetaData().getSchemas(catalog, pattern(schema, escapeUnderscores)));
    }

    /**
     * Lists the tables, less the system ones unless they are asked for: those of a system type, as
     * JDBC names them, and those in the standard INFORMATION_SCHEMA.
     */
    @Override
    public ProtobufResultSet enumerateTables(String catalog, String schema, String table,
                                             boolean includeSystemTables, boolean escapeUnderscores)
            throws SQLException {
        // A null table name becomes "%" to list every table, while the schema goes through pattern
        // unchanged. The null type list asks for every table type, so system tables are dropped
        // row by row below.
        ResultSet tables = m_connection.getMetaData().getTables(catalog, pattern(schema, escapeUnderscores),
                table == null ? "%" : pattern(table, escapeUnderscores), null);
        if (includeSystemTables) {
            return new JDBCProtobufResultSet(null, tables);
        }
        // String.valueOf turns a null TABLE_TYPE into "null", so such a row is kept. Example: type
        // "SYSTEM TABLE" or schema "information_schema" is dropped, while type "TABLE" in schema
        // "PUBLIC" is kept. Dropped rows do not count toward a block's 1000 rows.
        return new JDBCProtobufResultSet(null, tables, row ->
                !String.valueOf(row.getString("TABLE_TYPE")).toUpperCase().contains("SYSTEM")
                        && !"INFORMATION_SCHEMA".equalsIgnoreCase(row.getString("TABLE_SCHEM")));
    }

    @Override
    public String getDialectProperties() throws Exception {
        DatabaseMetaData metaData = m_connection.getMetaData();
        // LinkedHashMap keeps the JSON keys in insertion order, and a null from the driver is
        // written as a JSON null.
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("identifierQuoteString", metaData.getIdentifierQuoteString());
        properties.put("databaseProductName", metaData.getDatabaseProductName());
        properties.put("databaseProductVersion", metaData.getDatabaseProductVersion());
        properties.put("searchStringEscape", metaData.getSearchStringEscape());
        properties.put("sqlKeywords", metaData.getSQLKeywords());
        return new ObjectMapper().writeValueAsString(properties);
    }

    @Override
    public DataInserter makeDataInserter(String query, long queryHash) throws SQLException {
        // The inserter closes the prepared statement on its own close.
        return new DataInserter(m_connection.prepareStatement(query));
    }

    @Override
    public void close() throws SQLException {
        // The log line is written only after the close succeeds; a failing close propagates
        // without it.
        m_connection.close();
        LOGGER.info("Closed protocol {}.", m_protocolId);
    }

    private static String emptyToNull(String value) {
        // Treats "" like null, so an empty name means no filter.
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * A name as a metadata search pattern, with "_" escaped when it is to match only itself.
     */
    private String pattern(String name, boolean escapeUnderscore) throws SQLException {
        if (name == null || !escapeUnderscore) {
            return name;
        }
        // The escape string is asked of the driver on each call. Example: with escape "\\",
        // "my_table" becomes "my\\_table", so "_" no longer matches any single character.
        return name.replace("_", m_connection.getMetaData().getSearchStringEscape() + "_");
    }
}
