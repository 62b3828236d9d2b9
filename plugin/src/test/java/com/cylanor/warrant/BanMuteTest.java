/*
 * Drives the ban and mute commands through the server's console lines and checks the printed
 * output. Each test starts a fresh server, issues punishments as the console, then simulates
 * joins, chat and commands. It asserts on the messages the plugin prints, from issuance and
 * broadcast to refusal at login and muted chat, and on what /punish history reports.
 */
package com.cylanor.warrant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /ban, /tempban, /mute, /tempmute and their enforcement at login, in chat and for commands. */
class BanMuteTest extends ServerTest {
    @BeforeEach
    void begin() throws IOException {
        start();
    }

    @Test
    void banKicksTheOnlineTargetAndRefusesTheirNextJoin() {
        server.run("join Alice");
        server.run("ban Alice griefing");
        server.await("[console] Issued a ban to Alice.");
        server.await("Alice was banned by Console until permanent: griefing");
        server.await("Alice was kicked: You are banned");
        // The second join shows the ban is enforced at login, beyond the kick when it was issued.
        server.run("join Alice");
        server.await("Alice could not join: You are banned");
        server.run("ban Alice again");
        server.await("[console] Alice is already banned.");
        // A name that has never joined is refused, so targets must have played once.
        server.run("ban Nobody griefing");
        server.await("[console] Nobody has never played on this server.");
    }

    @Test
    void tempbanStopsRefusingOnceExpired() throws InterruptedException {
        server.run("join Bob");
        // Bob is offline when banned, so only the login check can enforce it.
        server.run("quit Bob");
        // A duration that cannot be read still answers the console; only the prefix is awaited
        // because the exact message is not fixed here.
        server.run("tempban Bob soon");
        server.await("[console] ");
        server.run("tempban Bob 2s");
        server.await("Issued a ban to Bob");
        server.run("join Bob");
        server.await("Bob could not join");
        // The ban lasts 2 s, and the extra 100 ms makes sure it has expired before Bob joins
        // again.
        Thread.sleep(2_100);
        server.run("join Bob");
        server.await("Bob joined");
        server.run("punish history Bob");
        server.await(") expired");
    }

    @Test
    void muteSilencesChatAndBlockedCommandsAgainAfterRejoin() {
        server.run("join Carol");
        server.run("mute Carol spam");
        server.await("Issued a mute to Carol");
        // Two rounds with a quit and rejoin show that the mute still holds after the player's
        // session is rebuilt.
        for (int round = 0; round < 2; round++) {
            server.run("chat Carol hello");
            server.await("[Carol] You are muted until permanent: spam");
            server.run("Carol /msg Dave hi");
            server.await("[Carol] You are muted");
            // An unblocked command passes through to the server, which answers Unknown command.
            server.run("Carol /help");
            server.await("Unknown command");
            server.run("quit Carol");
            server.run("join Carol");
            server.await("Carol joined");
        }
        assertFalse(server.output().contains("<Carol> hello"));
    }

    @Test
    void tempmuteEndsWithItsExpiry() throws InterruptedException {
        server.run("join Dave");
        server.run("tempmute Dave 1s spam");
        server.await("Issued a mute to Dave");
        Thread.sleep(1_100);
        server.run("chat Dave hello");
        server.await("<Dave> hello");
    }

    @Test
    void silentSwitchWorksBeforeAndAfterTheReasonAndIsNotStored() {
        server.run("join Erin");
        server.run("join Finn");
        // The switch comes before the reason for Erin and after it for Finn. History shows each
        // reason without the switch, and no broadcast line appears.
        server.run("mute Erin -s spam");
        server.await("Issued a mute to Erin");
        server.run("mute Finn flood --silent");
        server.await("Issued a mute to Finn");
        server.run("punish history Erin");
        server.await("mute by Console: spam (until permanent) active");
        server.run("punish history Finn");
        server.await("mute by Console: flood (until permanent) active");
        assertTrue(server.output().stream().noneMatch(line -> line.contains("was muted by")));
    }

    @Test
    void storageFailureReachesTheSender() {
        server.run("join Gus");
        // 300 characters exceed the reason column's 255, so the insert fails and the sender gets
        // the generic failure message.
        server.run("ban Gus " + "x".repeat(300));
        server.await("[console] The command failed; see the server log.");
    }
}
