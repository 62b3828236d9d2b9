/*
 * Checks lifting bans and mutes and the history listing through console commands on a fresh
 * server. The first test imports a vanilla ban, lifts it, adds a warning and reads both back
 * newest first. The second shows an unmute takes effect in chat without a rejoin.
 */
package com.cylanor.warrant;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /unban, /unmute and /punish history. */
class RevokeHistoryTest extends ServerTest {
    @BeforeEach
    void begin() throws IOException {
        start();
    }

    @Test
    void unbanLetsTheImportedBanTargetJoinAndHistoryShowsEveryRecord() throws IOException {
        // The ban is written before the import, and Alice is online, so the import kicks her.
        Files.writeString(folder.resolve("banned-players.json"), "[{\"uuid\": \"" + id("Alice") + "\", \"name\": \"Alice\","
                + " \"created\": \"2020-01-01 10:00:00 +0000\", \"source\": \"Server\", \"expires\": \"forever\","
                + " \"reason\": \"old grief\"}]");
        server.run("join Alice");
        server.run("punish import vanilla");
        server.await("Alice was kicked");
        server.run("unban Alice appealed");
        server.await("[console] Lifted Alice's ban.");
        server.run("join Alice");
        server.await("Alice joined");
        // A second unban finds no active ban, since the first one set revoked_at.
        server.run("unban Alice");
        server.await("[console] Alice has no active ban.");
        server.run("warn Alice spam");
        server.await("[Alice] You were warned");
        server.run("punish history Alice");
        server.await("[console] History of Alice:");
        // The warning is listed before the ban because history sorts by issue time, newest first,
        // and the imported ban carries an old creation time.
        server.await("warn by Console: spam (until permanent) active");
        server.await("ban by Console: old grief (until permanent) revoked by Console: appealed");
    }

    @Test
    void unmuteLetsTheOnlinePlayerChatAtOnce() {
        server.run("join Bob");
        server.run("punish history Bob");
        server.await("[console] Bob has no punishments.");
        server.run("mute Bob spam");
        server.await("Issued a mute to Bob");
        server.run("chat Bob hello");
        server.await("[Bob] You are muted");
        server.run("unmute Bob");
        server.await("[console] Lifted Bob's mute.");
        // The chat is accepted right away, with no rejoin between the unmute and the message.
        server.run("chat Bob hello");
        server.await("<Bob> hello");
    }
}
