/*
 * Runs the gRPC server that exposes the protocol service, wrapped by ProtocolServerInterceptor,
 * next to a health service. start picks the transport from the OS name and the
 * tableau.unix.domain.enabled property: Epoll domain sockets on Linux, NIO domain sockets on Mac,
 * otherwise TCP on loopback. Each path then writes its endpoint, a port number or socket path, to
 * the file named by tableau.port.file. main sets up the trust store, starts the server, registers
 * a shutdown hook and blocks. shutdown stops the server, waits, releases event loop groups and
 * closes protocols through the shared ProtocolService.
 */
package com.elverel.connect.grpc;

import com.elverel.connect.ProtocolServerConstants;
import com.elverel.connect.service.ProtocolService;
import com.elverel.connect.util.IntegrationTestGrpcProtocolService;
import com.elverel.connect.util.SSLConfiguration;
import com.elverel.util.LogHelpers;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.NettyServerBuilder;
import io.micrometer.core.instrument.Tags;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerDomainSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.net.UnixDomainSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcProtocolServer
{
  /**
   * Unset means port 0, so the OS picks a free port; startServerLocalTcp reads the real one back
   * from the started server and writes that to the port file.
   */
  private static final String PROTOCOLSERVER_PORT = "protocolserver.port";
  private static final String TABLEAU_UNIX_DOMAIN_PATH =
    "tableau.unix.domain.path";
  private static final String TABLEAU_PORT_FILE = "tableau.port.file";
  /**
   * Supplies the random suffix of the default socket path; it can be negative, e.g. -123 gives
   * /tmp/jprotocol-server-domain-socket--123.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Logger m_logger =
    LoggerFactory.getLogger(GrpcProtocolServer.class);

  /**
   * Null until a start path builds it; shutdown and awaitTermination check for null,
   * getListenSockets does not, so call that only after start.
   */
  private Server m_server;
  // Event loop groups handed to a Unix domain socket server; Netty leaves those to the caller to
  // shut down.
  private EventLoopGroup m_bossGroup;
  private EventLoopGroup m_workerGroup;
  private final GrpcProtocolService m_protocolService;
  /**
   * One instance, shared by the gRPC service and by shutdown, which asks it to close its
   * protocols.
   */
  private final ProtocolService m_service = new ProtocolService();

  public GrpcProtocolServer()
  {
    // Tags is immutable, so getTags returns a new set that must be assigned back.
    Tags tags = Tags.empty();
    tags = getTags(tags);

    // Decision to utilize IntegrationTestGrpcProtocolService happens at startup.
    if (IntegrationTestGrpcProtocolService.useTestService())
    {
      m_protocolService = new IntegrationTestGrpcProtocolService(
        m_service, tags);
    }
    else
    {
      m_protocolService = new GrpcProtocolService(m_service, tags);
    }
  }

  static boolean isLinux()
  {
    // os.name is always set by the JVM; the prefix match is case-sensitive, so Windows and other
    // systems match neither check and fall back to TCP.
    return System.getProperty("os.name").startsWith("Linux");
  }

  static boolean isMac()
  {
    return System.getProperty("os.name").startsWith("Mac");
  }

  static boolean isUnixDomainEnabled()
  {
    // parseBoolean is true only for "true" in any letter case; an unset property gives false, so
    // domain sockets are opt-in.
    return Boolean.parseBoolean(
      System.getProperty("tableau.unix.domain.enabled"));
  }

  public void start() throws Exception
  {
    try
    {
      if (isLinux() && isUnixDomainEnabled())
        startServerUnixDomain();
      else if (isMac() && isUnixDomainEnabled())
        startServerUnixDomainNio();
      else
        startServerLocalTcp();
    }
    catch (Exception e)
    {
      m_logger.error("Failed to start Grpc services Exception.", e);
      System.err.println("Failed to start Grpc services.");
      // Flushes before rethrowing so the logged cause is kept if the process exits on the
      // exception.
      LogHelpers.flushLogs();
      throw e;
    }
    // Non-Exception errors are logged and flushed, then rethrown.
    catch (Throwable t)
    {
      m_logger.error(
        "Fatal error (non-Exception) during GrpcProtocolServer.start() Throwable.",
        t);
      System.err.println("Fatal error (non-Exception) during GrpcProtocolServer.start() Throwable.");
      LogHelpers.flushLogs();
      throw t;
    }
  }

  private void startServerLocalTcp() throws IOException
  {

    int portNumber = 0;
    String port = System.getProperty(PROTOCOLSERVER_PORT);
    if (port != null)
    {
      // A non-numeric value throws NumberFormatException, which start logs and rethrows.
      portNumber = Integer.parseInt(port);
    }

    // Bound to the loopback address only, so the TCP endpoint is reachable only from this host.
    SocketAddress address =
      new InetSocketAddress(InetAddress.getLoopbackAddress(), portNumber);
    // Only the protocol service goes through the interceptor; the health service is added
    // unwrapped.
    ServerServiceDefinition intercepted = ServerInterceptors
      .intercept(m_protocolService, new ProtocolServerInterceptor());
    // Converts megabytes to bytes: the default "4" gives 4 * 1024 * 1024 = 4194304. The int
    // product holds values up to 2047 MB.
    int maxInboundMessageSize =
      Integer.parseInt(System.getProperty(ProtocolServerConstants.MAX_GRPC_MESSAGE_SIZE_MB_INBOUND, "4"))
        * 1024
        * 1024;

    m_server = NettyServerBuilder.forAddress(address)
      .addService(intercepted)
      .addService(new HealthGrpcService())
      .maxInboundMessageSize(maxInboundMessageSize)
      .build();
    m_server.start();

    String msg =
      String.format("Grpc started, listening on %d.", m_server.getPort());
    String inetAddressMsg;
    try
    {
      inetAddressMsg = String.format(
        "Protocol Server InetAddress HostAddress=%s , CanonicalHostName=%s , HostName=%s",
        InetAddress.getLocalHost().getHostAddress(),
        InetAddress.getLocalHost().getCanonicalHostName(),
        InetAddress.getLocalHost().getHostName());
    }
    catch (UnknownHostException e)
    {
      // The host names are only logged; the server is already listening and its port file must
      // still be written.
      inetAddressMsg = "Protocol Server InetAddress unknown: " + e.getMessage();
    }
    m_logger.info(msg);
    m_logger.info(inetAddressMsg);

    // The port is written as decimal text, e.g. "50051".
    writeEndpointToFile(Integer.toString(m_server.getPort()));
  }

  private void startServerUnixDomain() throws IOException
  {

    // Epoll needs Netty's native transport; without it this RuntimeException reaches start, which
    // logs and rethrows it.
    if (!Epoll.isAvailable())
    {
      String msg =
        "Epoll not available, can't attach to unix domain socket.";
      m_logger.error(msg);
      throw new RuntimeException(msg);
    }

    // One boss thread accepts connections; the worker group uses the Epoll group's default thread
    // count.
    startServerUnixDomainWithTransport(
      () -> new EpollEventLoopGroup(1),
      EpollEventLoopGroup::new,
      EpollServerDomainSocketChannel.class,
      DomainSocketAddress::new,
      "Grpc started, attached to %s");
  }

  /**
   * Uses the JDK's own Unix domain socket addresses through NIO channels, so no native transport
   * library is needed.
   */
  private void startServerUnixDomainNio() throws IOException
  {
    // No Epoll availability check for NIO
    startServerUnixDomainWithTransport(
      () -> new NioEventLoopGroup(1),
      NioEventLoopGroup::new,
      NioServerDomainSocketChannel.class,
      UnixDomainSocketAddress::of,
      "Grpc started on NIO UDS, attached to %s");
  }

  /**
   * Start the server using a generic Unix domain socket transport.
   *
   * @param bossGroupFactory Factory for the boss event loop group
   * @param workerGroupFactory Factory for the worker event loop group
   * @param channelType The server channel class to use
   * @param addressFactory Function to create a SocketAddress from a path string
   * @param logMessageTemplate Template for logging the start message
   * @throws IOException If the server fails to start
   */
  private void startServerUnixDomainWithTransport(
    Supplier<EventLoopGroup> bossGroupFactory,
    Supplier<EventLoopGroup> workerGroupFactory,
    Class<? extends ServerChannel> channelType,
    Function<String, SocketAddress> addressFactory,
    String logMessageTemplate) throws IOException
  {

    String socketPath = System.getProperty(TABLEAU_UNIX_DOMAIN_PATH);
    if (socketPath == null)
    {
      socketPath = "/tmp/jprotocol-server-domain-socket-" + RANDOM.nextInt();
    }

    // An existing file at the path, such as one left by an earlier run, makes start fail with this
    // IOException instead of binding over it; remove it first.
    if (Files.exists(Paths.get(socketPath)))
    {
      throw new IOException(
        String.format("A socket file already exists at: %s. Delete the file and try again.",
          socketPath));
    }

    // Groups are created before the builder so the catch below can release their threads if
    // building or starting fails.
    m_bossGroup = bossGroupFactory.get();
    m_workerGroup = workerGroupFactory.get();
    ServerServiceDefinition intercepted = ServerInterceptors
      .intercept(m_protocolService, new ProtocolServerInterceptor());
    int maxInboundMessageSize =
      Integer.parseInt(System.getProperty(ProtocolServerConstants.MAX_GRPC_MESSAGE_SIZE_MB_INBOUND, "4"))
        * 1024
        * 1024;

    try
    {
      m_server = NettyServerBuilder
        .forAddress(addressFactory.apply(socketPath))
        .channelType(channelType)
        .bossEventLoopGroup(m_bossGroup)
        .workerEventLoopGroup(m_workerGroup)
        .addService(intercepted)
        .addService(new HealthGrpcService())
        .maxInboundMessageSize(maxInboundMessageSize)
        .build();

      m_server.start();
    }
    catch (Throwable t)
    {
      // Releases the groups' threads before the Throwable propagates to start.
      shutdownEventLoopGroups();
      throw t;
    }
    String msg = String.format(logMessageTemplate, socketPath);
    m_logger.info(msg);
    System.out.println(msg);

    writeEndpointToFile(socketPath);
  }

  private void writeEndpointToFile(String endpoint)
    throws FileNotFoundException, UnsupportedEncodingException
  {
    // Without the property the server keeps running and only a warning is logged; no endpoint file
    // is written.
    String portFilePath = System.getProperty(TABLEAU_PORT_FILE);
    if (portFilePath == null)
    {
      m_logger.warn(TABLEAU_PORT_FILE + " system property not set.");
      return;
    }
    try
    {
      File portFile = new File(portFilePath);
      // Creates or truncates the file; a path that cannot be opened throws FileNotFoundException,
      // logged below and rethrown to start.
      PrintStream output = new PrintStream(portFile, "UTF-8");
      output.println(endpoint);
      output.close();
    }
    catch (FileNotFoundException | UnsupportedEncodingException e)
    {
      m_logger.error("Failed to write port file.", e);
      throw e;
    }
    m_logger.info("Wrote endpoint to file {}", portFilePath);
  }

  public void shutdown()
  {
    if (m_server != null)
    {
      // shutdown refuses new calls and lets in-flight ones finish; awaitTermination then blocks,
      // with no timeout, until they do.
      m_server.shutdown();
      awaitTermination();
    }
    // Runs after the server has terminated, because the server uses these groups; on the TCP path
    // they are null and nothing happens.
    shutdownEventLoopGroups();
    m_service.closeAllProtocols();

    System.out.println("Server shutdown.");
  }

  private void shutdownEventLoopGroups()
  {
    if (m_bossGroup != null)
    {
      m_bossGroup.shutdownGracefully();
      m_workerGroup.shutdownGracefully();
    }
  }

  List<? extends SocketAddress> getListenSockets()
  {
    return m_server.getListenSockets();
  }

  public void awaitTermination()
  {
    try
    {

      if (m_server != null)
      {
        // Blocks the caller until the server has fully terminated; in main this keeps the process
        // alive.
        m_server.awaitTermination();
      }
    }
    catch (InterruptedException ex)
    {
      // Interruption while waiting is ignored.
    }
  }

  private Tags getTags(Tags tags)
  {
    // Host tags for the Grpc services; failures are logged and the tags gathered so far are kept.
    try
    {
      // Falls back to "localhost" when the pod property is unset.
      tags = tags.and(
        "pod",
        Optional
          .ofNullable(System.getProperty(ProtocolServerConstants.TABLEAU_POD_NAME))
          .orElse("localhost"));
      // getLocalHost resolves the host name and can throw UnknownHostException; each call repeats
      // the lookup.
      tags = tags.and(
        "HostAddress",
        InetAddress.getLocalHost().getHostAddress());
      tags = tags.and(
        "CanonicalHostName",
        InetAddress.getLocalHost().getCanonicalHostName());
    }
    catch (Exception e)
    {
      m_logger.error("Failed to load Grpc services server host information", e);
    }
    return tags;
  }

  /**
   * Starts the server and serves until the process is stopped; stopping it closes every open
   * protocol first.
   */
  public static void main(String[] args) throws Exception
  {
    SSLConfiguration.setupTrustStore();
    GrpcProtocolServer server = new GrpcProtocolServer();
    server.start();
    // Registered only after start succeeds; if start throws, main ends with the exception and no
    // hook is installed.
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
    // Keeps the main thread waiting until the hook's shutdown terminates the server.
    server.awaitTermination();
  }
}
