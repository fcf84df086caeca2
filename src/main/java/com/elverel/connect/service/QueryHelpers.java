package com.elverel.connect.service;

import com.elverel.util.LogHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryHelpers {
    /// The maximum number of characters to truncate queries.
    private static final int MAX_QUERY_LOG_LENGTH =
        Integer.parseInt(System.getProperty("tableau.maxQueryLogLengthInCharacters", "65536"));
    
    private static final Pattern VALUES = Pattern.compile("VALUES", Pattern.CASE_INSENSITIVE);

    public static String formatQueryForLogs(String query, boolean debug) {
        // Truncate long queries before logging them
        if (query.length() > MAX_QUERY_LOG_LENGTH) {
            query = truncateQuery(query);
        }

        if (LogHelpers.isConnectionStringOrQueryNotAllowedForLogging(query)) {
            return "OBSCURED";
        }

        if (!debug) {
            // Outside debug mode everything after the first VALUES keyword is dropped, leaving
            // inserted data out of the log.
            // Matched in the query itself: an upper-cased copy can be longer (e.g. a sharp s), so
            // its index would not fit the original.
            Matcher values = VALUES.matcher(query);
            if (values.find()) {
                query = query.substring(0, values.end()) + "...<truncated>";
            }
        }
        query = query.replace("\r", "");
        query = "\n" + query;
        return query.replace("\n", "\n   "); // Format for readability
    }

    private static String truncateQuery(String query) {
        // Keeps the first and last halves of the limit; with the default 65536 that is 32768
        // characters from each end.
        int endLength = MAX_QUERY_LOG_LENGTH / 2;
        return query.substring(0, endLength) + "...\n"
            + "   <truncated>\n"
            + "   ..." + query.substring(query.length() - endLength);
    }
}
