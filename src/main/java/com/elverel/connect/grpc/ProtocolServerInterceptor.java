package com.elverel.connect.grpc;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Carries each call's headers into its gRPC context: the query timeout, a local request number
 * and the values that tag the call's log lines.
 */
public class ProtocolServerInterceptor implements ServerInterceptor {

    // Headers whose values go into the logging context, and from there into the client info.
    public static final String[] LOGGING_HEADERS = {"session", "request", "user-luid"};

    /**
     * Kept as the raw header text, or null when the client sent none; the interceptor does not
     * parse it.
     */
    public static final Context.Key<String> CONTEXT_QUERY_TIMEOUT_MS = Context.key("query-timeout-ms");
    public static final Context.Key<Long> CONTEXT_LOCAL_REQUEST = Context.key("local-request");
    public static final Context.Key<Map<String, String>> CONTEXT_LOGGING = Context.key("logging-context");

    private static final Metadata.Key<String> QUERY_TIMEOUT_MS_HEADER =
            Metadata.Key.of("query-timeout-ms", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Shared by all calls; the first call gets 1, and the atomic increment gives each concurrent
     * call its own number.
     */
    private static final AtomicLong s_localRequests = new AtomicLong();

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        Map<String, String> logging = new HashMap<>();
        for (String header : LOGGING_HEADERS) {
            // Headers the client did not send are left out rather than stored as null.
            String value = headers.get(Metadata.Key.of(header, Metadata.ASCII_STRING_MARSHALLER));
            if (value != null) {
                logging.put(header, value);
            }
        }
        Context context = Context.current()
                .withValue(CONTEXT_QUERY_TIMEOUT_MS, headers.get(QUERY_TIMEOUT_MS_HEADER))
                .withValue(CONTEXT_LOCAL_REQUEST, s_localRequests.incrementAndGet())
                .withValue(CONTEXT_LOGGING, logging);
        // The values are visible only while this call's handlers run under the context.
        return Contexts.interceptCall(context, call, headers, next);
    }
}
