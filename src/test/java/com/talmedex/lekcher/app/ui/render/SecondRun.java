package com.talmedex.lekcher.app.ui.render;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * A second run of the app in another JVM (its main reads commands on stdin and answers "@@ ..."
 * lines), meeting this run in one rendezvous folder of the Nearby stand-in.
 */
public class SecondRun {

    /**
     * The child process's stdin, stdout and stderr stay owned by this object until stop.
     */
    private final Process process;
    private final PrintWriter commands;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    SecondRun(Class<?> main, File rendezvous) throws Exception {
        this(main, rendezvous, "second-run.log");
    }

    /** Starts main in a second JVM, its stderr going to log in the rendezvous folder. */
    public SecondRun(Class<?> main, File rendezvous, String log) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Agent options are left out so the second JVM does not load this run's agents; all
            // other JVM options carry over.
            if (!argument.startsWith("-agentlib") && !argument.startsWith("-javaagent")) command.add(argument);
        }
        command.add("-Dnearby.rendezvous=" + rendezvous.getPath());
        command.add(main.getName());
        // Only stderr goes to the log file, because stdout carries the answers read below.
        process = new ProcessBuilder(command).redirectError(new File(rendezvous, log)).start();
        commands = new PrintWriter(process.getOutputStream(), true);
        // This thread drains stdout all the time so the other run never blocks on a full pipe.
        // Lines without the "@@ " mark are dropped.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Strips the three-character mark, so "@@ ok" is queued as "ok".
                    if (line.startsWith("@@ ")) answers.add(line.substring(3));
                }
            } catch (Exception ignored) {
                // the other run ended
            }
        });
        // As a daemon, a reader still blocked on a living child does not keep the test JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
    }

    /** Lets this run's main looper go on, its clock moving along. */
    public static void pump() {
        // Advances Robolectric's main-looper clock by 10 ms and runs what falls due. The real
        // sleep then gives other threads and the other process time to act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void until(String what, BooleanSupplier condition) {
        until(what, condition, 60_000, SecondRun::pump);
    }

    /** Runs pump until condition holds, failing after timeoutMs. */
    public static void until(String what, BooleanSupplier condition, long timeoutMs, Runnable pump) {
        // The condition is checked before every pump and the deadline only while it is false.
        // 60_000 ms becomes 60_000_000_000 ns.
        for (long end = System.nanoTime() + timeoutMs * 1_000_000; !condition.getAsBoolean(); pump.run()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
        }
    }

    String ask(String command) throws InterruptedException {
        return ask(command, 120_000, SecondRun::pump);
    }

    /** Sends one command and gives its answer, running pump while it waits up to timeoutMs. */
    public String ask(String command, long timeoutMs, Runnable pump) throws InterruptedException {
        commands.println(command);
        // Answers are taken in arrival order, so each call returns the oldest unread one. Each
        // round waits about 5 ms on the queue plus one pump.
        for (long end = System.nanoTime() + timeoutMs * 1_000_000; System.nanoTime() < end; pump.run()) {
            String answer = answers.poll(5, TimeUnit.MILLISECONDS);
            if (answer != null) return answer;
        }
        throw new AssertionError("the other run did not answer " + command);
    }

    public void stop() throws InterruptedException {
        commands.println("exit");
        // After "exit", the other run gets 10 seconds to end before it is killed.
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
