/*
 * Serves a protocol service over gRPC: each RPC handler reads fields from the protobuf request,
 * calls the matching method of the wrapped ProtocolService, builds a response message and sends it
 * with onNext followed by onCompleted. Every handler runs its work through wrap, which can take a
 * per-protocol lock, puts logging context for the protocol id on the thread, times the call in a
 * meter registry and turns thrown exceptions into gRPC errors through GrpcServiceHelper. Query
 * calls take their timeout from a value set on the gRPC context by ProtocolServerInterceptor.
 * Connection creation takes its timeout from a share of the call's deadline.
 */
package com.elverel.connect.grpc;

import com.tableau.connect.generated.ProtocolServiceGrpc;
import com.tableau.connect.generated.ProtocolServiceProtos;
import com.elverel.connect.ProtocolServerConstants;
import com.elverel.connect.service.ConstructProtocolResult;
import com.elverel.connect.service.ProtocolDescription;
import com.elverel.connect.service.ProtocolService;
import com.elverel.connect.service.QueryResults;
import com.elverel.connect.util.GrpcServiceHelper;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.odata.ODataException;

import io.grpc.Context;
import io.grpc.Deadline;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.arrow.adapter.jdbc.consumer.exceptions.JdbcConsumerException;
import org.apache.arrow.memory.OutOfMemoryException;
import org.apache.logging.log4j.CloseableThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC implementation of protocol server service.
 */
public class GrpcProtocolService extends ProtocolServiceGrpc.ProtocolServiceImplBase {
    // Logger.
    private static final Logger LOGGER = LoggerFactory.getLogger(GrpcProtocolService.class);

    /**
     * These two names serve as the RPC name given to wrap, and thus as the timer name. logRpc also
     * compares against them to log these high-volume calls at trace level.
     */
    private static final String FETCH_RESULTS = "fetchResults";
    private static final String INSERT_DATA = "insertData";
    /**
     * Lower bound applied by resolveConnectTimeoutMs, so the computed connect timeout is never
     * below five seconds even when less time than that remains on the deadline.
     */
    private static final long MIN_CREATE_CONNECTION_TIMEOUT_MS = 5000;

    // Underlying protocol service implementation.
    private final ProtocolService m_protocolService;

    /**
     * Created in the constructor and shared with the protocol service through registerMeters; wrap
     * records one timer per RPC name here, tagged with m_tags, and skips timing if this is null.
     */
    private MeterRegistry m_meterRegistry;
    private Tags m_tags;

    /**
     * Action run inside wrap; may throw any exception.
     */
    @FunctionalInterface
    public interface IAction {
        /**
         * The body of an RPC. It must send its own response through the observer; wrap only
         * reports failures.
         */
        void doit() throws Exception;
    }

    /**
     * The service tag is added before the registry is built, so both this class's timers and the
     * meters registered by the protocol service carry it.
     */
    protected GrpcProtocolService(ProtocolService protocolService, Tags tags) {
        m_protocolService = protocolService;
        m_tags = tags.and("service", "JavaProtocolService");
        m_meterRegistry = GrpcServiceHelper.initLoggingMeterRegistry(m_tags, true);
        m_protocolService.registerMeters(m_meterRegistry, m_tags);
    }

    @Override
    public void constructProtocol(
            ProtocolServiceProtos.ConstructProtocolRequest request,
            StreamObserver<ProtocolServiceProtos.ConstructProtocolResponse> responseObserver) {

        // The protocol id comes from the request attributes and defaults to "0" when the key is
        // absent. It is parsed before wrap is entered, so a non-numeric value throws
        // NumberFormatException outside wrap's exception mapping.
        String protocolId = Objects.toString(request.getAttrMap().get(":protocol-id"), "0");

        wrap(responseObserver, "constructProtocol", Long.parseLong(protocolId), true, () -> {
            // The connect timeout is a share of whatever remains of the client deadline, or empty
            // when the client set none.
            ConstructProtocolResult result = m_protocolService.constructProtocol(
                    request.getType(), request.getUrl(), request.getPropertiesMap(),
                    request.getAttrMap(), createConnectionTimeout());

            // Convert the results into the return object.
            ProtocolServiceProtos.VersionDetails versionDetails = ProtocolServiceProtos.VersionDetails.newBuilder()
                    .setDbmsVersionString(result.getDBMSVersionString())
                    .setDriverInternalVersionString(result.getDriverInternalVersionString())
                    .setDriverJDBCVersionString(result.getJDBCVersionString())
                    .setDriverName(result.getDriverName())
                    .build();
            // The id sent back is the one reported by the protocol service's result, not the value
            // read from the attributes.
            ProtocolServiceProtos.ConstructProtocolResponse response = ProtocolServiceProtos.ConstructProtocolResponse.newBuilder()
                    .setProtocolId(result.getProtocolId())
                    .setVersionDetails(versionDetails)
                    .build();

            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void setCapability(ProtocolServiceProtos.SetCapabilityRequest request,
                              StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        wrap(responseObserver, "setCapability", request.getProtocolId(), true, () -> {
            m_protocolService.setCapability(request.getProtocolId(), request.getKey(), request.getValue());
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    /**
     * Closes a protocol instance.
     *
     * @param request Identifies the protocol to close.
     */
    @Override
    public void closeProtocol(ProtocolServiceProtos.CloseProtocolRequest request,
                              StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        // Runs without the protocol lock (exclusive is false), so it can proceed while another
        // call holds the lock for the same protocol.
        wrap(responseObserver, "closeProtocol", request.getProtocolId(), false, () -> {
            m_protocolService.closeProtocol(request.getProtocolId());
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void runQuery(ProtocolServiceProtos.QueryRequest request,
                         StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        // The query timeout is read from the gRPC context in milliseconds; a missing, empty or
        // unparsable value becomes an empty Optional. Only an empty message is returned here; row
        // data is requested separately through fetchResults.
        wrap(responseObserver, "runQuery", request.getProtocolId(), true, () -> {
            m_protocolService.runQuery(
                    request.getProtocolId(), request.getQuery(), request.getParameters(), request.getJobId(),
                    request.getQueryTagList(), request.getCompressedQuery(), request.getUncompressedQueryLength(),
                    request.getQueryHash(), request.getUseArrowFormat(),
                    parseTimeout(ProtocolServerInterceptor.CONTEXT_QUERY_TIMEOUT_MS.get())
            );
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    /**
     * Fetch the results of a query.
     */
    @Override
    public void fetchResults(ProtocolServiceProtos.FetchRequest request,
                             StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
        // Returns one block of results per call, selected by the request's block number.
        wrap(responseObserver, FETCH_RESULTS, request.getProtocolId(), true, () -> {
            final ProtocolServiceProtos.TuplesMessage tuples = m_protocolService.fetchResults(request.getProtocolId(), request.getBlockNumber());
            responseObserver.onNext(tuples);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void closeQuery(ProtocolServiceProtos.CloseQueryRequest request,
                           StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        // Runs without the lock. The job id is always passed as a present Optional, because the
        // protobuf getter returns a value even when the field is unset.
        wrap(responseObserver, "closeQuery", request.getProtocolId(), false, () -> {
            m_protocolService.closeQuery(request.getProtocolId(), Optional.of(request.getJobId()));
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void readTableMetadata(ProtocolServiceProtos.ReadTableMetadataRequest request,
                                  StreamObserver<ProtobufMetadata.MetadataMessage> responseObserver) {
        wrap(responseObserver, "readTableMetadata", request.getProtocolId(), true, () -> {
            // Run the class method and get the results back.
            final ProtobufMetadata.MetadataMessage metadata = m_protocolService.readTableMetadata(
                    request.getProtocolId(), request.getCatalog(), request.getSchema(), request.getTable(),
                    request.getEscapeUnderscore());
            responseObserver.onNext(metadata);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void readQueryMetadata(ProtocolServiceProtos.ReadQueryMetadataRequest request,
                                  StreamObserver<ProtobufMetadata.MetadataMessage> responseObserver) {
        // Uses the same context query timeout as runQuery, parsed the same way.
        wrap(responseObserver, "readQueryMetadata", request.getProtocolId(), true, () -> {
            final ProtobufMetadata.MetadataMessage metadata = m_protocolService.readQueryMetadata(
                    request.getProtocolId(), request.getQuery(), request.getUsePreparedQuery(),
                    request.getCompressedQuery(), request.getUncompressedQueryLength(),
                    request.getQueryHash(), parseTimeout(ProtocolServerInterceptor.CONTEXT_QUERY_TIMEOUT_MS.get()));
            responseObserver.onNext(metadata);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void readKeys(ProtocolServiceProtos.ReadKeysRequest request,
                         StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
        wrap(responseObserver, "readKeys", request.getProtocolId(), true, () -> {
            // The whole request message is passed through. The returned metadata and data are
            // copied into a TuplesMessage.
            final QueryResults results = m_protocolService.readKeys(request);
            final ProtocolServiceProtos.TuplesMessage tuplesMessage = ProtocolServiceProtos.TuplesMessage.newBuilder()
                    .setMetadata(results.metadata)
                    .setData(results.data)
                    .build();
            responseObserver.onNext(tuplesMessage);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void isConnected(ProtocolServiceProtos.ConnectionCheckRequest request,
                            StreamObserver<ProtocolServiceProtos.ConnectionCheckResponse> responseObserver) {
        // Takes no lock, so a connection check can be answered while another call on the same
        // protocol is running.
        wrap(responseObserver, "isConnected", request.getProtocolId(), false, () -> {
            boolean connected = m_protocolService.checkConnectionState(request.getProtocolId());
            final ProtocolServiceProtos.ConnectionCheckResponse response = ProtocolServiceProtos.ConnectionCheckResponse.newBuilder()
                    .setConnected(connected)
                    .build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void listProtocols(ProtocolServiceProtos.EmptyMessage request, StreamObserver<ProtocolServiceProtos.ListProtocolsResponse> responseObserver) {
        // There is no protocol id for this call, so 0 is used both for the logging context and for
        // the exclusive lock.
        wrap(responseObserver, "listProtocols", 0, true, () -> {
            ProtocolServiceProtos.ListProtocolsResponse.Builder responseBuilder = ProtocolServiceProtos.ListProtocolsResponse.newBuilder();
            for (ProtocolDescription protocol : m_protocolService.listProtocols()) {
                ProtocolServiceProtos.ProtocolDescription desc = ProtocolServiceProtos.ProtocolDescription.newBuilder()
                        .setProtocolId(protocol.protocolId)
                        .setUrl(protocol.url)
                        .build();
                responseBuilder.addProtocols(desc);
            }
            responseObserver.onNext(responseBuilder.build());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void startInsertData(ProtocolServiceProtos.StartInsertDataRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        // Each step of an insert (startInsertData, insertData, endInsertData) is a separate RPC
        // that takes and releases the protocol lock on its own; nothing in this class checks that
        // they arrive in that order.
        wrap(responseObserver, "startInsertData", request.getProtocolId(), true, () -> {
            m_protocolService.startInsertData(request.getProtocolId(), request.getQuery(), request.getCompressedQuery(),
                    request.getUncompressedQueryLength(), request.getQueryHash());
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void insertData(ProtocolServiceProtos.InsertDataRequest request, StreamObserver<ProtocolServiceProtos.InsertDataResponse> responseObserver) {
        wrap(responseObserver, INSERT_DATA, request.getProtocolId(), true, () -> {
            boolean success = m_protocolService.insertData(request.getProtocolId(), request.getBlockNumber(),
                    request.getColumnDataList(), request.getNumRows());
            // The success flag from the protocol service is returned to the client as is; a false
            // result is not turned into a gRPC error.
            responseObserver.onNext(ProtocolServiceProtos.InsertDataResponse.newBuilder().setSuccess(success).build());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void endInsertData(ProtocolServiceProtos.EndInsertDataRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        wrap(responseObserver, "endInsertData", request.getProtocolId(), true, () -> {
            m_protocolService.endInsertData(request.getProtocolId());
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request, StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
        wrap(responseObserver, "enumerateNames", request.getProtocolId(), true, () -> {
            // Like readKeys, the full request is forwarded and the result is wrapped in a
            // TuplesMessage.
            QueryResults results = m_protocolService.enumerateNames(request);
            final ProtocolServiceProtos.TuplesMessage tuplesMessage = ProtocolServiceProtos.TuplesMessage.newBuilder()
                    .setMetadata(results.metadata)
                    .setData(results.data)
                    .build();
            responseObserver.onNext(tuplesMessage);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void getDialectProperties(ProtocolServiceProtos.ProtocolRequest request,
                                     StreamObserver<ProtocolServiceProtos.GetDialectPropertiesResponse> responseObserver) {
        wrap(responseObserver, "getDialectProperties", request.getProtocolId(), true, () -> {
            String dialectProperties = m_protocolService.getDialectProperties(request.getProtocolId());
            ProtocolServiceProtos.GetDialectPropertiesResponse response = ProtocolServiceProtos.GetDialectPropertiesResponse.newBuilder()
                    .setDialectProperties(dialectProperties)
                    .build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    /**
     * The local-request value comes from the gRPC context set by ProtocolServerInterceptor and is
     * logged as "null" when absent. wrap calls this once with start true before the action and
     * once with false in its finally block.
     */
    void logRpc(String rpcName, boolean start) {
        final String localRequest = Objects.toString(ProtocolServerInterceptor.CONTEXT_LOCAL_REQUEST.get(), "null");
        // Log frequent data calls at trace level, everything else at info.
        final String startEnd = start ? "Start" : "End";
        if (rpcName.equals(FETCH_RESULTS) || rpcName.equals(INSERT_DATA)) {
            LOGGER.trace("{} local request {} /{}.", startEnd, localRequest, rpcName);
        } else {
            LOGGER.info("{} local request {} /{}.", startEnd, localRequest, rpcName);
        }
    }

    /**
     * Returns empty when the client set no deadline, leaving the protocol service to choose its
     * own connect timeout.
     */
    private Optional<Duration> createConnectionTimeout() {
        final Deadline deadline = Context.current().getDeadline();
        if (deadline == null) {
            return Optional.empty();
        }

        // Use only a percentage of the remaining deadline for creating the connection.
        final long createConnectionTimeoutMs = resolveConnectTimeoutMs(deadline.timeRemaining(TimeUnit.MILLISECONDS));
        return Optional.of(Duration.ofMillis(createConnectionTimeoutMs));
    }

    /**
     * The ratio comes from a system property, defaulting to 90 when unset or not an integer.
     * Example: 60000 ms remaining at 90 percent gives 54000 ms, while 2000 ms remaining gives 1800
     * ms, which the floor raises to 5000 ms. A deadline already past gives a negative product,
     * which also ends up as 5000.
     */
    static long resolveConnectTimeoutMs(long remainingDeadlineMs) {
        final int timeoutRatioPercent = Integer.getInteger(
                ProtocolServerConstants.SYS_PROPERTY_CREATE_CONNECTION_TIMEOUT_RATIO_PERCENT, 90);
        // Dividing by 100.0 keeps the ratio fractional; integer division would make any ratio
        // below 100 zero. The cast truncates, so 1001 ms at 90 percent gives 900.
        final long timeoutMs = (long) (remainingDeadlineMs * (timeoutRatioPercent / 100.0));
        return Math.max(timeoutMs, MIN_CREATE_CONNECTION_TIMEOUT_MS);
    }

    /**
     * Accepts any object and parses its string form as whole milliseconds, so "30000" becomes a
     * 30-second Duration. Values beyond int range or with non-digit characters are logged and
     * treated as no timeout.
     */
    private Optional<Duration> parseTimeout(Object timeoutMS) {
        if (timeoutMS == null) {
            return Optional.empty();
        }

        final String timeoutMSString = timeoutMS.toString();
        if (timeoutMSString.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Duration.ofMillis(Integer.parseInt(timeoutMSString)));
        } catch (NumberFormatException nfe) {
            LOGGER.warn("Failed to parse timeout.", nfe);
            return Optional.empty();
        }
    }

    /**
     * Runs one RPC body. When exclusive is true, it first tries to take the protocol lock and
     * fails the call with UNAVAILABLE if that is not possible. Otherwise it runs the action inside
     * a logging context and a timer. Each exception type is mapped to a gRPC error, and the
     * finally block stops the timer, releases the lock and logs the end.
     */
    protected <RespT> void wrap(
            StreamObserver<RespT> responseObserver,
            String callName,
            long protocolId,
            boolean exclusive,
            IAction action) {
        // On a failed lock attempt the method returns before the try block. That call therefore
        // records no timer, logs no start or end and does not release a lock it never held.
        if (exclusive && !m_protocolService.takeProtocolLock(protocolId)) {
            final Status status = Status.UNAVAILABLE.withDescription(
                    String.format("Protocol %d is unavailable", protocolId));
            responseObserver.onError(status.asException());
            return;
        }

        final Timer.Sample timerSample = Timer.start();
        // The logging context is keyed by protocol id and stays on the thread until ctc.close(),
        // so log lines written by the action carry it.
        final Map<String, String> ctx = GrpcServiceHelper.getLoggingContext(protocolId);
        final CloseableThreadContext.Instance ctc = CloseableThreadContext.putAll(ctx);
        try {
            logRpc(callName, true);
            // Any response is sent by the action itself; a failure after onNext has already been
            // called still reaches the error handlers below.
            action.doit();
        } catch (SQLException e) {
            LOGGER.error("Failed in {}. SQLState={}, ErrorCode={}.", callName, e.getSQLState(), e.getErrorCode(), e);
            GrpcServiceHelper.handleSQLException(responseObserver, e);
        } catch (ODataException e) {
            LOGGER.error("Failed in {}. ResponseCode={}.", callName, e.getResponseCode(), e);
            GrpcServiceHelper.handleODataException(responseObserver, e);
        } catch (InvocationTargetException ie) {
            if (ie.getCause() instanceof SQLException) {
                SQLException se = (SQLException) ie.getCause();
                LOGGER.error("Failed in {}. SQLState={}, ErrorCode={}.", callName, se.getSQLState(), se.getErrorCode(), se);
                GrpcServiceHelper.handleSQLException(responseObserver, se);
            } else {
                GrpcServiceHelper.handleInternalError(responseObserver, callName, ie.getCause());
            }
        } catch (JdbcConsumerException je) {
            if (je.getCause() instanceof OutOfMemoryException) {
                LOGGER.error("Failed in {}. Arrow RootAllocator out of memory while fetching data from ResultSet.", callName);
                GrpcServiceHelper.handleOutOfMemoryException(responseObserver, (OutOfMemoryException) je.getCause());
            } else {
                GrpcServiceHelper.handleInternalError(responseObserver, callName, je);
            }
        } catch (Throwable t) {
            GrpcServiceHelper.handleInternalError(responseObserver, callName, t);
        } finally {
            // The timer is looked up by RPC name and tags, so each call name gets its own timer in
            // the registry.
            if (null != m_meterRegistry) {
                timerSample.stop(m_meterRegistry.timer(callName, m_tags));
            }
            // Releases the lock only for exclusive calls, which are the only ones that took it,
            // and only after the action has finished or failed.
            if (exclusive) {
                m_protocolService.releaseProtocolLock(protocolId);
            }
            // The end is logged before the context is closed, so the end line still carries the
            // protocol's logging context.
            logRpc(callName, false);
            ctc.close();
        }
    }

}
