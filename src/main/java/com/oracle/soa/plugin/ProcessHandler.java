/*
 * Starts a command in a given folder with stderr merged into stdout, copies every output line into
 * an in-memory log on a separate reader thread, and can echo each line to the Maven log. exec
 * waits for the process in one-second slices and consults the WaitHandler between slices, either
 * to kill the process or to stop waiting early. The environment, the Maven log and the wait
 * handler must be set before exec. The builder reads the environment at start, and the reader
 * thread reads the log while the process runs. After exec returns normally, getStatusCode and
 * getProcessLog hold the result.
 */
package com.oracle.soa.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import org.apache.maven.plugin.logging.Log;

/**
 * Runs a command in a folder, collects its output (stdout and stderr) and waits for its end,
 * asking a WaitHandler after each wait slice whether to stop waiting.
 */
public class ProcessHandler {
    /**
     * The WaitHandler is consulted once per slice without exit, so a process that runs 3.5 s gives
     * three slices before the fourth sees it end.
     */
    private static final long WAIT_SLICE_MILLIS = 1000;

    private final String[] cmd;
    private final ProcessBuilder builder;
    private final boolean quiet;
    /**
     * The reader thread fills this while callers may read it, and StringBuffer's synchronized
     * appends keep the two threads from corrupting it.
     */
    private final StringBuffer processLog = new StringBuffer();
    private Log mavenLog;
    private WaitHandler waitHandler;
    /**
     * This stays -1 until exec sees the process exit, and it is not set when exec returns early
     * through isWaitComplete or throws.
     */
    private int statusCode = -1;

    public ProcessHandler(String[] cmd, File dir, boolean quiet) {
        this.cmd = cmd;
        // Merging stderr into stdout lets one reader thread drain all output, so the child cannot
        // block on a full, unread error pipe.
        this.builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        this.quiet = quiet;
    }

    public void setEnv(String name, String value) {
        builder.environment().put(name, value);
    }

    /**
     * Sets the variable only when the environment the child inherits lacks it.
     */
    public void setEnvIfNotSet(String name, String value) {
        // The builder's environment starts as a copy of this JVM's, so a value the caller's shell
        // already set wins over the given one.
        if (!builder.environment().containsKey(name)) {
            builder.environment().put(name, value);
        }
    }

    public void setMavenLog(Log mavenLog) {
        this.mavenLog = mavenLog;
    }

    public void registerWaitHandler(WaitHandler waitHandler) {
        this.waitHandler = waitHandler;
    }

    public void exec() throws IOException {
        final Process process = builder.start();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                readOutput(process);
            }
        });
        reader.start();
        try {
            // Without a handler, the loop only ends when the process exits.
            while (!process.waitFor(WAIT_SLICE_MILLIS, TimeUnit.MILLISECONDS)) {
                // Timeout is checked before completion. On true, the process is destroyed and
                // awaited so that exitValue below has an exit to report.
                if (waitHandler != null && waitHandler.processTimeout(process)) {
                    process.destroy();
                    process.waitFor();
                    break;
                }
                // This returns at once: the process keeps running, the reader is not joined,
                // statusCode keeps its value and processExit is not called.
                if (waitHandler != null && waitHandler.isWaitComplete()) {
                    return;
                }
            }
            // Joining the reader after exit makes the log hold all output before the status is
            // recorded and the handler is told.
            reader.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the child process is left
            // running.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for " + this);
        }
        statusCode = process.exitValue();
        if (waitHandler != null) {
            waitHandler.processExit(process);
        }
    }

    private void readOutput(Process process) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Every line is stored with this platform's line separator, whatever ending the
                // child used.
                processLog.append(line).append(System.lineSeparator());
                if (!quiet && mavenLog != null) {
                    mavenLog.info(line);
                }
            }
        } catch (IOException e) {
            // A read failure ends reading and is recorded in the log text, since exec only joins
            // this thread and never sees its exceptions.
            processLog.append(e).append(System.lineSeparator());
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getProcessLog() {
        return processLog.toString();
    }

    @Override
    public String toString() {
        return String.join(" ", cmd);
    }

    /**
     * Asked while the process runs: processTimeout after each wait slice without exit (true
     * destroys the process), isWaitComplete (true stops waiting); processExit once it has exited.
     */
    public interface WaitHandler {
        boolean isWaitComplete();

        boolean processTimeout(Process process);

        void processExit(Process process);
    }
}
