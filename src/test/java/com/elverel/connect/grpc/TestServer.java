/*
 * Runs a GrpcProtocolServer inside the test JVM with the integration-test service on, and opens a
 * plaintext TCP channel and blocking stub to it. Tests construct a protocol, run a query, then
 * fetch its result blocks in order. Trailer helpers read error details, and close shuts the
 * channel before the server.
 */
package com.elverel.connect.grpc;

import com.elverel.connect.util.GrpcServiceHelper;
import com.elverel.connect.util.IntegrationTestGrpcProtocolService;
import com.elverel.data.generated.DataStream;
import com.google.protobuf.ByteString;
import com.tableau.connect.generated.ProtocolServiceGrpc;
import com.tableau.connect.generated.ProtocolServiceProtos;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.MetadataUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The real server, started in this JVM with the test service, and a client channel to it.
 */
class TestServer implements AutoCloseable {

    /**
     * Shared by every instance in the JVM. incrementAndGet makes the first :protocol-id 101 and
     * keeps later ones distinct across servers and tests.
     */
    private static final AtomicLong s_ids = new AtomicLong(100);

    final GrpcProtocolServer server;
    final ManagedChannel channel;
    final ProtocolServiceGrpc.ProtocolServiceBlockingStub stub;

    TestServer() throws Exception {
        // Set before the server is built and not cleared here or by ServerTest, so it stays on for
        // the rest of the JVM.
        System.setProperty(IntegrationTestGrpcProtocolService.USE_TEST_SERVICE, "true");
        server = new GrpcProtocolServer();
        server.start();
        // Requires a TCP listener: the first listen socket must be an InetSocketAddress.
        InetSocketAddress address = (InetSocketAddress) server.getListenSockets().get(0);
        channel = NettyChannelBuilder.forAddress("127.0.0.1", address.getPort()).usePlaintext().build();
        stub = ProtocolServiceGrpc.newBlockingStub(channel);
    }

    /**
     * Returns a new stub that attaches the header to each call; the given stub is left unchanged.
     */
    static ProtocolServiceGrpc.ProtocolServiceBlockingStub withHeader(
            ProtocolServiceGrpc.ProtocolServiceBlockingStub stub, String name, String value) {
        Metadata headers = new Metadata();
        headers.put(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER), value);
        return stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
    }

    ProtocolServiceProtos.ConstructProtocolResponse construct(
            ProtocolServiceProtos.ProtocolType type, String url, Map<String, String> properties) {
        // The :protocol-id attribute takes the next counter value on every call, while properties
        // are copied into the request as given.
        return stub.constructProtocol(ProtocolServiceProtos.ConstructProtocolRequest.newBuilder()
                .setType(type).setUrl(url).putAllProperties(properties)
                .putAttr(":protocol-id", Long.toString(s_ids.incrementAndGet())).build());
    }

    long jdbc(String url, Map<String, String> properties) {
        return construct(ProtocolServiceProtos.ProtocolType.JDBC, url, properties).getProtocolId();
    }

    void run(long id, String query) {
        stub.runQuery(ProtocolServiceProtos.QueryRequest.newBuilder().setProtocolId(id).setQuery(query).build());
    }

    /**
     * Fetches blocks until the empty one, and returns them.
     */
    List<DataStream.Block> fetchBlocks(long id) throws Exception {
        List<DataStream.Block> blocks = new ArrayList<>();
        while (true) {
            // Block numbers count up from 0 as blocks are kept, and the first block with no rows
            // ends the loop without being kept. Pages of 2, 2, 1 take requests 0 to 3 and return
            // three blocks. This relies on the server ending with an empty block.
            ByteString data = stub.fetchResults(ProtocolServiceProtos.FetchRequest.newBuilder()
                    .setProtocolId(id).setBlockNumber(blocks.size()).build()).getData();
            DataStream.Block block = DataStream.Block.parseFrom(data);
            if (block.getRowsCount() == 0) {
                return blocks;
            }
            blocks.add(block);
        }
    }

    List<DataStream.Row> query(long id, String query) throws Exception {
        run(id, query);
        List<DataStream.Row> rows = new ArrayList<>();
        for (DataStream.Block block : fetchBlocks(id)) {
            rows.addAll(block.getRowsList());
        }
        return rows;
    }

    static String trailer(StatusRuntimeException e, Metadata.Key<String> key) {
        // Null when the exception has no trailers or the key is absent.
        return e.getTrailers() == null ? null : e.getTrailers().get(key);
    }

    static String sqlState(StatusRuntimeException e) {
        return trailer(e, GrpcServiceHelper.SQL_STATE);
    }

    @Override
    public void close() throws Exception {
        // Waits up to 5 s for the channel to end before stopping the server.
        channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        server.shutdown();
    }
}
