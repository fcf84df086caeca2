package com.elverel.util;

import com.elverel.connect.service.QueryHelpers;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogHelpers {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogHelpers.class);

    // A password in a connection string or a query, such as "password=..." or "PWD = ...".
    private static final Pattern PASSWORD = Pattern.compile("(?i)(password|pwd)\\s*=");

    /**
     * Writes out what the log appenders still hold, before the process may exit.
     */
    public static void flushLogs() {
        // Only a Log4j core context has appenders to flush; under any other binding just the
        // standard streams are flushed.
        if (LogManager.getContext(false) instanceof LoggerContext) {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            for (Appender appender : context.getConfiguration().getAppenders().values()) {
                if (appender instanceof AbstractOutputStreamAppender) {
                    ((AbstractOutputStreamAppender<?>) appender).getManager().flush();
                }
            }
        }
        System.out.flush();
        System.err.flush();
    }

    /**
     * Logs a query in the form QueryHelpers gives it, which obscures one that holds a password.
     */
    public static void logQuarantine(String message, String query, long queryHash) {
        LOGGER.info("{} (hash {}):{}", message, queryHash,
                QueryHelpers.formatQueryForLogs(query, LOGGER.isDebugEnabled()));
    }

    public static boolean isConnectionStringOrQueryNotAllowedForLogging(String text) {
        // Null text counts as allowed. The pattern is found anywhere in the text, so "oldpwd ="
        // counts too.
        return text != null && PASSWORD.matcher(text).find();
    }
}
