package com.elverel.connect.core;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Threads shared by the server: work that must not hold up a call, such as a connection made
 * under a deadline or a query run under a timeout.
 */
public class Threading {

    /**
     * Daemon threads, so a driver call that never returns does not keep the process alive.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        // Every worker shares this one name, so in dumpThreads they are told apart only by their
        // stacks.
        Thread thread = new Thread(runnable, "protocol-worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The stack of every live thread, for the log when something is stuck.
     */
    public static String dumpThreads() {
        StringBuilder dump = new StringBuilder();
        // A snapshot: threads started after this call are missing, and a thread may list an empty
        // stack.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            dump.append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                dump.append("    at ").append(element).append('\n');
            }
        }
        return dump.toString();
    }
}
