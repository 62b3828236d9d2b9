/*
 * Checks how offline players are tested for warrant.exempt, with LuckPerms or Vault registered as
 * a service before Warrant enables, or with neither. Each provider answers true only for Eve. The
 * shared assertion bans the offline Eve and Frank and expects Eve to be refused and Frank to be
 * banned.
 */
package com.cylanor.warrant;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

/** Offline exemption through LuckPerms, else Vault, else nobody is exempt. */
class ExemptionTest extends ServerTest {
    @Test
    void luckPermsDecidesForOfflinePlayers() throws IOException {
        // Each nested proxy returns the next level. The UserManager level gets the player id as
        // its first argument and returns a completed future. The deepest level compares the
        // permission string and turns the boolean into a Tristate.
        start(host -> Bukkit.getServer().getServicesManager().register(LuckPerms.class,
                answer(LuckPerms.class, users -> answer(UserManager.class, load -> CompletableFuture.completedFuture(
                        answer(User.class, cached -> answer(CachedDataManager.class, data -> answer(CachedPermissionData.class,
                                check -> Tristate.of(Bukkit.getOfflinePlayer((UUID) load).getName().equals("Eve")
                                        && check.equals("warrant.exempt")))))))),
                host.addPlugin("LuckPerms"), ServicePriority.Normal));
        assertOfflineEveExemptAndFrankNot();
    }

    @Test
    void vaultDecidesWithoutLuckPerms() throws IOException {
        // Only this overload of playerHas is overridden, and it grants the node to Eve alone.
        start(host -> Bukkit.getServer().getServicesManager().register(Permission.class, new Permission() {
            @Override
            public boolean playerHas(String world, OfflinePlayer player, String permission) {
                return player.getName().equals("Eve") && permission.equals("warrant.exempt");
            }
        }, host.addPlugin("Vault"), ServicePriority.Normal));
        assertOfflineEveExemptAndFrankNot();
    }

    @Test
    void nobodyOfflineIsExemptWithNeither() throws IOException {
        start();
        // Eve holds the node only while online. With no provider registered, nothing answers for
        // her offline, so the ban goes through.
        server.run("join Eve warrant.exempt");
        server.run("quit Eve");
        server.run("ban Eve griefing");
        server.await("[console] Issued a ban to Eve.");
    }

    private void assertOfflineEveExemptAndFrankNot() {
        // Both players join and quit so they are known but offline; a name that never played would
        // be refused first.
        for (String name : new String[] {"Eve", "Frank"}) {
            server.run("join " + name);
            server.run("quit " + name);
        }
        server.run("ban Eve griefing");
        server.await("[console] Eve is exempt from punishment.");
        server.run("ban Frank griefing");
        server.await("[console] Issued a ban to Frank.");
    }

    /** A stand-in for one LuckPerms API interface: every method answers from its first argument. */
    private static <T> T answer(Class<T> type, Function<Object, Object> answer) {
        // Every method call, including Object methods, goes to the same function. A call with no
        // arguments passes null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, arguments) -> answer.apply(arguments == null ? null : arguments[0])));
    }
}
