package com.elverel.connect.service;

import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.tableau.connect.generated.ProtocolServiceProtos;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the one open query of each protocol, from runQuery until closeQuery, closeProtocol or the
 * protocol's next query.
 */
class QueryTaskManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryTaskManager.class);

    /**
     * Keyed by protocol id, so each protocol has at most one open query.
     */
    private final Map<Long, QueryTask> m_tasks = new ConcurrentHashMap<>();

    /**
     * An open query: its result set, the job it was run for and the format its blocks are fetched in.
     */
    static class QueryTask {
        private final ProtobufResultSet m_resultSet;
        private final long m_jobId;
        private final boolean m_useArrow;

        QueryTask(ProtobufResultSet resultSet, long jobId, boolean useArrow) {
            m_resultSet = resultSet;
            m_jobId = jobId;
            m_useArrow = useArrow;
        }

        /**
         * Each call reads the next block; blockNumber is used only in the log, and the metadata is
         * repeated in every message.
         */
        ProtocolServiceProtos.TuplesMessage next(long blockNumber) throws Exception {
            LOGGER.trace("Fetching block {} of job {}.", blockNumber, m_jobId);
            return ProtocolServiceProtos.TuplesMessage.newBuilder()
                    .setMetadata(m_resultSet.getProtobufMetadata())
                    .setData(m_resultSet.nextBlock(m_useArrow))
                    .build();
        }
    }

    void runQuery(Protocol protocol, String query, DataStream.Row parameters, long jobId, boolean useArrow,
                  Optional<Duration> timeout) throws Exception {
        long protocolId = protocol.getProtocolId();
        // The previous query's results are no longer wanted once a new query starts.
        close(protocolId, Optional.empty());
        // If this throws, the old query is already closed and no task is kept.
        ProtobufResultSet resultSet = protocol.runQuery(query, parameters, timeout);
        m_tasks.put(protocolId, new QueryTask(resultSet, jobId, useArrow));
    }

    QueryTask getTask(long protocolId) throws SQLException {
        QueryTask task = m_tasks.get(protocolId);
        if (task == null) {
            // Also thrown after closeQuery or a failed runQuery, since both leave no task.
            throw new SQLException(String.format("No open query for protocol %d", protocolId));
        }
        return task;
    }

    /**
     * Closes the protocol's open query; with a job id, only when the open query was run for it.
     */
    void close(long protocolId, Optional<Long> jobId) throws Exception {
        QueryTask task = m_tasks.get(protocolId);
        if (task == null || (jobId.isPresent() && jobId.get() != task.m_jobId)) {
            return;
        }
        // Removes only this task, so a query put for the protocol since the lookup is left in
        // place.
        m_tasks.remove(protocolId, task);
        task.m_resultSet.close();
    }

    int getActiveQueriesCount() {
        return m_tasks.size();
    }
}
