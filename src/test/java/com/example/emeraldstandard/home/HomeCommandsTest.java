/*
 * Exercises named homes: /sethome stores the player's position under a name, /home teleports back
 * to it, and list, delete and tab completion read the same store. Each test starts its own server
 * on the temp directory and stops it in finally. The first test then starts a second server on the
 * same directory to show the homes survive a restart.
 */
package com.example.emeraldstandard.home;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class HomeCommandsTest {
    @TempDir
    File dir;

    @Test
    void setTeleportListDeleteAndComplete() {
        StandInServer server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        try {
            server.run("join Alice");
            server.run("tp Alice world 10 64 10");
            // Only the first word is kept and it is lowercased, so 'My Base' becomes 'my'.
            assertTrue(server.run("Alice /sethome My Base").contains("Home 'my' set"));
            // With no name, the home is saved as 'default' at the same spot.
            server.run("Alice /sethome");
            // Moving to another world first shows that the teleport crosses worlds and restores
            // the exact saved coordinates.
            server.run("tp Alice world_nether 1 70 2");
            assertTrue(server.run("Alice /home my").contains("Teleported to home 'my'."));
            assertTrue(server.run("where Alice").contains("world 10.0 64.0 10.0"));
            assertTrue(server.run("Alice /home list").contains("Homes: default, my"));
            // Completion offers the subcommands before the home names.
            assertTrue(server.run("tab Alice /home ").contains("list, delete, default, my"));
            assertTrue(server.run("Alice /home delete my").contains("Deleted home 'my'."));
            assertTrue(server.run("Alice /home my").contains("You do not have a home named 'my'."));
            // A second delete reports not found.
            assertTrue(server.run("Alice /home delete my").contains("Home 'my' not found."));
        } finally {
            server.stop();
        }
        // Homes are kept in homes.yml across restarts.
        StandInServer again = StandInServer.start(EmeraldStandardPlugin.class, dir);
        try {
            again.run("join Alice");
            assertTrue(again.run("Alice /home").contains("Teleported to home 'default'."));
        } finally {
            again.stop();
        }
    }

    @Test
    void legacyDefaultHomeIsMigratedAndStaysDeleted() throws Exception {
        File homes = new File(dir, "plugins/EmeraldStandard/homes.yml");
        homes.getParentFile().mkdirs();
        // The same name-based UUID that StandInServer gives an offline player named Alice, so the
        // old entry is keyed to her.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        // The old layout keeps one location directly under the UUID with no home name; it is read
        // as the home 'default'.
        Files.writeString(homes.toPath(), "homes:\n  " + alice + ":\n    world: world\n    x: 5.0\n    y: 64.0\n    z: 5.0\n");
        StandInServer server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        try {
            server.run("join Alice");
            assertTrue(server.run("Alice /home").contains("Teleported to home 'default'."));
            assertTrue(server.run("Alice /home delete default").contains("Deleted home 'default'."));
            // Once deleted, the migrated home is not recreated during the session.
            assertTrue(server.run("Alice /home").contains("You do not have a home named 'default'."));
        } finally {
            server.stop();
        }
    }
}
