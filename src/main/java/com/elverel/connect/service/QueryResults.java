package com.elverel.connect.service;

import com.elverel.data.generated.ProtobufMetadata;
import com.google.protobuf.ByteString;

/**
 * One block of rows with the metadata of its columns, as readKeys and enumerateNames answer.
 */
public class QueryResults {
    public final ProtobufMetadata.MetadataMessage metadata;
    public final ByteString data;

    /**
     * Holds the block bytes as they are; whether they are rows or Arrow is not recorded here.
     */
    public QueryResults(ProtobufMetadata.MetadataMessage metadata, ByteString data) {
        this.metadata = metadata;
        this.data = data;
    }
}
