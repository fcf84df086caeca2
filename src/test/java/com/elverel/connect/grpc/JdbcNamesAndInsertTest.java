/*
 * Exercises the JDBC protocol's key reads, name enumeration, dialect properties and bulk insert
 * through the gRPC stub of a TestServer. All tests share one in-memory H2 database and one
 * protocol id. start creates CUSTOMER, and ORDERS with a foreign key to it, before any test runs;
 * stop closes the server after all of them. Each response is a TuplesMessage whose data is a
 * single serialized Block, read one named column at a time with the column helper. The insert test
 * writes rows into CUSTOMER, which the other tests do not read.
 */
package com.elverel.connect.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.generated.DataStream;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tableau.connect.generated.ProtocolServiceProtos;

import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JdbcNamesAndInsertTest {

    /**
     * Static so that the server and its protocol outlive the individual tests.
     */
    private static TestServer s_server;
    /**
     * The protocol id of the shared H2 connection; every request in the class uses it.
     */
    private static long s_id;

    @BeforeAll
    static void start() {
        try {
            // Any exception from starting the server is rethrown unchecked, so start need not
            // declare it.
            s_server = new TestServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. Its name
        // "shop" is also the catalog name checked in upper case below.
        s_id = s_server.jdbc("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1", Map.of());
        s_server.run(s_id, "CREATE TABLE CUSTOMER (ID INT PRIMARY KEY, NAME VARCHAR(20))");
        // The REFERENCES clause is what gives the FOREIGN key read its CUSTOMER_ID to ID pair.
        s_server.run(s_id, "CREATE TABLE ORDERS (ORDER_ID INT PRIMARY KEY, CUSTOMER_ID INT REFERENCES CUSTOMER(ID))");
    }

    @AfterAll
    static void stop() throws Exception {
        s_server.close();
    }

    /**
     * The values of the named column in the call's one block.
     */
    private static List<String> column(ProtocolServiceProtos.TuplesMessage tuples, String name) throws Exception {
        // The index search has no bound: a name not in the metadata runs past the last column, and
        // getColumns throws instead of the assertion reporting a mismatch.
        int index = 0;
        while (!tuples.getMetadata().getColumns(index).getName().equals(name)) {
            index++;
        }
        List<String> values = new ArrayList<>();
        for (DataStream.Row row : DataStream.Block.parseFrom(tuples.getData()).getRowsList()) {
            // Only the string kind is read, so a value of another kind, or a null, reads as the
            // protobuf default "".
            values.add(row.getValues(index).getStringValue());
        }
        return values;
    }

    @Test
    void primaryAndForeignKeys() throws Exception {
        // The builder is reused: the default type reads primary keys, and setType(FOREIGN) on the
        // same builder then reads foreign keys.
        ProtocolServiceProtos.ReadKeysRequest.Builder keys = ProtocolServiceProtos.ReadKeysRequest.newBuilder()
                .setProtocolId(s_id).setTable("ORDERS");
        assertEquals(List.of("ORDER_ID"), column(s_server.stub.readKeys(keys.build()), "COLUMN_NAME"));
        ProtocolServiceProtos.TuplesMessage foreign = s_server.stub.readKeys(
                keys.setType(ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType.FOREIGN).build());
        assertEquals(List.of("CUSTOMER_ID"), column(foreign, "FKCOLUMN_NAME"));
        assertEquals(List.of("ID"), column(foreign, "PKCOLUMN_NAME"));
    }

    @Test
    void catalogsSchemasAndTables() throws Exception {
        ProtocolServiceProtos.EnumerateNamesRequest.Builder names = ProtocolServiceProtos.EnumerateNamesRequest
                .newBuilder().setProtocolId(s_id);
        // With no type set, the request enumerates catalogs.
        assertEquals(List.of("SHOP"), column(s_server.stub.enumerateNames(names.build()), "TABLE_CAT"));
        // contains rather than equals, because H2 also lists its own schemas.
        assertTrue(column(s_server.stub.enumerateNames(names.setType(
                ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.SCHEMA).build()), "TABLE_SCHEM")
                .contains("PUBLIC"));

        names.setType(ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.TABLE);
        assertEquals(List.of("CUSTOMER", "ORDERS"), column(s_server.stub.enumerateNames(names.build()), "TABLE_NAME"));
        // Including system tables adds H2's own tables, such as TABLES, next to the user tables.
        List<String> withSystem = column(s_server.stub.enumerateNames(
                names.setIncludeSystemTables(true).build()), "TABLE_NAME");
        assertTrue(withSystem.contains("ORDERS") && withSystem.contains("TABLES"), withSystem.toString());
        // "_" is a wildcard unless escaped: "ORDER_" matches ORDERS only as a pattern.
        names.setIncludeSystemTables(false).setTable("ORDER_");
        assertEquals(List.of("ORDERS"), column(s_server.stub.enumerateNames(names.build()), "TABLE_NAME"));
        // With escaping on, "ORDER_" must match literally, and no table has that exact name, so
        // the list is empty.
        assertEquals(List.of(), column(s_server.stub.enumerateNames(
                names.setEnableEscapeUnderscoresInNames(true).build()), "TABLE_NAME"));
    }

    @Test
    void dialectPropertiesAreJson() throws Exception {
        String json = s_server.stub.getDialectProperties(ProtocolServiceProtos.ProtocolRequest.newBuilder()
                .setProtocolId(s_id).build()).getDialectProperties();
        Map<?, ?> properties = new ObjectMapper().readValue(json, Map.class);
        // The dialect JSON carries the driver's identifier quote, a double quote for H2.
        assertEquals("\"", properties.get("identifierQuoteString"));
        assertEquals("H2", properties.get("databaseProductName"));
    }

    /**
     * Long becomes int64 and null becomes a null value; anything else is cast to String and throws
     * if it is not one.
     */
    private static DataStream.Value value(Object value) {
        DataStream.Value.Builder builder = DataStream.Value.newBuilder();
        if (value instanceof Long) {
            return builder.setInt64Value((Long) value).build();
        }
        return value == null ? builder.setNullValue(true).build() : builder.setStringValue((String) value).build();
    }

    /**
     * Builds a three-row columnar request: one serialized Column per insert placeholder, ids first
     * and names second. Names are null when the id divides by 3, so block(1) gives 1 "n1", 2 "n2",
     * 3 null, and block(4) gives 4, 5 and 6 with 6 null.
     */
    private static ProtocolServiceProtos.InsertDataRequest block(long first) {
        DataStream.Column.Builder ids = DataStream.Column.newBuilder();
        DataStream.Column.Builder names = DataStream.Column.newBuilder();
        for (long id = first; id < first + 3; id++) {
            ids.addValues(value(id));
            names.addValues(value(id % 3 == 0 ? null : "n" + id));
        }
        return ProtocolServiceProtos.InsertDataRequest.newBuilder().setProtocolId(s_id).setNumRows(3)
                .addColumnData(ids.build().toByteString()).addColumnData(names.build().toByteString()).build();
    }

    @Test
    void insertedBlocksReadBack() throws Exception {
        // Before startInsertData there is no inserter for the protocol, so insertData fails with
        // this message.
        StatusRuntimeException none = assertThrows(StatusRuntimeException.class, () -> s_server.stub.insertData(block(1)));
        assertTrue(none.getStatus().getDescription().contains("Could not find DataInserter for protocol."));

        ProtocolServiceProtos.StartInsertDataRequest start = ProtocolServiceProtos.StartInsertDataRequest.newBuilder()
                .setProtocolId(s_id).setQuery("INSERT INTO CUSTOMER VALUES (?, ?)").build();
        s_server.stub.startInsertData(start);
        // A second start replaces the first inserter.
        s_server.stub.startInsertData(start);
        assertTrue(s_server.stub.insertData(block(1)).getSuccess());
        assertTrue(s_server.stub.insertData(block(4)).getSuccess());
        // Ending the insert is what completes the rows before they are read back.
        s_server.stub.endInsertData(ProtocolServiceProtos.EndInsertDataRequest.newBuilder().setProtocolId(s_id).build());

        // A null NAME reads back as "" from getStringValue, so rows 3 and 6 show as "3:" and "6:".
        List<String> rows = s_server.query(s_id, "SELECT ID, NAME FROM CUSTOMER ORDER BY ID").stream()
                .map(row -> row.getValues(0).getInt64Value() + ":" + row.getValues(1).getStringValue())
                .collect(Collectors.toList());
        assertEquals(List.of("1:n1", "2:n2", "3:", "4:n4", "5:n5", "6:"), rows);
        // After endInsertData the inserter is gone, so another block fails just as it did before
        // the start.
        assertThrows(StatusRuntimeException.class, () -> s_server.stub.insertData(block(7)));
    }
}
