/*
 * Runs the packaged server program as a separate process in a temporary folder, twice, and talks
 * to it through its standard input and output. The first run bans Alice and checks that an import
 * error reaches the console. The second run, on the same folder, checks that the stored ban still
 * refuses her. The whole test has 120 seconds.
 */
package com.cylanor.warrant;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The server program as the README starts it: Warrant enables, answers, and keeps its data across a restart. */
class StartTest {
    @TempDir
    Path folder;

    @Test
    @Timeout(120)
    void banIssuedBeforeARestartStillRefusesTheLogin() throws Exception {
        ServerTest.install(folder);
        // Closing each Console stops the server before the next one starts on the same data
        // folder.
        try (Console console = new Console(folder)) {
            console.send("join Alice", "Alice joined");
            console.send("ban Alice griefing", "Alice was kicked");
            console.send("punish import vanilla", "[console] Could not read the source data");
        }
        try (Console console = new Console(folder)) {
            console.send("join Alice", "Alice could not join: You are banned");
        }
    }

    /** One run of the server program, fed line by line on its standard input. */
    private static final class Console implements AutoCloseable {
        private final Process process;
        private final BufferedReader output;
        private final Writer input;

        Console(Path folder) throws IOException {
            // Standard error is merged into the output, so one reader sees all lines and the error
            // pipe cannot fill up.
            process = new ProcessBuilder("java", "-jar", Path.of("../stubs/target/server.jar").toAbsolutePath().toString())
                    .directory(folder.toFile()).redirectErrorStream(true).start();
            output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            input = new OutputStreamWriter(process.getOutputStream());
        }

        void send(String line, String expected) throws IOException {
            input.write(line + "\n");
            input.flush();
            // Lines are read and dropped until one contains the expected text, so earlier output
            // never matches a later send.
            for (String read = output.readLine(); read != null; read = output.readLine()) {
                if (read.contains(expected)) {
                    return;
                }
            }
            // Reached only when the output ends, meaning the process quit before printing the
            // expected text.
            fail("The server ended before printing: " + expected);
        }

        @Override
        public void close() throws Exception {
            input.write("stop\n");
            input.flush();
            // Draining the output up to its end keeps the process from blocking on a full pipe
            // while it shuts down; then it gets up to 30 seconds to exit.
            output.transferTo(Writer.nullWriter());
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
