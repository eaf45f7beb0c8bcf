// Stand-in for a Spigot server's world (stubs/, see README): entities, players and tile entities in memory.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * The stand-in server's one world. Scrapes read it from other threads, so its collections are
 * concurrent; the server thread alone changes them.
 */
final class StandinWorld implements World {

    final Map<String, Human> players = new ConcurrentHashMap<>();
    final List<Mob> mobs = new CopyOnWriteArrayList<>();
    final List<Tile> tiles = new CopyOnWriteArrayList<>();
    /** Loaded chunks as (x, z) keys. */
    final Set<List<Integer>> loadedChunks = ConcurrentHashMap.newKeySet();

    StandinWorld() {
        this.loadedChunks.add(List.of(0, 0));
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> entities = new ArrayList<>(this.players.values());
        entities.addAll(this.mobs);
        return entities;
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return this.loadedChunks.stream()
                .map(key -> (Chunk) () -> this.tiles.stream().filter(tile -> tile.chunk().equals(key)).toArray(BlockState[]::new))
                .toArray(Chunk[]::new);
    }

    /**
     * A living entity other than a player.
     */
    static class Mob implements LivingEntity {

        private final EntityType type;
        Player killer;
        EntityDamageEvent lastDamage;

        Mob(EntityType type) {
            this.type = type;
        }

        @Override
        public EntityType getType() {
            return this.type;
        }

        @Override
        public EntityDamageEvent getLastDamageCause() {
            return this.lastDamage;
        }

        @Override
        public Player getKiller() {
            return this.killer;
        }
    }

    /**
     * An online player; a new one stands at (0.5, 64, 0.5).
     */
    static final class Human extends Mob implements Player {

        private final String name;
        private final int ping;
        Location location = new Location(0.5, 64, 0.5);

        Human(String name, int ping) {
            super(EntityType.PLAYER);
            this.name = name;
            this.ping = ping;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public int getPing() {
            return this.ping;
        }
    }

    /**
     * A block at a position, also serving as a tile entity's state.
     */
    static final class Tile implements Block, BlockState {

        private final Material type;
        private final List<Integer> position;

        Tile(Material type, Location location) {
            this.type = type;
            this.position = List.of(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }

        @Override
        public Material getType() {
            return this.type;
        }

        boolean samePlace(Tile other) {
            return this.position.equals(other.position);
        }

        List<Integer> chunk() {
            return List.of(this.position.get(0) >> 4, this.position.get(2) >> 4);
        }
    }
}
