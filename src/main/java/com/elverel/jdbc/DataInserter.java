/*
 * Parses each column of a block from its own serialized bytes. It then walks the rows, binding the
 * value at each row index from every column onto the statement and adding the row to a batch, and
 * runs one batch per block. The statement arrives already prepared and is closed by close.
 * bindValue is also used by JDBCProtocolImpl to bind query parameters, so its mapping of value
 * kinds to setters holds for both paths.
 */
package com.elverel.jdbc;

import com.elverel.data.generated.DataStream;
import com.google.protobuf.ByteString;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts blocks of rows through one prepared statement, whose "?" markers take the columns in
 * order.
 */
public class DataInserter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataInserter.class);

    private final PreparedStatement m_statement;

    public DataInserter(PreparedStatement statement) {
        m_statement = statement;
    }

    /**
     * Binds each row of the block, one serialized DataStream.Column per column, and runs the rows
     * as one batch.
     */
    public boolean insertData(long streamIndex, List<ByteString> columnData, long numRows) throws Exception {
        List<DataStream.Column> columns = new ArrayList<>();
        for (ByteString data : columnData) {
            columns.add(DataStream.Column.parseFrom(data));
        }
        // numRows comes from the caller, and each column must hold at least that many values or
        // getValues throws. Example: 2 columns and numRows 3 give 3 batched rows, each binding
        // indexes 1 and 2.
        for (int row = 0; row < numRows; row++) {
            for (int column = 0; column < columns.size(); column++) {
                // JDBC parameter indexes start at 1, while the column list starts at 0.
                bindValue(m_statement, column + 1, columns.get(column).getValues(row));
            }
            m_statement.addBatch();
        }
        m_statement.executeBatch();
        LOGGER.debug("Inserted block {} of {} rows.", streamIndex, numRows);
        // Returns true whenever the batch ran; a failure surfaces as an exception instead.
        return true;
    }

    public void close() throws SQLException {
        m_statement.close();
    }

    static void bindValue(PreparedStatement statement, int index, DataStream.Value value) throws SQLException {
        switch (value.getKindCase()) {
            case BOOL_VALUE:
                statement.setBoolean(index, value.getBoolValue());
                break;
            case INT64_VALUE:
                statement.setLong(index, value.getInt64Value());
                break;
            case DOUBLE_VALUE:
                statement.setDouble(index, value.getDoubleValue());
                break;
            case STRING_VALUE:
                statement.setString(index, value.getStringValue());
                break;
            case BYTES_VALUE:
                statement.setBytes(index, value.getBytesValue().toByteArray());
                break;
            default:
                // Any other kind, an unset value included, binds SQL NULL with Types.NULL as its
                // type.
                statement.setNull(index, Types.NULL);
        }
    }
}
