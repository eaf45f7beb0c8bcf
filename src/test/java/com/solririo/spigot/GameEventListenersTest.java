package com.solririo.spigot;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Game events typed at the stand-in server's console, counted by the plugin's listeners.
 */
class GameEventListenersTest {

    /**
     * JUnit supplies an empty directory that serves as the server folder and holds the plugin's
     * config.yml.
     */
    @TempDir
    Path folder;

    @Test
    void blocksAreCountedByMaterialAndByPlayer() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            run.server.console("join Steve");
            run.server.console("place Steve CHEST");
            run.server.console("break Steve STONE");
            run.server.console("break Steve STONE");
            // Two breaks of STONE give 2 and one CHEST placement gives 1 in both the per-material
            // and the per-player series. The labels are expected in lowercase, "steve" and
            // "stone", although the console used "Steve" and "STONE".
            run.expect("spigot_blocks_placed_total{material=\"chest\"} 1",
                    "spigot_blocks_placed_by_player_total{player=\"steve\",material=\"chest\"} 1",
                    "spigot_blocks_broken_total{material=\"stone\"} 2",
                    "spigot_blocks_broken_by_player_total{player=\"steve\",material=\"stone\"} 2");
        }
    }

    @Test
    void chatIsCountedUnlessCancelled() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            run.server.console("join Steve");
            run.server.console("chat Steve hello");
            // The cancelling listener is registered only after "hello" was sent, so that message
            // counts, and the expected total of 1 means the cancelled "muted" message is not
            // counted.
            run.server.registerEvents(new Listener() {
                @EventHandler(priority = EventPriority.LOW)
                public void cancel(AsyncPlayerChatEvent event) {
                    event.setCancelled(true);
                }
            }, run.server.getPlugins()[0]);
            run.server.console("chat Steve muted");
            run.expect("spigot_chat_messages_total 1");
        }
    }

    @Test
    void movesWithinOneBlockCountOnlyWhenConfigured() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            run.server.console("join Steve");
            run.server.console("move Steve 0.9 64 0.9");
            run.server.console("move Steve 5.5 64 0.5");
            // Under the default settings the move to 0.9 64 0.9 is not counted while the move to
            // 5.5 64 0.5 is, so a total of 1 shows block-change-only counting is on unless turned
            // off.
            run.expect("spigot_player_movements_total 1", "spigot_player_movements_by_player_total{player=\"steve\"} 1");
        }
        // The second run rewrites config.yml in the same folder with the setting off, so the
        // single within-block move now counts.
        try (PluginRun run = PluginRun.withConfig(this.folder, "movement.count_block_changes_only", false)) {
            run.server.console("join Steve");
            run.server.console("move Steve 0.9 64 0.9");
            run.expect("spigot_player_movements_total 1", "spigot_player_movements_by_player_total{player=\"steve\"} 1");
        }
    }

    @Test
    void joinsQuitsAndRefusedLoginsAreCounted() throws Exception {
        // Written before the run starts, max-players=1 makes Alex's join fail while Steve is
        // online. The join counter stays at 1, and the refusal is counted as a failed login with
        // reason kick_full.
        Files.writeString(this.folder.resolve("server.properties"), "max-players=1\n");
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            run.server.console("join Steve");
            run.server.console("join Alex");
            run.server.console("quit Steve");
            run.expect("spigot_players_joined_total 1", "spigot_players_quit_total 1",
                    "spigot_player_logins_failed_total{reason=\"kick_full\"} 1");
        }
    }

    @Test
    void commandsAreCountedBySourceAndCancelledOnesAsBlocked() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            run.server.console("join Steve");
            run.server.console("cmd Steve /tp Alex");
            // A bare slash carries no command name, and it is expected under the label "unknown".
            run.server.console("cmd Steve /");
            // Registered after the first two commands, this LOWEST-priority listener cancels only
            // "/op Steve". That command is still counted as executed and is also counted as
            // blocked.
            run.server.registerEvents(new Listener() {
                @EventHandler(priority = EventPriority.LOWEST)
                public void cancel(PlayerCommandPreprocessEvent event) {
                    event.setCancelled(true);
                }
            }, run.server.getPlugins()[0]);
            run.server.console("cmd Steve /op Steve");
            run.expect("spigot_commands_executed_total{command=\"tp\",source=\"player\"} 1",
                    "spigot_commands_executed_total{command=\"unknown\",source=\"player\"} 1",
                    "spigot_commands_executed_total{command=\"op\",source=\"player\"} 1",
                    "spigot_commands_blocked_total{command=\"op\"} 1",
                    "spigot_commands_executed_total{command=\"cmd\",source=\"console\"} 3");
            // Checks that "/tp", sent before the cancelling listener existed, was not counted as
            // blocked.
            assertFalse(run.metrics().contains("spigot_commands_blocked_total{command=\"tp\"} 1"));
        }
    }

    @Test
    void chunkLoadsUnloadsAndGenerationsAreCounted() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            run.server.console("chunk load 1 0");
            run.server.console("chunk new 2 0");
            run.server.console("chunk unload 1 0");
            // Both "load" and "new" add a chunk load, giving 2, while only "new" adds a generated
            // chunk.
            run.expect("spigot_chunk_loads_total 2", "spigot_chunks_generated_total 1", "spigot_chunk_unloads_total 1");
        }
    }

    @Test
    void craftedItemsAreCountedByMaterialAndByPlayer() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            run.server.console("join Steve");
            run.server.console("craft Steve STICK");
            run.expect("spigot_items_crafted_total{material=\"stick\"} 1",
                    "spigot_items_crafted_by_player_total{player=\"steve\",material=\"stick\"} 1");
        }
    }

    @Test
    void killsAreCountedByKillerAndDeathsByCause() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            run.server.console("join Steve");
            run.server.console("spawn ZOMBIE 2");
            run.server.console("kill ZOMBIE Steve");
            run.server.console("kill ZOMBIE");
            run.server.console("die Steve FALL");
            run.server.console("die Steve");
            // A zombie killed by Steve carries his name as killer, and one with no killer carries
            // the literal label "null". Both of Steve's deaths count as player entities with a
            // null killer, and the death without a given cause is labelled "unknown".
            run.expect("spigot_entities_killed_total{entity=\"zombie\",killer=\"steve\"} 1",
                    "spigot_entities_killed_total{entity=\"zombie\",killer=\"null\"} 1",
                    "spigot_entities_killed_total{entity=\"player\",killer=\"null\"} 2",
                    "spigot_player_deaths_total{cause=\"fall\"} 1",
                    "spigot_player_deaths_total{cause=\"unknown\"} 1");
        }
    }
}
