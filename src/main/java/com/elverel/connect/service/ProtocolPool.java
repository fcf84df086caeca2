/*
 * Keeps the server's live Protocol objects in a concurrent map keyed by a long ID, and creates,
 * hands out, lists, closes and orphans them. constructProtocol first picks the ID, either from a
 * local counter or from the caller's attributes. A repeated ID returns the stored entry; otherwise
 * it builds a JDBC or OData protocol. JDBC creation can run on a shared executor while the caller
 * waits up to a timeout. A second map of per-ID reentrant locks lets callers serialize work on one
 * protocol through takeProtocolLock and releaseProtocolLock.
 */
package com.elverel.connect.service;

import com.tableau.connect.generated.ProtocolServiceProtos;
import com.elverel.connect.ProtocolServerConstants;
import com.elverel.connect.core.Threading;
import com.elverel.data.Protocol;
import com.elverel.jdbc.JDBCProtocolImpl;
import com.elverel.odata.ODataProtocolImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.CloseableThreadContext;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProtocolPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolPool.class);
    /**
     * SQL state given to callers when an ID is not in the pool or a connect attempt is
     * interrupted.
     */
    public static final String SQL_STATE_DISCONNECT = "01002";

    /**
     * Starts at 1 and is read with incrementAndGet, so the first generated ID is 2.
     */
    private AtomicLong m_nextId = new AtomicLong(1);
    /**
     * Only ever increases; counts every orphan call since startup.
     */
    private AtomicLong m_countOrphaned = new AtomicLong(0);

    private Map<Long, Protocol> m_protocols = new ConcurrentHashMap<>();
    /**
     * Filled lazily by takeProtocolLock and emptied by closeProtocol; orphan leaves an ID's lock
     * in place.
     */
    private Map<Long, ReentrantLock> m_locks = new ConcurrentHashMap<>();

    private static final String TABLEAU_CONNECT_PROTOCOL_ID_GENERATE = "tableau.connect.protocol.id.generate";
    /**
     * Read once when the class loads; an unset property gives false, so IDs must then come from
     * the ":protocol-id" attribute.
     */
    private static final boolean GENERATE_ID = Boolean.valueOf(System.getProperty(TABLEAU_CONNECT_PROTOCOL_ID_GENERATE));

    // Default timeout for creating a connection when none is given.
    static final long DEFAULT_CREATE_CONNECTION_TIMEOUT_MS = 80000;

    Protocol constructProtocol(ProtocolServiceProtos.ProtocolType type, String url,
        Map<String, String> properties, Map<String, String> attr, Optional<java.time.Duration> connectTimeout)
        throws Exception {
        // Throws if ID generation is off and the attribute is missing or not a number.
        long protocolId = getProtocolId(attr);

        // A repeated ID returns the stored protocol and ignores this call's type, url and
        // properties; with generated IDs every call gets a fresh ID, so this only happens for
        // caller-supplied IDs.
        if (m_protocols.containsKey(protocolId)) {
            return m_protocols.get(protocolId);
        }

        Protocol protocol;
        // The async switch is read on every call, so changing the system property affects later
        // connections; only JDBC uses it.
        if (type == ProtocolServiceProtos.ProtocolType.JDBC && isCreateConnectionAsync()) {
            protocol = constructJdbcProtocolAsync(url, properties, attr, protocolId, connectTimeout);
        } else if (type == ProtocolServiceProtos.ProtocolType.JDBC) {
            protocol = createJdbcProtocol(url, properties, attr, protocolId);
        } else if (type == ProtocolServiceProtos.ProtocolType.ODATA) {
            protocol = new ODataProtocolImpl(url, protocolId, properties, new HashMap<>(attr));
        } else {
            throw new Exception(String.format("Unknown protocol type: %s", type.toString()));
        }
        // Stored only after construction succeeds; a throwing constructor leaves the map
        // unchanged.
        m_protocols.put(protocolId, protocol);
        return protocol;
    }

    Protocol createJdbcProtocol(String url, Map<String, String> properties, Map<String, String> attr, long protocolId)
            throws Exception {
        // Each JDBC protocol gets its own copies of the property and attribute maps.
        return new JDBCProtocolImpl(url, new HashMap<>(properties), new HashMap<>(attr), protocolId);
    }

    private Protocol constructJdbcProtocolAsync(String url, Map<String, String> properties, Map<String, String> attr,
                                                long protocolId, Optional<java.time.Duration> connectTimeout)
            throws Exception {
        // Both the worker and the waiting caller try to complete this future, and whichever
        // completes it first decides who owns the new protocol.
        CompletableFuture<Protocol> handoff = new CompletableFuture<>();
        // The caller's logging context is captured here so that the worker thread logs with the
        // same keys.
        Map<String, String> loggingContext = ThreadContext.getImmutableContext();

        Future<?> task = Threading.EXECUTOR.submit(() -> {
            try (CloseableThreadContext.Instance ctx = CloseableThreadContext.putAll(loggingContext)) {
                Protocol protocol = createJdbcProtocol(url, properties, attr, protocolId);

                // complete returns false only if the caller already gave up and completed the
                // future with null; nobody will receive this protocol, so the worker closes it.
                if (!handoff.complete(protocol)) {
                    closeAbandonedProtocol(protocol);
                }
            } catch (Throwable t) {
                // Any Throwable, Errors included, fails the future, and the waiting get then
                // throws ExecutionException.
                handoff.completeExceptionally(t);
            }
        });

        // With no timeout given the wait is 80000 ms; a 5-second Duration gives 5000.
        long timeoutMs = connectTimeout.map(java.time.Duration::toMillis).orElse(DEFAULT_CREATE_CONNECTION_TIMEOUT_MS);

        try {
            return handoff.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException e) {
            // Completing with null claims the future for the caller; if that fails, the worker got
            // there first, and a successful result is fetched with getNow and closed because it
            // will not be returned. An exceptional result holds nothing to close.
            if (!handoff.complete(null) && !handoff.isCompletedExceptionally()) {
                closeAbandonedProtocol(handoff.getNow(null));
            }

            // Interrupts the worker if it is still connecting; it has no effect when the task is
            // already done.
            task.cancel(true);

            if (e instanceof InterruptedException) {
                // get cleared the interrupt flag, so it is set again for code higher up.
                Thread.currentThread().interrupt();
                throw new SQLException("Interrupted establishing connection.", SQL_STATE_DISCONNECT, e);
            }

            LOGGER.warn("Timed out establishing JDBC connection after {} ms.", timeoutMs);
            throw new SQLException("Timed out establishing connection to the database.",
                ProtocolServerConstants.SQLSTATE_CONNECTION_TIMEOUT, e);
        } catch (ExecutionException e) {
            // The worker's own exception, such as a driver SQLException, is rethrown unwrapped; an
            // Error stays wrapped in the ExecutionException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }

            throw e;
        }
    }

    private void closeAbandonedProtocol(Protocol protocol) {
        // Close failures are only logged, so the caller's timeout error is what propagates.
        if (protocol == null) {
            return;
        }

        try {
            protocol.close();
            LOGGER.info("Closed abandoned JDBC connection that completed after the server-side timeout.");
        } catch (Exception e) {
            LOGGER.warn("Failed to close abandoned JDBC connection.", e);
        }
    }

    private static boolean isCreateConnectionAsync() {
        // True only when the property equals "true", ignoring case.
        return Boolean.getBoolean(ProtocolServerConstants.SYS_PROPERTY_CREATE_CONNECTION_ASYNC);
    }

    /**
     * Returns the protocol ID, generated locally when ID generation is enabled,
     * otherwise read from the ":protocol-id" attribute.
     * @param attr the protocol attributes
     * @return the protocol ID
     */
    private long getProtocolId(Map<String, String> attr) {
        long protocolId;
        if (GENERATE_ID) {
            protocolId = m_nextId.incrementAndGet();
        } else {
            if (!attr.containsKey(":protocol-id")) {
                throw new RuntimeException("Protocol attributes must contain protocol id.");
            }
            protocolId = Long.parseLong(attr.get(":protocol-id"));
        }

        return protocolId;
    }

    void closeProtocol(long protocolId) throws Exception {
        // The protocol is removed before it is closed. The lock entry is dropped only when close
        // returns normally.
        Protocol protocol = m_protocols.remove(protocolId);
        if (protocol != null) {
            protocol.close();
        }
        m_locks.remove(protocolId);
    }

    void orphan(long protocolId) {
        // Unlike closeProtocol, this leaves the protocol open and keeps its lock entry; later
        // getProtocol calls for the ID fail. Each call logs the running count and a thread dump.
        m_protocols.remove(protocolId);
        // The protocol is not closed here; it is just left orphaned.
        long count = m_countOrphaned.incrementAndGet();
        LOGGER.warn("Orphan connection count: {}\n{}", count, Threading.dumpThreads());
    }

    List<ProtocolDescription> listProtocols() {
        List<ProtocolDescription> descriptions = new ArrayList<>();

        synchronized (this) {
            Set<Map.Entry<Long, Protocol>> entries = m_protocols.entrySet();
            for (Map.Entry<Long, Protocol> entry : entries) {
                // Only the ID is reported; the second field is always empty.
                ProtocolDescription description = new ProtocolDescription(entry.getKey(), "");
                descriptions.add(description);
            }
        }

        return descriptions;
    }

    Protocol getProtocol(long protocolId) throws Exception {
        Protocol protocol = m_protocols.get(protocolId);
        if (protocol == null) {
            // Closed and orphaned IDs both end up here.
            throw new SQLException(
                String.format("Protocol id %d not found", protocolId),
                SQL_STATE_DISCONNECT);
        }
        return protocol;
    }

    boolean takeProtocolLock(long protocolId) {
        // The lock is created on demand, even for an ID that is not in the pool.
        ReentrantLock lock = m_locks.computeIfAbsent(protocolId, id -> new ReentrantLock());
        try {
            // Waits at most 50 ms; false means another thread holds the lock, and the caller must
            // not release it.
            return lock.tryLock(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
            // When interrupted, succeed only if this thread already held the reentrant lock, and
            // then take one more hold (tryLock never waits for it) for the caller's release. The
            // interrupt flag is kept for callers further up.
            Thread.currentThread().interrupt();
            return lock.isHeldByCurrentThread() && lock.tryLock();
        }
    }

    void releaseProtocolLock(long protocolId) {
        ReentrantLock lock = m_locks.get(protocolId);
        // A thread that does not hold the lock makes this a no-op; each successful take needs one
        // release.
        if ((null != lock) && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public long getSize() {
        return m_protocols.size();
    }

    public void closeAllProtocols() {
        // Closes every entry in parallel and logs failures, but leaves the entries and locks in
        // the maps.
        m_protocols.entrySet().parallelStream().forEach(kv -> {
            try {
                kv.getValue().close();
            } catch (Exception e) {
                LOGGER.error("Failure closing protocol.", e);
            }
        });
    }
}
