/*
 * Drives the JDBC protocol end to end through TestServer's gRPC stub. It covers construction and
 * its failures, query errors and timeouts, client info, auto-commit, value types, compressed and
 * parameterized queries, Arrow output and its buffer limit, closing, and metadata. Most tests open
 * an in-memory H2 database through h2 under a name of their own, so their tables do not collide.
 * Others use a "jdbc:stub" driver whose properties make it fail in a chosen way. Failures arrive
 * as StatusRuntimeException, from which TestServer.sqlState reads the SQL state. Tests that set a
 * system property clear it in finally, so later tests see the defaults.
 */
package com.elverel.connect.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.connect.ProtocolServerConstants;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.tableau.connect.generated.ProtocolServiceProtos;

import io.grpc.StatusRuntimeException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JdbcProtocolTest {

    private static TestServer s_server;

    @BeforeAll
    static void start() throws Exception {
        s_server = new TestServer();
    }

    @AfterAll
    static void stop() throws Exception {
        s_server.close();
    }

    /**
     * DB_CLOSE_DELAY=-1 keeps each named database alive, so two h2 calls with the same name reach
     * the same data; the auto-commit test relies on this.
     */
    private static long h2(String name) {
        return s_server.jdbc("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", Map.of());
    }

    /**
     * Asserts that the call throws and returns the exception so its SQL state can be checked.
     */
    private static StatusRuntimeException failure(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(StatusRuntimeException.class, call);
    }

    @Test
    void constructPassesTheUserAndReportsVersions() throws Exception {
        // The username property reaches the driver, and H2 reports that user in upper case as
        // CURRENT_USER.
        ProtocolServiceProtos.ConstructProtocolResponse response = s_server.construct(
                ProtocolServiceProtos.ProtocolType.JDBC, "jdbc:h2:mem:users", Map.of("username", "alice"));
        assertEquals("H2 JDBC Driver", response.getVersionDetails().getDriverName());
        assertTrue(response.getVersionDetails().getDbmsVersionString().startsWith("2.5.252"));
        assertTrue(response.getVersionDetails().getDriverInternalVersionString().startsWith("2.5.252"));
        assertEquals("ALICE", s_server.query(response.getProtocolId(), "SELECT CURRENT_USER").get(0)
                .getValues(0).getStringValue());
    }

    @Test
    void constructFailuresKeepTheirSqlState() {
        // A URL that no driver accepts and a stub login failure each reach the client with their
        // own distinct SQL state.
        assertEquals("IM003", TestServer.sqlState(failure(() -> s_server.jdbc("jdbc:nothing:here", Map.of()))));
        assertEquals("28000", TestServer.sqlState(failure(() -> s_server.jdbc("jdbc:stub", Map.of("badpassword", "true")))));

        // With asynchronous connection creation the server connects on another thread and can stop
        // waiting at its own share of the deadline while the stub blocks forever.
        System.setProperty(ProtocolServerConstants.SYS_PROPERTY_CREATE_CONNECTION_ASYNC, "true");
        try {
            // 90% of the deadline is given to connecting, so the server gives up before the client.
            assertEquals("HYT01", TestServer.sqlState(failure(() -> s_server.stub.withDeadlineAfter(6, TimeUnit.SECONDS)
                    .constructProtocol(ProtocolServiceProtos.ConstructProtocolRequest.newBuilder().setUrl("jdbc:stub")
                            .putProperties("connect.blockForever", "true").putAttr(":protocol-id", "90").build()))));
        } finally {
            // Cleared in finally so later tests construct synchronously even if the assertion
            // fails.
            System.clearProperty(ProtocolServerConstants.SYS_PROPERTY_CREATE_CONNECTION_ASYNC);
        }
    }

    @Test
    void queryFailuresKeepTheDriversSqlState() {
        // The stub's execute.* properties choose which exception the query raises; the test checks
        // that each SQL state passes through unchanged.
        long syntax = s_server.jdbc("jdbc:stub", Map.of("execute.querySyntaxException", "true"));
        assertEquals("42000", TestServer.sqlState(failure(() -> s_server.run(syntax, "select 1"))));
        long disconnect = s_server.jdbc("jdbc:stub", Map.of("execute.disconnect", "true"));
        assertEquals("01002", TestServer.sqlState(failure(() -> s_server.run(disconnect, "select 1"))));
    }

    @Test
    void queryPastItsTimeoutIsCancelled() {
        long id = h2("slow");
        // The cross join covers 100000 × 100000 = 10^10 row pairs, far more than fits in the 500
        // ms sent in the query-timeout-ms header, so the server cancels it.
        assertEquals("T1204", TestServer.sqlState(failure(() -> TestServer.withHeader(s_server.stub, "query-timeout-ms",
                "500").runQuery(ProtocolServiceProtos.QueryRequest.newBuilder().setProtocolId(id)
                .setQuery("SELECT SUM(A.X * B.X) FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B").build()))));
        // H2 takes the next query on the connection only once the first has stopped.
        TestServer.withHeader(s_server.stub, "query-timeout-ms", "5000").runQuery(ProtocolServiceProtos.QueryRequest
                .newBuilder().setProtocolId(id).setQuery("SELECT 1").build());
    }

    @Test
    void clientInfoCarriesTheLoggingContextAndQueryTags() throws Exception {
        // The stub driver returns the client info it received as the single value of "select
        // querytagging", which lets the test read back what was sent.
        long id = s_server.jdbc("jdbc:stub", Map.of());
        // Client info is sent only after this capability is set.
        s_server.stub.setCapability(ProtocolServiceProtos.SetCapabilityRequest.newBuilder().setProtocolId(id)
                .setKey(ProtocolServerConstants.CAP_JDBC_SET_CLIENT_INFO).setValue("yes").build());
        // The "session" header and the WORKBOOK_LUID query tag become the two entries of the
        // client info.
        TestServer.withHeader(s_server.stub, "session", "s-42").runQuery(ProtocolServiceProtos.QueryRequest
                .newBuilder().setProtocolId(id).setQuery("select querytagging")
                .addQueryTag(ProtocolServiceProtos.QueryTag.newBuilder()
                        .setQueryTagType(ProtocolServiceProtos.QueryTag.QueryTagType.WORKBOOK_LUID).setValue("wb-1"))
                .build());
        String clientInfo = s_server.fetchBlocks(id).get(0).getRows(0).getValues(0).getStringValue();
        // The client info arrives as JSON text holding one flat object.
        assertEquals(Map.of("session", "s-42", "workbook-luid", "wb-1"), new ObjectMapper().readValue(clientInfo, Map.class));
    }

    @Test
    void disabledAutoCommitKeepsChangesFromOtherConnections() throws Exception {
        long writer = h2("autocommit");
        // The table is created before auto-commit is disabled, so it is committed and visible to
        // the second connection.
        s_server.run(writer, "CREATE TABLE T (I INT)");
        s_server.stub.setCapability(ProtocolServiceProtos.SetCapabilityRequest.newBuilder().setProtocolId(writer)
                .setKey(ProtocolServerConstants.CAP_JDBC_QUERY_DISABLE_AUTO_COMMIT).setValue("yes").build());
        s_server.run(writer, "INSERT INTO T VALUES (1)");
        // With auto-commit off, the insert stays uncommitted, so a second connection to the same
        // database still counts 0 rows.
        assertEquals(0, s_server.query(h2("autocommit"), "SELECT COUNT(*) FROM T").get(0).getValues(0).getInt64Value());
    }

    @Test
    void queriesGiveRowsOfSeveralTypes() throws Exception {
        long id = h2("types");
        s_server.run(id, "CREATE TABLE ITEMS (ID INT, NAME VARCHAR(20), PRICE DOUBLE, OK BOOLEAN, DATA VARBINARY(4))");
        s_server.run(id, "INSERT INTO ITEMS VALUES (1, 'one', 1.5, TRUE, X'0102'), (2, NULL, 2.5, FALSE, NULL)");

        List<DataStream.Row> rows = s_server.query(id, "SELECT * FROM ITEMS ORDER BY ID");
        assertEquals(2, rows.size());
        // VARBINARY comes back as bytes, and INT as int64.
        assertEquals(List.of(1L, "one", 1.5, true, ByteString.copyFrom(new byte[] {1, 2})), values(rows.get(0)));
        // SQL NULLs in NAME and DATA both reach the values helper's default branch and read as
        // "null".
        assertEquals(List.of(2L, "null", 2.5, false, "null"), values(rows.get(1)));

        // The same query sent deflated, and one with a bound parameter.
        byte[] text = "SELECT NAME FROM ITEMS WHERE ID = 1".getBytes(StandardCharsets.UTF_8);
        // Compresses the query text with Deflater. The request carries the compressed bytes plus
        // the uncompressed length.
        Deflater deflater = new Deflater();
        deflater.setInput(text);
        deflater.finish();
        // 100 bytes hold the deflated form of this short query; deflate returns how many bytes it
        // actually wrote.
        byte[] compressed = new byte[100];
        int length = deflater.deflate(compressed);
        s_server.stub.runQuery(ProtocolServiceProtos.QueryRequest.newBuilder().setProtocolId(id)
                .setCompressedQuery(ByteString.copyFrom(compressed, 0, length))
                .setUncompressedQueryLength(text.length).build());
        assertEquals("one", s_server.fetchBlocks(id).get(0).getRows(0).getValues(0).getStringValue());

        // The "?" placeholder is bound from the parameters row, here the int64 value 2.
        s_server.stub.runQuery(ProtocolServiceProtos.QueryRequest.newBuilder().setProtocolId(id)
                .setQuery("SELECT PRICE FROM ITEMS WHERE ID = ?").setParameters(DataStream.Row.newBuilder()
                        .addValues(DataStream.Value.newBuilder().setInt64Value(2))).build());
        assertEquals(2.5, s_server.fetchBlocks(id).get(0).getRows(0).getValues(0).getDoubleValue());
    }

    /**
     * Unwraps each value by its kind so rows can be compared with plain Java objects; any other
     * kind, including null, becomes the string "null".
     */
    private static List<Object> values(DataStream.Row row) {
        return row.getValuesList().stream().map(v -> switch (v.getKindCase()) {
            case INT64_VALUE -> v.getInt64Value();
            case STRING_VALUE -> v.getStringValue();
            case DOUBLE_VALUE -> v.getDoubleValue();
            case BOOL_VALUE -> v.getBoolValue();
            case BYTES_VALUE -> v.getBytesValue();
            default -> "null";
        }).collect(Collectors.toList());
    }

    /**
     * One fetchResults call returns one block.
     */
    private static ProtocolServiceProtos.TuplesMessage fetch(long id) {
        return s_server.stub.fetchResults(ProtocolServiceProtos.FetchRequest.newBuilder().setProtocolId(id).build());
    }

    @Test
    void arrowBlocksAreIpcStreamsWithinTheBufferLimit() throws Exception {
        long id = h2("arrow");
        s_server.run(id, "CREATE TABLE N (I INT, S VARCHAR(100))");
        s_server.run(id, "INSERT INTO N VALUES (1, 'a'), (2, 'b'), (3, NULL)");
        ProtocolServiceProtos.QueryRequest query = ProtocolServiceProtos.QueryRequest.newBuilder().setProtocolId(id)
                .setQuery("SELECT I, S FROM N ORDER BY I").setUseArrowFormat(true).build();
        s_server.stub.runQuery(query);
        ProtocolServiceProtos.TuplesMessage block = fetch(id);
        // Arrow blocks still carry JDBC column types in their metadata.
        assertEquals(Types.INTEGER, block.getMetadata().getColumns(0).getSqlType());
        try (RootAllocator allocator = new RootAllocator();
             ArrowStreamReader reader = new ArrowStreamReader(
                     new ByteArrayInputStream(block.getData().toByteArray()), allocator)) {
            // All three rows fit in one record batch.
            assertTrue(reader.loadNextBatch());
            assertEquals(3, reader.getVectorSchemaRoot().getRowCount());
            assertEquals("b", reader.getVectorSchemaRoot().getVector("S").getObject(1).toString());
            assertTrue(reader.getVectorSchemaRoot().getVector("S").isNull(2));
        }
        // After the only block, the next fetch returns empty data, which ends the result.
        assertTrue(fetch(id).getData().isEmpty());

        // Room for the batch's first buffers, not for the values read into them.
        s_server.run(id, "INSERT INTO N SELECT X, REPEAT('x', 100) FROM SYSTEM_RANGE(4, 2000)");
        // A 64 KiB limit, against 1997 new rows (4 to 2000) of 100-character strings, about
        // 199,700 bytes of text.
        System.setProperty(ProtocolServerConstants.MAX_RESULT_BUFFER_SIZE, "65536");
        try {
            s_server.stub.runQuery(query);
            // Reading past the buffer limit makes the fetch fail rather than send an oversized
            // block.
            assertEquals("T0611", TestServer.sqlState(failure(() -> fetch(id))));
        } finally {
            System.clearProperty(ProtocolServerConstants.MAX_RESULT_BUFFER_SIZE);
        }
        // The failed result closes cleanly, so the protocol takes its next query.
        assertEquals(1, s_server.query(id, "SELECT 1").size());
    }

    @Test
    void closingQueriesAndProtocols() throws Exception {
        long id = h2("closing");
        assertTrue(s_server.stub.listProtocols(ProtocolServiceProtos.EmptyMessage.getDefaultInstance())
                .getProtocolsList().stream().anyMatch(p -> p.getProtocolId() == id));
        assertTrue(s_server.stub.isConnected(ProtocolServiceProtos.ConnectionCheckRequest.newBuilder()
                .setProtocolId(id).build()).getConnected());

        // The query runs as job 5. Closing job 6 matches nothing and leaves its result fetchable;
        // closing job 5 then discards it.
        s_server.stub.runQuery(ProtocolServiceProtos.QueryRequest.newBuilder().setProtocolId(id).setJobId(5)
                .setQuery("SELECT 1").build());
        s_server.stub.closeQuery(ProtocolServiceProtos.CloseQueryRequest.newBuilder().setProtocolId(id).setJobId(6).build());
        assertEquals(1, s_server.fetchBlocks(id).size());
        s_server.stub.closeQuery(ProtocolServiceProtos.CloseQueryRequest.newBuilder().setProtocolId(id).setJobId(5).build());
        // With job 5 closed, no result remains, so fetching fails.
        failure(() -> fetch(id));

        s_server.stub.closeProtocol(ProtocolServiceProtos.CloseProtocolRequest.newBuilder().setProtocolId(id).build());
        assertFalse(s_server.stub.listProtocols(ProtocolServiceProtos.EmptyMessage.getDefaultInstance())
                .getProtocolsList().stream().anyMatch(p -> p.getProtocolId() == id));
        // Once the protocol is closed, isConnected fails with the same state the stub's disconnect
        // produced above.
        assertEquals("01002", TestServer.sqlState(failure(() -> s_server.stub.isConnected(
                ProtocolServiceProtos.ConnectionCheckRequest.newBuilder().setProtocolId(id).build()))));
    }

    @Test
    void tableAndQueryMetadata() {
        long id = h2("metadata");
        s_server.run(id, "CREATE TABLE A_B (ID INT NOT NULL, NAME VARCHAR(30))");
        s_server.run(id, "CREATE TABLE AXB (OTHER INT)");

        // Unescaped, "A_B" is a pattern that also matches AXB, so the unescaped read counts 3
        // columns: ID, NAME and OTHER.
        ProtocolServiceProtos.ReadTableMetadataRequest.Builder table = ProtocolServiceProtos.ReadTableMetadataRequest
                .newBuilder().setProtocolId(id).setSchema("PUBLIC").setTable("A_B");
        assertEquals(3, s_server.stub.readTableMetadata(table.build()).getColumnsCount());
        ProtobufMetadata.MetadataMessage escaped = s_server.stub.readTableMetadata(table.setEscapeUnderscore(true).build());
        assertEquals(List.of("ID", "NAME"), escaped.getColumnsList().stream()
                .map(ProtobufMetadata.ColumnMetadata::getName).collect(Collectors.toList()));
        // ID was declared NOT NULL.
        assertFalse(escaped.getColumns(0).getNullable());
        // The precision comes from VARCHAR(30).
        assertEquals(30, escaped.getColumns(1).getPrecision());

        // The prepared and unprepared paths must give the same metadata, including the alias TWICE
        // for a computed column.
        for (boolean prepared : new boolean[] {true, false}) {
            ProtobufMetadata.MetadataMessage query = s_server.stub.readQueryMetadata(ProtocolServiceProtos
                    .ReadQueryMetadataRequest.newBuilder().setProtocolId(id).setUsePreparedQuery(prepared)
                    .setQuery("SELECT NAME, ID * 2 AS TWICE FROM A_B").build());
            assertEquals("TWICE", query.getColumns(1).getName());
            assertEquals(Types.VARCHAR, query.getColumns(0).getSqlType());
        }
    }
}
