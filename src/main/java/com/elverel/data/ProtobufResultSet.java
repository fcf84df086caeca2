package com.elverel.data;

import com.elverel.data.generated.ProtobufMetadata;
import com.google.protobuf.ByteString;

/**
 * Results read block by block: each block is a serialized DataStream.Block, or an Arrow IPC
 * stream, and an empty block ends the results.
 */
public interface ProtobufResultSet extends AutoCloseable {

    ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception;

    /**
     * Each call returns the next block, so a block once read is not read again.
     */
    ByteString nextBlock(boolean useArrow) throws Exception;

    @Override
    void close() throws Exception;
}
