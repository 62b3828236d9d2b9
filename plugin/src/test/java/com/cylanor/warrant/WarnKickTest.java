package com.cylanor.warrant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /warn with its delivery, and /kick. */
class WarnKickTest extends ServerTest {
    @BeforeEach
    void begin() throws IOException {
        start();
    }

    @Test
    void warningIsShownAtOnceWhenOnlineElseAtTheNextJoinOnly() {
        // The word after the name is a permission for that player, here letting Mod use /warn.
        server.run("join Mod warrant.warn");
        server.run("join Alice");
        server.run("join Bob");
        // Bob is offline when warned, so delivery waits for his next join.
        server.run("quit Bob");
        server.run("Mod /warn Alice spam");
        server.await("[Alice] You were warned by Mod: spam");
        server.run("warn Bob afk");
        server.await("[console] Bob was warned by Console: afk");
        server.run("join Bob");
        server.await("[Bob] You were warned by Console: afk");
        server.run("quit Bob");
        server.run("join Bob");
        server.await("Bob joined");
        // The rejoin must not repeat it: exactly one warning line for Bob in all output.
        assertEquals(1, server.output().stream().filter(line -> line.startsWith("[Bob] You were warned")).count());
    }

    @Test
    void kickDisconnectsWithTheReasonAndIsRecorded() {
        server.run("join Carol");
        server.run("kick Carol rude");
        server.await("Carol was kicked: You were kicked by Console: rude");
        server.run("punish history Carol");
        server.await("kick by Console: rude");
    }

    @Test
    void exemptOnlineTargetIsRefused() {
        server.run("join Dave warrant.exempt");
        server.run("kick Dave rude");
        server.await("[console] Dave is exempt from punishment.");
    }
}
