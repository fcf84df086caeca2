/*
 * Tests the gRPC protocol server's startup and shutdown as configured through system properties.
 * It covers the port file, fixed ports, domain sockets, health, errors for unknown and busy
 * protocols, and a SIGTERM stop. Most tests run the server in this JVM through TestServer. The
 * domain socket test starts GrpcProtocolServer directly, and the SIGTERM test runs it as a child
 * process.
 */
package com.elverel.connect.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tableau.connect.generated.ProtocolServiceGrpc;
import com.tableau.connect.generated.ProtocolServiceProtos;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.NettyChannelBuilder;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {

    @TempDir
    Path m_dir;

    @AfterEach
    void clearProperties() {
        // These are the properties set here; left behind they would make later servers in this JVM
        // write a port file, bind a fixed port or use a domain socket.
        for (String name : new String[] {"tableau.port.file", "protocolserver.port", "tableau.unix.domain.enabled",
                                         "tableau.unix.domain.path"}) {
            System.clearProperty(name);
        }
    }

    @Test
    void tcpServerWritesItsPortAndTakesAFixedOne() throws Exception {
        Path portFile = m_dir.resolve("port");
        System.setProperty("tableau.port.file", portFile.toString());
        try (TestServer server = new TestServer()) {
            // No fixed port is set, so the test reads the bound port back from the first listen
            // socket and expects it in the file.
            int port = ((InetSocketAddress) server.server.getListenSockets().get(0)).getPort();
            assertEquals(Integer.toString(port), Files.readString(portFile).trim());
        }

        int fixed;
        // The probe binds port 0 to learn a free number and is closed by the try before the server
        // binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            fixed = probe.getLocalPort();
        }
        System.setProperty("protocolserver.port", Integer.toString(fixed));
        try (TestServer server = new TestServer()) {
            // The port file property is still set, so this second server overwrites the same file
            // with the fixed port.
            assertEquals(Integer.toString(fixed), Files.readString(portFile).trim());
        }
    }

    @Test
    void unixDomainServerWritesItsPathAndRefusesAnExistingSocketFile() throws Exception {
        Path socket = m_dir.resolve("socket");
        Path portFile = m_dir.resolve("port");
        System.setProperty("tableau.port.file", portFile.toString());
        System.setProperty("tableau.unix.domain.enabled", "true");
        System.setProperty("tableau.unix.domain.path", socket.toString());
        // Started directly because TestServer casts its listen socket to InetSocketAddress and
        // dials TCP.
        GrpcProtocolServer server = new GrpcProtocolServer();
        server.start();
        EpollEventLoopGroup group = new EpollEventLoopGroup(1);
        ManagedChannel channel = NettyChannelBuilder.forAddress(new DomainSocketAddress(socket.toString()))
                .eventLoopGroup(group).channelType(EpollDomainSocketChannel.class).usePlaintext().build();
        try {
            // With a domain socket the port file holds the socket path instead of a port.
            assertEquals(socket.toString(), Files.readString(portFile).trim());
            assertEquals(HealthCheckResponse.ServingStatus.SERVING, HealthGrpc.newBlockingStub(channel)
                    .check(HealthCheckRequest.getDefaultInstance()).getStatus());

            // A second server with the same path finds the existing socket file, and start throws
            // an IOException.
            IOException e = assertThrows(IOException.class, () -> new GrpcProtocolServer().start());
            assertTrue(e.getMessage().startsWith("A socket file already exists at: " + socket));
        } finally {
            channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
            group.shutdownGracefully();
            server.shutdown();
        }
    }

    @Test
    void freshServerIsServingWithNoProtocols() throws Exception {
        try (TestServer server = new TestServer()) {
            assertEquals(HealthCheckResponse.ServingStatus.SERVING, HealthGrpc.newBlockingStub(server.channel)
                    .check(HealthCheckRequest.getDefaultInstance()).getStatus());
            assertEquals(0, server.stub.listProtocols(ProtocolServiceProtos.EmptyMessage.getDefaultInstance())
                    .getProtocolsCount());
        }
    }

    @Test
    void unknownProtocolIsDisconnectedAndBusyProtocolIsUnavailable() throws Exception {
        try (TestServer server = new TestServer()) {
            // Id 99 was never constructed on this fresh server; the failure carries SQLSTATE 01002
            // in its trailers.
            StatusRuntimeException unknown = assertThrows(StatusRuntimeException.class, () -> server.stub
                    .isConnected(ProtocolServiceProtos.ConnectionCheckRequest.newBuilder().setProtocolId(99).build()));
            assertEquals("01002", TestServer.sqlState(unknown));

            long id = server.jdbc("jdbc:stub", Map.of());
            ProtocolServiceGrpc.ProtocolServiceBlockingStub timed =
                    TestServer.withHeader(server.stub, "query-timeout-ms", "1500");
            // The blocking call does not return until the query fails, so it runs on a pool
            // thread.
            CompletableFuture<StatusRuntimeException> blocked = CompletableFuture.supplyAsync(() -> assertThrows(
                    StatusRuntimeException.class, () -> timed.runQuery(ProtocolServiceProtos.QueryRequest.newBuilder()
                            .setProtocolId(id).setQuery("execute.blockForever").build())));
            // 500 ms lets the query start and stays below the 1500 ms timeout, so the protocol is
            // still busy.
            Thread.sleep(500);
            StatusRuntimeException busy = assertThrows(StatusRuntimeException.class, () -> server.stub.setCapability(
                    ProtocolServiceProtos.SetCapabilityRequest.newBuilder().setProtocolId(id).setKey("k").build()));
            // A call on a protocol that is running a query gets UNAVAILABLE.
            assertEquals(Status.Code.UNAVAILABLE, busy.getStatus().getCode());
            // Waits up to 10 s for the timed query's failure, whose trailer holds SQLSTATE T1204.
            // A failed assertThrows inside the future surfaces here as an ExecutionException.
            assertEquals("T1204", TestServer.sqlState(blocked.get(10, TimeUnit.SECONDS)));
        }
    }

    /**
     * The child's hosts file is empty, so its own host name does not resolve: the server still
     * writes its port file.
     */
    @Test
    void sigtermClosesProtocolsAndShutsDown() throws Exception {
        Path portFile = m_dir.resolve("port");
        Path log = m_dir.resolve("log");
        Path hosts = Files.createFile(m_dir.resolve("hosts"));
        // The child runs the same java and class path but gets only the system properties on this
        // command line, so TestServer's test-service property is absent there. Stdout and stderr
        // both go to the log.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens=java.base/java.nio=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "-Djdk.net.hosts.file=" + hosts, "-Dtableau.port.file=" + portFile,
                GrpcProtocolServer.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // Polls up to 300 times 100 ms, about 30 s, until the port file has content; otherwise
            // the parse below fails.
            for (int i = 0; i < 300 && !(Files.exists(portFile) && Files.size(portFile) > 0); i++) {
                Thread.sleep(100);
            }
            int port = Integer.parseInt(Files.readString(portFile).trim());
            ManagedChannel channel = NettyChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
            // Keeps the id the server returns for the H2 protocol, for the log check below.
            long id = ProtocolServiceGrpc.newBlockingStub(channel).constructProtocol(
                    ProtocolServiceProtos.ConstructProtocolRequest.newBuilder().setUrl("jdbc:h2:mem:sigterm")
                            .putAttr(":protocol-id", "7").build()).getProtocolId();
            channel.shutdownNow();

            // destroy asks for normal termination, SIGTERM on Linux; the asserts expect the server
            // to log closing the protocol and its shutdown.
            process.destroy();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            String output = Files.readString(log);
            assertTrue(output.contains("Closed protocol " + id + "."), output);
            assertTrue(output.contains("Server shutdown."), output);
        } finally {
            process.destroyForcibly();
        }
    }
}
