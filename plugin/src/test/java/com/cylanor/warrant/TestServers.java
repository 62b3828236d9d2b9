package com.cylanor.warrant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import standin.StandInServer;

/** Starts the stand-in server in a folder, with the built Warrant.jar in its plugins folder. */
final class TestServers {
    private TestServers() {
    }

    static StandInServer start(Path folder) throws IOException {
        return start(folder, server -> {});
    }

    /** beforeLoad runs before Warrant is enabled, e.g. to stand in for LuckPerms or Vault. */
    static StandInServer start(Path folder, Consumer<StandInServer> beforeLoad) throws IOException {
        install(folder);
        StandInServer server = new StandInServer(folder.toFile());
        beforeLoad.accept(server);
        server.loadPlugins();
        return server;
    }

    /** Puts Warrant.jar into the server folder's plugins, with bStats off so nothing leaves the machine. */
    static void install(Path folder) throws IOException {
        Path bStats = Files.createDirectories(folder.resolve("plugins/bStats"));
        Files.writeString(bStats.resolve("config.yml"), "enabled: false\n");
        Files.copy(Path.of("target/Warrant.jar"), folder.resolve("plugins/Warrant.jar"));
    }
}
