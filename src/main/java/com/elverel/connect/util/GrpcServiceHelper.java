/*
 * Static helpers for the protocol RPCs. One builds a Micrometer registry that writes its meters to
 * the log. Another merges the interceptor's header map with a protocol id to tag log lines. Four
 * more turn a failure into onError on the call's observer. The three typed error helpers put the
 * cause into trailers, while the generic one logs the throwable and sends INTERNAL with no
 * trailers.
 */
package com.elverel.connect.util;

import com.elverel.connect.ProtocolServerConstants;
import com.elverel.connect.grpc.ProtocolServerInterceptor;
import com.elverel.odata.ODataException;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;
import io.micrometer.core.instrument.logging.LoggingRegistryConfig;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.arrow.memory.OutOfMemoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meters, logging context and the mapping of errors to a gRPC status for the protocol service.
 * Clients read the cause of a failure from the trailers: sql-state and error-code for database
 * errors, response-code for OData errors.
 */
public class GrpcServiceHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(GrpcServiceHelper.class);

    public static final Metadata.Key<String> SQL_STATE = Metadata.Key.of("sql-state", Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> ERROR_CODE = Metadata.Key.of("error-code", Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> RESPONSE_CODE =
            Metadata.Key.of("response-code", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * A registry that writes its meters to the log; with publish false it keeps them but writes
     * nothing.
     */
    public static MeterRegistry initLoggingMeterRegistry(Tags tags, boolean publish) {
        // Answers only the logging.enabled key, with publish as "true" or "false". Returning null
        // for every other key leaves the registry on its defaults.
        LoggingRegistryConfig config = key -> "logging.enabled".equals(key) ? Boolean.toString(publish) : null;
        MeterRegistry registry = new LoggingMeterRegistry(config, Clock.SYSTEM);
        // Common tags are added to meters registered after this point, so they are set before the
        // registry is returned and used.
        registry.config().commonTags(tags);
        return registry;
    }

    /**
     * The values that tag a call's log lines: the protocol id and the interceptor's headers.
     */
    public static Map<String, String> getLoggingContext(long protocolId) {
        // A fresh map, so adding the protocol id never changes the map shared through the gRPC
        // context.
        Map<String, String> context = new HashMap<>();
        // This is the map the interceptor put into the current gRPC context. It is null when this
        // runs outside such a call's context, and then only the protocol id is sent.
        Map<String, String> headers = ProtocolServerInterceptor.CONTEXT_LOGGING.get();
        if (headers != null) {
            context.putAll(headers);
        }
        context.put("protocol-id", Long.toString(protocolId));
        return context;
    }

    public static <T> void handleSQLException(StreamObserver<T> responseObserver, SQLException e) {
        Metadata trailers = new Metadata();
        // A driver may give no SQLState. The trailer is then left out rather than sent empty,
        // while error-code is always sent, as 0 when the driver set no vendor code.
        if (e.getSQLState() != null) {
            trailers.put(SQL_STATE, e.getSQLState());
        }
        trailers.put(ERROR_CODE, Integer.toString(e.getErrorCode()));
        responseObserver.onError(Status.UNKNOWN.withDescription(e.getMessage()).asException(trailers));
    }

    public static <T> void handleODataException(StreamObserver<T> responseObserver, ODataException e) {
        Metadata trailers = new Metadata();
        trailers.put(RESPONSE_CODE, Integer.toString(e.getResponseCode()));
        responseObserver.onError(Status.UNKNOWN.withDescription(e.getMessage()).asException(trailers));
    }

    public static <T> void handleOutOfMemoryException(StreamObserver<T> responseObserver, OutOfMemoryException e) {
        Metadata trailers = new Metadata();
        // Arrow allocator exhaustion gets RESOURCE_EXHAUSTED and a fixed SQLState trailer in place
        // of one from the database.
        trailers.put(SQL_STATE, ProtocolServerConstants.TABLEAU_SQLSTATE_ARROW_ALLOCATOR_OUT_OF_MEMORY);
        responseObserver.onError(Status.RESOURCE_EXHAUSTED.withDescription(e.getMessage()).asException(trailers));
    }

    public static <T> void handleInternalError(StreamObserver<T> responseObserver, String callName, Throwable t) {
        // Logged here with the stack trace, because the status sent carries only the throwable's
        // toString text.
        LOGGER.error("Failed in {}.", callName, t);
        responseObserver.onError(Status.INTERNAL
                .withDescription(String.format("Failed in %s: %s", callName, t))
                .asException());
    }
}
