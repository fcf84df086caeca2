/*
 * Turns OData JSON pages into protobuf metadata and row blocks. Column metadata is inferred once,
 * from the first entity of the first page, and every later entity is read against those columns by
 * name. Properties absent from the first entity are therefore never emitted, and columns missing
 * from a later entity become nulls. Each nextBlock call emits the current page and then fetches
 * the next one through the protocol's get. m_page is left null when a page has no @odata.nextLink,
 * and from then on every block is empty.
 */
package com.elverel.odata;

import com.elverel.connect.ProtocolServerConstants;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.protobuf.ByteString;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.Iterator;

/**
 * The entities of an OData response, one block per page: the first page is in hand, and each
 * later one is fetched from the page before's @odata.nextLink. The columns are the properties of
 * the first entity.
 */
class ODataResultSet implements ProtobufResultSet {

    /**
     * Used as the response code when a result has no entities.
     */
    private static final int NO_CONTENT = 204;

    private final ODataProtocolImpl m_protocol;
    private final ProtobufMetadata.MetadataMessage m_metadata;
    /**
     * The page the next nextBlock call will emit; null once the last page has been emitted or
     * after close.
     */
    private JsonNode m_page;

    ODataResultSet(ODataProtocolImpl protocol, JsonNode firstPage) throws ODataException {
        m_protocol = protocol;
        m_page = firstPage;
        // A first page with no entities makes this throw, so an empty result fails at construction
        // instead of yielding zero rows.
        m_metadata = toMetadata(firstPage.path("value").path(0));
    }

    static ProtobufMetadata.MetadataMessage toMetadata(JsonNode entity) throws ODataException {
        // path(0) on an empty or missing array gives a missing node, not an object, which is how
        // an empty result is detected.
        if (!entity.isObject()) {
            throw new ODataException(ProtocolServerConstants.IDS_ERR_ODATA_EMPTY, NO_CONTENT);
        }
        ProtobufMetadata.MetadataMessage.Builder builder = ProtobufMetadata.MetadataMessage.newBuilder();
        for (Iterator<String> names = entity.fieldNames(); names.hasNext(); ) {
            String name = names.next();
            // Annotation properties, whose names start with "@", are not columns.
            if (name.startsWith("@")) {
                continue;
            }
            JsonNode value = entity.get(name);
            // The type is guessed from this one value: true gives BOOLEAN, 3 gives BIGINT, 2.5
            // gives DOUBLE, and strings, nulls, objects and arrays give VARCHAR. A property that
            // is null in the first entity is therefore VARCHAR even if later entities hold
            // numbers.
            int sqlType = value.isBoolean() ? Types.BOOLEAN
                    : value.isIntegralNumber() ? Types.BIGINT
                    : value.isNumber() ? Types.DOUBLE
                    : Types.VARCHAR;
            builder.addColumns(ProtobufMetadata.ColumnMetadata.newBuilder()
                    .setName(name)
                    .setSqlType(sqlType)
                    .setTypeName(JDBCType.valueOf(sqlType).getName())
                    .setNullable(true));
        }
        return builder.build();
    }

    @Override
    public ProtobufMetadata.MetadataMessage getProtobufMetadata() {
        return m_metadata;
    }

    @Override
    public ByteString nextBlock(boolean useArrow) throws Exception {
        // The Arrow check comes first, so a rejected call consumes no page.
        if (useArrow) {
            throw new ODataException("Arrow results are not available for OData.", ODataException.NOT_IMPLEMENTED);
        }
        DataStream.Block.Builder block = DataStream.Block.newBuilder();
        if (m_page == null) {
            return block.build().toByteString();
        }
        for (JsonNode entity : m_page.path("value")) {
            DataStream.Row.Builder row = DataStream.Row.newBuilder();
            for (ProtobufMetadata.ColumnMetadata column : m_metadata.getColumnsList()) {
                // path() on an absent property gives a missing node, which toValue turns into a
                // null value.
                row.addValues(toValue(entity.path(column.getName())));
            }
            block.addRows(row);
        }
        JsonNode nextLink = m_page.get("@odata.nextLink");
        // The next page is fetched before this block is returned, so a failed fetch makes this
        // call throw instead of returning the current page's rows.
        m_page = nextLink == null ? null : m_protocol.get(nextLink.asText());
        return block.build().toByteString();
    }

    /**
     * The kind of each value follows the JSON value itself, not the column type. A column typed
     * BIGINT from its first entity can still carry a string in a later row.
     */
    private static DataStream.Value toValue(JsonNode node) {
        DataStream.Value.Builder value = DataStream.Value.newBuilder();
        if (node.isBoolean()) {
            value.setBoolValue(node.booleanValue());
        } else if (node.isIntegralNumber()) {
            value.setInt64Value(node.longValue());
        } else if (node.isNumber()) {
            value.setDoubleValue(node.doubleValue());
        } else if (node.isTextual()) {
            value.setStringValue(node.textValue());
        } else if (node.isNull() || node.isMissingNode()) {
            value.setNullValue(true);
        } else {
            // Nested objects and arrays are passed on as their JSON text.
            value.setStringValue(node.toString());
        }
        return value.build();
    }

    @Override
    public void close() {
        // Dropping the page makes every later nextBlock call return an empty block.
        m_page = null;
    }
}
