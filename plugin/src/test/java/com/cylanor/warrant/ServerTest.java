package com.cylanor.warrant;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** A test on the stand-in server, whose folder holds the built Warrant.jar in its plugins folder. */
abstract class ServerTest {
    @TempDir
    Path folder;
    StandInServer server;

    @AfterEach
    void stopServer() {
        // Null if start never ran or threw before the server was built.
        if (server != null) {
            server.stop();
        }
    }

    void start() throws IOException {
        start(host -> {});
    }

    /** beforeLoad runs before Warrant is enabled, e.g. to stand in for LuckPerms or Vault. */
    void start(Consumer<StandInServer> beforeLoad) throws IOException {
        install(folder);
        server = new StandInServer(folder.toFile());
        beforeLoad.accept(server);
        server.loadPlugins();
    }

    /** The server's offline-mode id of a player name. */
    static String id(String name) {
        // Version 3 (MD5) UUID of "OfflinePlayer:" plus the name, the id an offline-mode server
        // gives that player.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Puts Warrant.jar into the server folder's plugins, with bStats off so nothing leaves the machine. */
    static void install(Path folder) throws IOException {
        Path bStats = Files.createDirectories(folder.resolve("plugins/bStats"));
        Files.writeString(bStats.resolve("config.yml"), "enabled: false\n");
        // The source path is relative to the working directory, so tests must run from the plugin
        // module after Warrant.jar is built. Without REPLACE_EXISTING, a second install into the
        // same folder throws.
        Files.copy(Path.of("target/Warrant.jar"), folder.resolve("plugins/Warrant.jar"));
    }
}
