/*
 * Wraps a JDBC statement and its result set, reading the column metadata once at construction.
 * Each nextBlock call then hands out at most ROWS_PER_BLOCK rows. The row path converts each kept
 * row value by value according to its SQL type. The Arrow path creates an allocator and a vector
 * iterator on first use and serialises one batch per call. Both paths advance the same JDBC
 * cursor. close releases the Arrow state, then the result set, then the statement.
 */
package com.elverel.jdbc;

import com.elverel.connect.ProtocolServerConstants;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.arrow.adapter.jdbc.ArrowVectorIterator;
import org.apache.arrow.adapter.jdbc.JdbcToArrow;
import org.apache.arrow.adapter.jdbc.JdbcToArrowConfigBuilder;
import org.apache.arrow.adapter.jdbc.JdbcToArrowUtils;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;

/**
 * The rows of a JDBC result set, read a block at a time as DataStream.Block or as an Arrow IPC
 * stream. A statement that gave no result set reads as no columns and no rows.
 */
public class JDBCProtobufResultSet implements ProtobufResultSet {

    /**
     * Caps both formats: the number of kept rows in a DataStream block and the target size of an
     * Arrow batch.
     */
    static final int ROWS_PER_BLOCK = 1000;

    private final Statement m_statement;
    private final ResultSet m_resultSet;
    private final ProtobufMetadata.MetadataMessage m_metadata;
    private final RowFilter m_rowFilter;
    /**
     * Both are created only on the first Arrow read, so results read only as rows never allocate
     * Arrow memory. close tests the iterator for null to learn whether both exist.
     */
    private RootAllocator m_allocator;
    private ArrowVectorIterator m_arrowIterator;

    /**
     * Which rows are kept, as decided on the result set's current row.
     */
    @FunctionalInterface
    interface RowFilter {
        boolean keep(ResultSet row) throws SQLException;
    }

    JDBCProtobufResultSet(Statement statement, ResultSet resultSet) throws SQLException {
        // This filter keeps every row.
        this(statement, resultSet, row -> true);
    }

    JDBCProtobufResultSet(Statement statement, ResultSet resultSet, RowFilter rowFilter) throws SQLException {
        m_statement = statement;
        m_resultSet = resultSet;
        m_rowFilter = rowFilter;
        // A null result set stands for a statement that gave an update count and no rows. It gets
        // the empty metadata message.
        m_metadata = resultSet == null
                ? ProtobufMetadata.MetadataMessage.getDefaultInstance()
                : toMetadata(resultSet.getMetaData());
    }

    static ProtobufMetadata.MetadataMessage toMetadata(ResultSetMetaData metaData) throws SQLException {
        ProtobufMetadata.MetadataMessage.Builder builder = ProtobufMetadata.MetadataMessage.newBuilder();
        // JDBC columns are numbered from 1. The label is used, so an AS alias in the query names
        // the column.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            builder.addColumns(ProtobufMetadata.ColumnMetadata.newBuilder()
                    .setName(metaData.getColumnLabel(i))
                    .setSqlType(metaData.getColumnType(i))
                    .setTypeName(metaData.getColumnTypeName(i))
                    .setPrecision(metaData.getPrecision(i))
                    .setScale(metaData.getScale(i))
                    .setNullable(metaData.isNullable(i) != ResultSetMetaData.columnNoNulls));
        }
        return builder.build();
    }

    @Override
    public ProtobufMetadata.MetadataMessage getProtobufMetadata() {
        return m_metadata;
    }

    @Override
    public ByteString nextBlock(boolean useArrow) throws Exception {
        if (m_resultSet == null) {
            // Without a result set the first call already returns the end marker: empty bytes for
            // Arrow, or an empty block for rows.
            return useArrow ? ByteString.EMPTY : DataStream.Block.getDefaultInstance().toByteString();
        }
        return useArrow ? nextArrowBlock() : nextRowBlock();
    }

    private ByteString nextRowBlock() throws SQLException {
        DataStream.Block.Builder block = DataStream.Block.newBuilder();
        // The size test comes first so that a full block does not move the cursor past a row it
        // would not store. Rows the filter drops do not count, so a block fills to 1000 kept rows
        // unless the results end. A block with no rows marks the end.
        while (block.getRowsCount() < ROWS_PER_BLOCK && m_resultSet.next()) {
            if (!m_rowFilter.keep(m_resultSet)) {
                continue;
            }
            DataStream.Row.Builder row = DataStream.Row.newBuilder();
            for (int i = 0; i < m_metadata.getColumnsCount(); i++) {
                // Metadata columns are indexed from 0, and result set columns from 1.
                row.addValues(readValue(i + 1, m_metadata.getColumns(i).getSqlType()));
            }
            block.addRows(row);
        }
        return block.build().toByteString();
    }

    private DataStream.Value readValue(int column, int sqlType) throws SQLException {
        DataStream.Value.Builder value = DataStream.Value.newBuilder();
        // Only these types map to the bool, int64, double and bytes kinds. Every other type, dates
        // and decimals included, is read in the driver's string form.
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                value.setBoolValue(m_resultSet.getBoolean(column));
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                value.setInt64Value(m_resultSet.getLong(column));
                break;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                value.setDoubleValue(m_resultSet.getDouble(column));
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                byte[] bytes = m_resultSet.getBytes(column);
                if (bytes != null) {
                    value.setBytesValue(ByteString.copyFrom(bytes));
                }
                break;
            default:
                String text = m_resultSet.getString(column);
                if (text != null) {
                    value.setStringValue(text);
                }
        }
        // wasNull refers to the last getter, so it must follow the read. getLong gives 0 and
        // getBoolean false for SQL NULL, so only this flag tells them apart from real values.
        if (m_resultSet.wasNull()) {
            value.setNullValue(true);
        }
        return value.build();
    }

    /**
     * One Arrow batch as an IPC stream, or an empty block once the rows are read. The allocator
     * is bounded by java.max.result.buffer.size (bytes), so a result too large fails rather than
     * taking the heap.
     */
    private ByteString nextArrowBlock() throws Exception {
        if (m_arrowIterator == null) {
            m_allocator = new RootAllocator(
                    Long.getLong(ProtocolServerConstants.MAX_RESULT_BUFFER_SIZE, Long.MAX_VALUE));
            // The UTC calendar makes the adapter convert date and time values in UTC rather than
            // in the JVM's zone.
            m_arrowIterator = JdbcToArrow.sqlToArrowVectorIterator(m_resultSet,
                    new JdbcToArrowConfigBuilder(m_allocator, JdbcToArrowUtils.getUtcCalendar())
                            .setTargetBatchSize(ROWS_PER_BLOCK)
                            .build());
        }
        if (!m_arrowIterator.hasNext()) {
            return ByteString.EMPTY;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call writes a complete IPC stream: schema, one batch, then the end marker. The root
        // from the iterator is closed here once written.
        try (VectorSchemaRoot root = m_arrowIterator.next();
             ArrowStreamWriter writer = new ArrowStreamWriter(root, null, out)) {
            writer.start();
            writer.writeBatch();
            writer.end();
        }
        return ByteString.copyFrom(out.toByteArray());
    }

    @Override
    public void close() throws SQLException {
        // The allocator exists only when the iterator does. The iterator is closed first so its
        // buffers go back before the allocator itself is closed.
        if (m_arrowIterator != null) {
            m_arrowIterator.close();
            m_allocator.close();
        }
        if (m_resultSet != null) {
            m_resultSet.close();
        }
        // The statement is null for the metadata listings, which are wrapped without a statement
        // of their own.
        if (m_statement != null) {
            m_statement.close();
        }
    }
}
