/*
 * Exercises the ODATA protocol type end to end. One in-process gRPC server (TestServer) and one
 * ODataStubServer are started once for the class and shared by every test. The stub serves
 * stubs/odata-data.json with page size 2 and Basic credentials. Each test constructs its own
 * protocol against the stub's URL through odata, then drives query, metadata and enumeration
 * calls. It checks the results, or the error details carried in status descriptions and trailers.
 */
package com.elverel.connect.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.connect.ProtocolServerConstants;
import com.elverel.connect.util.GrpcServiceHelper;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.stubs.ODataStubServer;
import com.sun.net.httpserver.HttpServer;
import com.tableau.connect.generated.ProtocolServiceProtos;

import io.grpc.StatusRuntimeException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ODataProtocolTest {

    /**
     * Must equal the user and password given to the stub in start; any other pair makes
     * construction fail with response code 401.
     */
    private static final Map<String, String> CREDENTIALS = Map.of("username", "alice", "password", "secret");

    private static TestServer s_server;
    private static HttpServer s_odata;
    private static String s_url;

    @BeforeAll
    static void start() throws Exception {
        s_server = new TestServer();
        // Port 0 lets the system pick a free port. Page size 2 caps each stub response at two
        // entities, which fixes the block counts asserted below. The data path is resolved against
        // the working directory.
        s_odata = ODataStubServer.start(Path.of("stubs/odata-data.json"), 0, 2, "alice", "secret");
        s_url = "http://127.0.0.1:" + s_odata.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        s_odata.stop(0);
        s_server.close();
    }

    private static long odata(String url, Map<String, String> properties) {
        return s_server.construct(ProtocolServiceProtos.ProtocolType.ODATA, url, properties).getProtocolId();
    }

    private static String responseCode(StatusRuntimeException e) {
        return TestServer.trailer(e, GrpcServiceHelper.RESPONSE_CODE);
    }

    @Test
    void entitySetQueryIsReadOnePageABlock() throws Exception {
        long id = odata(s_url, CREDENTIALS);
        s_server.run(id, "Products");
        List<DataStream.Block> blocks = s_server.fetchBlocks(id);
        // The asserted counts imply five Products. With page size 2 the stub sends entities 0-1
        // with a next link at $skip=2, then 2-3 with $skip=4, then entity 4 alone. One block per
        // page gives 2, 2, 1, and fetchBlocks drops the closing empty block.
        assertEquals(List.of(2, 2, 1), blocks.stream().map(DataStream.Block::getRowsCount).collect(Collectors.toList()));
        DataStream.Row last = blocks.get(2).getRows(0);
        assertEquals(5, last.getValues(0).getInt64Value());
        assertEquals("Honey", last.getValues(1).getStringValue());
        assertTrue(last.getValues(2).getNullValue());

        // With $top=2 the stub computes end = min(5, 2) = 2 and adds no next link, so this query
        // text maps to a single page.
        ProtobufMetadata.MetadataMessage metadata = s_server.stub.readQueryMetadata(ProtocolServiceProtos
                .ReadQueryMetadataRequest.newBuilder().setProtocolId(id).setQuery("Products?$top=2").build());
        assertEquals(List.of(Types.BIGINT, Types.VARCHAR, Types.DOUBLE, Types.BOOLEAN), metadata.getColumnsList()
                .stream().map(ProtobufMetadata.ColumnMetadata::getSqlType).collect(Collectors.toList()));
    }

    @Test
    void tablesAreTheEntitySets() throws Exception {
        long id = odata(s_url, CREDENTIALS);
        ProtocolServiceProtos.TuplesMessage tables = s_server.stub.enumerateNames(ProtocolServiceProtos
                .EnumerateNamesRequest.newBuilder().setProtocolId(id)
                .setType(ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.TABLE).build());
        // The names come back as a serialized Block, one row per set with the name in column 0;
        // the stub lists sets in the data file's order.
        assertEquals(List.of("Products", "Suppliers"), DataStream.Block.parseFrom(tables.getData()).getRowsList()
                .stream().map(row -> row.getValues(0).getStringValue()).collect(Collectors.toList()));
        assertEquals(List.of("ID", "Name", "City"), s_server.stub.readTableMetadata(ProtocolServiceProtos
                .ReadTableMetadataRequest.newBuilder().setProtocolId(id).setTable("Suppliers").build())
                .getColumnsList().stream().map(ProtobufMetadata.ColumnMetadata::getName).collect(Collectors.toList()));
        assertTrue(s_server.stub.isConnected(ProtocolServiceProtos.ConnectionCheckRequest.newBuilder()
                .setProtocolId(id).build()).getConnected());
        s_server.stub.closeProtocol(ProtocolServiceProtos.CloseProtocolRequest.newBuilder().setProtocolId(id).build());
    }

    @Test
    void failuresCarryTheirResponseCode() throws Exception {
        // A wrong password gets HTTP 401 from the stub, which reaches the client as the response
        // code trailer.
        assertEquals("401", responseCode(assertThrows(StatusRuntimeException.class,
                () -> odata(s_url, Map.of("username", "alice", "password", "wrong")))));

        long id = odata(s_url, CREDENTIALS);
        // $top=0 makes the stub return an empty value array (end = min(5, 0) = 0), which runQuery
        // reports with the IDS_ERR_ODATA_EMPTY description.
        StatusRuntimeException empty = assertThrows(StatusRuntimeException.class,
                () -> s_server.run(id, "Products?$top=0"));
        assertEquals(ProtocolServerConstants.IDS_ERR_ODATA_EMPTY, empty.getStatus().getDescription());
        // Key lookup on an OData protocol fails with response code 501.
        assertEquals("501", responseCode(assertThrows(StatusRuntimeException.class, () -> s_server.stub.readKeys(
                ProtocolServiceProtos.ReadKeysRequest.newBuilder().setProtocolId(id).setTable("Products").build()))));

        // Loopback HTTP server on a free port that answers every path with plain text rather than
        // OData JSON.
        HttpServer notOData = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notOData.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        notOData.start();
        try {
            StatusRuntimeException badFormat = assertThrows(StatusRuntimeException.class,
                    () -> odata("http://127.0.0.1:" + notOData.getAddress().getPort() + "/", Map.of()));
            assertEquals(ProtocolServerConstants.IDS_ERR_ODATA_BAD_FORMAT, badFormat.getStatus().getDescription());
        } finally {
            notOData.stop(0);
        }
    }
}
