/*
 * Exposes protocol operations by ID. Each method looks the protocol up in a ProtocolPool and
 * delegates to it, to a QueryTaskManager for running and fetching queries, or to a per-ID
 * DataInserter for bulk inserts. Query text may arrive empty with a compressed body instead, which
 * uncompress inflates with an output cap derived from the stated length. Before a query runs,
 * logging-context values and query tags become a JSON client-info entry when the protocol asks for
 * one. Closing a protocol tears down its query, then its inserter, then the pool entry; a failed
 * query close orphans the protocol instead.
 */
package com.elverel.connect.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.tableau.connect.generated.ProtocolServiceProtos;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;
import com.elverel.util.LogHelpers;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolService.class);

    // Logging context keys copied into the client info.
    private static final String[] CLIENT_INFO_PROPERTIES = {"session", "request", "user-luid"};

    // Timeout in seconds for checking whether the connection is still valid.
    private static final int CHECK_CONNECTION_TIMEOUT_SECONDS = 10;

    private ProtocolPool m_protocolPool = new ProtocolPool();
    private QueryTaskManager m_queries = new QueryTaskManager();
    /**
     * At most one inserter per protocol ID; startInsertData closes and replaces any existing one,
     * and closeProtocol and endInsertData remove it.
     */
    private Map<Long, DataInserter> m_dataInserters = new ConcurrentHashMap<>();

    /**
     * Maps query tag type names to the keys used in the client info.
     */
    private static final Map<String, String> CLIENT_INFO_PROPERTIES_MAPPING = new HashMap<String, String>() {{
        // Tag type names not listed here are used as client-info keys unchanged.
        put("QUERY_CATEGORY", "query-category");
        put("DASHBOARD_LUID", "dashboard-luid");
        put("WORKSHEET_LUID", "worksheet-luid");
        put("WORKBOOK_LUID", "workbook-luid");
    }};

    public ConstructProtocolResult constructProtocol(ProtocolServiceProtos.ProtocolType type, String url,
            Map<String, String> properties, Map<String, String> attr, Optional<java.time.Duration> connectTimeout)
            throws Exception {
        // For an ID already in the pool this returns the stored protocol, and its version strings
        // are read again.
        Protocol protocol = m_protocolPool.constructProtocol(type, url, properties, attr, connectTimeout);
        String driverName = protocol.getDriverName();
        // Failures in either version lookup yield an empty string instead of failing the
        // construction; the exception itself is not logged.
        String driverVersionString = getDriverVersionString(protocol);
        String serverVersionString = getServerVersionString(protocol);

        // The error message is always passed empty.
        return new ConstructProtocolResult(serverVersionString, driverVersionString, "", driverName,
                protocol.getProtocolId());
    }

    private String getDriverVersionString(Protocol protocol) {
        try {
            return protocol.getDriverVersionString();
        } catch (Exception e) {
            LOGGER.error("Error getting the driver version string, still trying to connect.");
            return "";
        }
    }

    private String getServerVersionString(Protocol protocol) {
        try {
            return protocol.getServerVersionString();
        } catch (Exception e) {
            LOGGER.error("Error in getting the server version string, still trying to connect.");
            return "";
        }
    }

    public void closeProtocol(long protocolId) throws Exception {
        // Close any open query first; a failure there orphans the protocol.
        closeQueryNoThrow(protocolId, Optional.empty());

        // An insert that was never ended is closed too, before its connection; the protocol is
        // closed even if that fails.
        DataInserter dataInserter = m_dataInserters.remove(protocolId);
        try {
            if (dataInserter != null) {
                dataInserter.close();
            }
        } finally {
            // If closing the query failed, the protocol was already orphaned and is no longer in
            // the pool, so this call has nothing to close and only drops the lock entry.
            m_protocolPool.closeProtocol(protocolId);
        }
    }

    public boolean checkConnectionState(long protocolId) throws Exception {
        // An unknown ID throws SQLException from getProtocol rather than returning false.
        return m_protocolPool.getProtocol(protocolId).isConnected(CHECK_CONNECTION_TIMEOUT_SECONDS);
    }

    public void runQuery(long protocolId, String query, DataStream.Row parameters,
                         long jobId, List<ProtocolServiceProtos.QueryTag> queryTags, ByteString compressedQuery,
                         int uncompressedQueryLength, long queryHash, boolean useArrowFormat,
                         Optional<java.time.Duration> queryTimeout) throws Exception {
        // Text takes precedence; the compressed body is used only when the text is empty, and if
        // both are empty an empty query is run.
        if (query.length() == 0) {
            if (compressedQuery != null && compressedQuery.size() > 0) {
                query = uncompress(compressedQuery, uncompressedQueryLength).toStringUtf8();
            } else {
                query = "";
            }
        }

        // Logged before the ID is looked up, so the query is logged even when the protocol does
        // not exist.
        LogHelpers.logQuarantine("Running query", query, queryHash);
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        if (protocol.mustSetClientInfo()) {
            try {
                Map<String, String> result = new HashMap<>();
                Map<String, String> clientInfo = extractClientInfo(ThreadContext.getImmutableContext(), queryTags);
                // The client-info map is sent as one JSON object under the "ClientInfo" key.
                result.put("ClientInfo", new ObjectMapper().writeValueAsString(clientInfo));
                // Set app name
                result.put("ApplicationName", "Tableau");

                protocol.setClientInfo(result);

            } catch (JsonProcessingException e) {
                LOGGER.error("Unable to convert clientinfo map to json string");
            } catch (UnsupportedOperationException uoe) {
                LOGGER.error("Unable to set clientinfo");
            }
        }

        m_queries.runQuery(protocol, query, parameters, jobId, useArrowFormat, queryTimeout);
    }

    /**
     * Context keys are added first, then tags, so a tag overwrites a context value with the same
     * key, and a later tag of the same type overwrites an earlier one. For example, a
     * QUERY_CATEGORY tag "x" becomes "query-category": "x", while an unmapped type FOO becomes
     * "FOO".
     */
    private Map<String, String> extractClientInfo(Map<String, String> ctx, List<ProtocolServiceProtos.QueryTag> queryTags) {
        Map<String, String> result = new HashMap<>();
        for (int i=0; i < CLIENT_INFO_PROPERTIES.length; i++) {
            String prop = CLIENT_INFO_PROPERTIES[i];
            if (ctx.containsKey(prop)) {
                result.put(prop, ctx.get(prop));
            }
        }
        for (int i=0; i < queryTags.size(); i++) {
            if (CLIENT_INFO_PROPERTIES_MAPPING.containsKey(queryTags.get(i).getQueryTagType().name())) {
                result.put(CLIENT_INFO_PROPERTIES_MAPPING.get(queryTags.get(i).getQueryTagType().name()),
                        queryTags.get(i).getValue());
            } else {
                result.put(queryTags.get(i).getQueryTagType().name(), queryTags.get(i).getValue());
            }
        }
        return result;
    }

    public ProtocolServiceProtos.TuplesMessage fetchResults(long protocolId, long blockNumber) throws Exception {
        // The requested block number is passed to the task registered for this protocol.
        return m_queries.getTask(protocolId).next(blockNumber);
    }

    public void closeQueryNoThrow(long protocolId, Optional<Long> jobId) {
        try {
            // Exceptions are dropped here; closeQuery has already logged them and orphaned the
            // protocol.
            closeQuery(protocolId, jobId);
        } catch (Exception ignored) {}
    }

    public void closeQuery(long protocolId, Optional<Long> jobId) throws Exception {
        try {
            m_queries.close(protocolId, jobId);
        } catch (Exception e) {
            LOGGER.error("There was an error closing the query, orphan the protocol.");
            // The protocol is taken out of the pool without being closed, so later calls with this
            // ID fail with SQLException.
            m_protocolPool.orphan(protocolId);
            throw e;
        }
    }

    public List<ProtocolDescription> listProtocols() {
        return m_protocolPool.listProtocols();
    }

    public ProtobufMetadata.MetadataMessage readTableMetadata(long protocolId, String catalog, String schema,
            String table, boolean escapeUnderscore) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        return protocol.readMetadata(catalog, schema, table, escapeUnderscore);
    }

    public ProtobufMetadata.MetadataMessage readQueryMetadata(long protocolId, String query, boolean usePreparedQuery,
        ByteString compressedQuery, int uncompressedQueryLength, long queryHash, Optional<java.time.Duration> queryTimeout) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        // Unlike runQuery, an empty query is always inflated; an empty compressed body makes
        // uncompress throw DataFormatException.
        if (query.length() == 0) {
            query = uncompress(compressedQuery, uncompressedQueryLength).toStringUtf8();
        }
        return protocol.readMetadata(query, usePreparedQuery, queryHash, queryTimeout);
    }

    public void startInsertData(long protocolId, String query, ByteString compressedQuery, int uncompressedQueryLength, long queryHash)
        throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        LOGGER.info("Creating data inserter for protocol {}", protocolId);

        if (query.length() == 0) {
            query = uncompress(compressedQuery, uncompressedQueryLength).toStringUtf8();
        }

        // If closing the old inserter throws, no new inserter is created and the old one stays
        // mapped.
        if (m_dataInserters.containsKey(protocolId)) {
            LOGGER.warn("Existing data inserter found for protocol {}, closing.", protocolId);
            m_dataInserters.get(protocolId).close();
        }

        DataInserter dataInserter = protocol.makeDataInserter(query, queryHash);
        m_dataInserters.put(protocolId, dataInserter);
    }

    public boolean insertData(long protocolId,
                             long streamIndex,
                             List<ByteString> columnDataList,
                             long numRows) throws Exception {
        DataInserter dataInserter = m_dataInserters.get(protocolId);
        if (dataInserter != null) {
            // The inserter's boolean result is returned unchanged.
            return dataInserter.insertData(streamIndex, columnDataList, numRows);
        }

        // Reached when startInsertData was never called for this ID, or the inserter has already
        // been ended.
        throw new Exception("Could not find DataInserter for protocol.");
    }

    public void endInsertData(long protocolId) throws Exception {
        DataInserter dataInserter = m_dataInserters.get(protocolId);

        if (dataInserter != null) {
            // The entry is removed only after close returns; if close throws, it stays mapped, and
            // closeProtocol will try to close it again.
            dataInserter.close();
            m_dataInserters.remove(protocolId);
        }
    }

    public String getDialectProperties(long protocolId) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        return protocol.getDialectProperties();
    }

    public void setCapability(long protocolId, String key, String value) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        protocol.setCapability(key, value);
    }

    public QueryResults readKeys(ProtocolServiceProtos.ReadKeysRequest request) throws Exception {
        ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType type = request.getType();

        // Only UNRECOGNIZED is rejected; any other type that is not PRIMARY takes the foreign-key
        // branch.
        if (type == ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType.UNRECOGNIZED) {
            throw new Exception("Failed in readKeys, no type was provided.");
        }

        long protocolId = request.getProtocolId();
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        // Empty schema and catalog strings are passed as null; the table name is passed as given.
        String schema = request.getSchema().length() > 0 ? request.getSchema() : null;
        String catalog = request.getCatalog().length() > 0 ? request.getCatalog() : null;

        final ProtobufResultSet resultSet;
        if (type == ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType.PRIMARY) {
            resultSet = protocol.readPrimaryKeys(catalog, schema, request.getTable());
        } else { //  type == ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType.FOREIGN
            resultSet = protocol.readForeignKeys(catalog, schema, request.getTable());
        }

        final QueryResults queryResults;

        try {
            // Only the first block is read. The result set is closed even if reading the metadata
            // or block throws.
            queryResults = new QueryResults(resultSet.getProtobufMetadata(), resultSet.nextBlock(false));
        } finally {
            resultSet.close();
        }

        return queryResults;
    }

    public QueryResults enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request) throws Exception {
        ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType type = request.getType();

        if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.UNRECOGNIZED) {
            throw new Exception("Failed in enumerateNames, no type was provided.");
        }

        long protocolId = request.getProtocolId();
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        String schema = request.getSchema().length() > 0 ? request.getSchema() : null;
        String catalog = request.getCatalog().length() > 0 ? request.getCatalog() : null;
        // Unlike readKeys, an empty table name is also passed as null here.
        String table = request.getTable().length() > 0 ? request.getTable() : null;

        final ProtobufResultSet resultSet;
        // Any type other than TABLE or SCHEMA falls through to catalog enumeration.
        if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.TABLE) {
            resultSet = protocol.enumerateTables(catalog, schema, table, request.getIncludeSystemTables(),
                request.getEnableEscapeUnderscoresInNames());
        } else if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.SCHEMA) {
            resultSet = protocol.enumerateSchemas(catalog, schema,
                request.getEnableEscapeUnderscoresInNames());
        } else { //type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.CATALOG
            resultSet = protocol.enumerateCatalogs();
        }

        final QueryResults queryResults;

        try {
            queryResults = new QueryResults(resultSet.getProtobufMetadata(), resultSet.nextBlock(false));
        } finally {
            resultSet.close();
        }

        return queryResults;
    }

    public void registerMeters(MeterRegistry registry, Tags tags) {
        // Each gauge calls its function on the given object whenever the registry samples it, so
        // it reports current sizes rather than a snapshot.
        Gauge.builder("javaprotocolservice.protocolpool.size",
                      m_protocolPool,
                      ProtocolPool::getSize)
            .tags(tags)
            .register(registry);
        Gauge.builder("javaprotocolservice.datainserters.size",
                      m_dataInserters,
                      Map::size)
            .tags(tags)
            .register(registry);
        Gauge.builder("javaprotocolservice.activequeries.size",
                      m_queries,
                      QueryTaskManager::getActiveQueriesCount)
            .tags(tags)
            .register(registry);
    }

    public boolean takeProtocolLock(long protocolId) {
        // A true result must be paired with releaseProtocolLock on the same thread.
        return m_protocolPool.takeProtocolLock(protocolId);
    }

    public void releaseProtocolLock(long protocolId) {
        m_protocolPool.releaseProtocolLock(protocolId);
    }

    // Inflate the compressed data; the output is limited by the expected length
    public static ByteString uncompress(ByteString compressedData, int uncompressedDataLength)
    throws java.util.zip.DataFormatException {
        try {
            // An empty body or a non-positive length is rejected before inflating.
            if (compressedData.size() == 0 || uncompressedDataLength <= 0) {
                throw new java.util.zip.DataFormatException("Compressed data was passed incorrectly");
            }
            byte[] input = compressedData.toByteArray();
            // The length is widened to long so adding 100 cannot overflow. A length of 1000 gives
            // a cap of 1100 and an 1100-byte buffer; a length of 50000 gives a cap of 50100 and an
            // 8192-byte buffer.
            long maxOutputLength = (long) uncompressedDataLength + 100;
            byte[] buffer = new byte[(int) Math.min(maxOutputLength, 8192)];
            ByteString.Output output = ByteString.newOutput();
            java.util.zip.Inflater uncompressor = new java.util.zip.Inflater();
            try {
                uncompressor.setInput(input);
                long totalBytesUncompressed = 0;
                // Stops at the cap or at the end of the stream; output beyond the cap is not read,
                // so the result is at most the stated length plus 100 bytes.
                while (totalBytesUncompressed < maxOutputLength && !uncompressor.finished()) {
                    int chunkLength = (int) Math.min(buffer.length, maxOutputLength - totalBytesUncompressed);
                    int bytesUncompressed = uncompressor.inflate(buffer, 0, chunkLength);
                    // All the input was given up front, so zero bytes means the inflater needs
                    // more input or a dictionary; the loop ends and returns what was inflated so
                    // far.
                    if (bytesUncompressed == 0) {
                        break;
                    }
                    output.write(buffer, 0, bytesUncompressed);
                    totalBytesUncompressed += bytesUncompressed;
                }
            } finally {
                // Frees the inflater's native resources even when inflate throws.
                uncompressor.end();
            }
            return output.toByteString();
        } catch(java.util.zip.DataFormatException e) {
            LOGGER.error("There was an error uncompressing data.");
            throw e;
        }
    }

    public void closeAllProtocols() {
        m_protocolPool.closeAllProtocols();
    }

}
