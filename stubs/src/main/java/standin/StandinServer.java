// Stand-in for a Spigot server (stubs/, see README): not a Minecraft server. It holds one world in
// memory, fires the events a real server would for what is typed at its console, and does the
// host's part for plugins.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scheduler.BukkitWorker;
import org.yaml.snakeyaml.Yaml;
import standin.StandinWorld.Human;
import standin.StandinWorld.Mob;
import standin.StandinWorld.Tile;

/**
 * A stand-in Spigot server: loads plugins, ticks 20 times a second on its server thread and runs
 * console lines there. Tests use it in-process the same way: make it for a folder, load a plugin,
 * run console lines, then "stop".
 */
public final class StandinServer implements Server, PluginManager, BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;
    private static final long[] TPS_WINDOW_SECONDS = {60, 300, 900};
    private static final Set<Material> TILE_MATERIALS = Set.of(Material.CHEST, Material.FURNACE, Material.HOPPER);

    private final File folder;
    private final int maxPlayers;
    private final StandinWorld world = new StandinWorld();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final List<ArrayDeque<Long>> tickStarts = List.of(new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>());
    private final double[] tickMillis = new double[100];
    private volatile double[] tps = new double[3];
    private volatile double averageTickMillis;
    private volatile boolean running = true;
    private long currentTick;

    /**
     * Reads max-players from the folder's server.properties (default 20) and starts the server
     * thread.
     */
    public StandinServer(File folder) throws IOException {
        this.folder = folder;
        Properties properties = new Properties();
        File propertiesFile = new File(folder, "server.properties");
        if (propertiesFile.exists()) {
            try (Reader reader = Files.newBufferedReader(propertiesFile.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        this.maxPlayers = Integer.parseInt(properties.getProperty("max-players", "20").trim());
        Bukkit.setServer(this);
        new Thread(this::tickLoop, "Server thread").start();
    }

    /**
     * Runs in a server folder: loads plugins/*.jar in name order, then reads console lines until
     * "stop" or the end of input.
     */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandinServer server = new StandinServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    server.load(jar);
                } catch (IOException | ReflectiveOperationException ex) {
                    System.out.println("Could not load " + jar + ": " + ex);
                }
            }
        }
        System.out.println("Stand-in server ready: type console lines, or stop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = console.readLine()) != null) {
            server.console(line);
        }
        server.console("stop");
    }

    /**
     * Loads a plugin jar or classes folder by its plugin.yml, with data folder plugins/NAME, and
     * enables it.
     */
    public void load(File source) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IOException("no plugin.yml in " + source);
        }
        Map<String, Object> description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(this.folder, "plugins/" + name));
        this.plugins.add(plugin);
        onServerThread(() -> enablePlugin(plugin));
    }

    /**
     * Runs one console line on the server thread and waits for it. Every line first fires
     * ServerCommandEvent; a line that names nothing known prints why and changes nothing.
     */
    public void console(String line) {
        onServerThread(() -> {
            callEvent(new ServerCommandEvent(line));
            try {
                // On Spigot a cancelled ServerCommandEvent keeps the command from running; here
                // the line is executed whether or not a handler cancelled the event.
                execute(line.trim().split("\\s+"), line.trim().split("\\s+", 3));
            } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
                System.out.println("Cannot run '" + line + "': " + ex.getMessage());
            }
        });
    }

    /**
     * Ticks per second over the last 1, 5 and 15 minutes, or since start when shorter; plugins
     * find it by reflection.
     */
    public double[] getTPS() {
        return this.tps.clone();
    }

    /**
     * Mean milliseconds that the last 100 ticks took; plugins find it by reflection.
     */
    public double getAverageTickTime() {
        return this.averageTickMillis;
    }

    private void execute(String[] words, String[] withText) {
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
            case "quit" -> {
                player(words[1]);
                callEvent(new PlayerQuitEvent());
                this.world.players.remove(words[1]);
            }
            case "chat" -> {
                player(words[1]);
                CompletableFuture.runAsync(() -> callEvent(new AsyncPlayerChatEvent())).join();
            }
            case "cmd" -> {
                player(words[1]);
                callEvent(new PlayerCommandPreprocessEvent(withText[2]));
            }
            case "move" -> move(player(words[1]), new Location(Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "place" -> {
                Human player = player(words[1]);
                Tile block = new Tile(Material.valueOf(words[2]), player.location);
                BlockPlaceEvent event = new BlockPlaceEvent(block, player);
                callEvent(event);
                if (!event.isCancelled() && TILE_MATERIALS.contains(block.getType())) {
                    this.world.tiles.add(block);
                }
            }
            case "break" -> {
                Human player = player(words[1]);
                Tile block = new Tile(Material.valueOf(words[2]), player.location);
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                callEvent(event);
                if (!event.isCancelled()) {
                    this.world.tiles.removeIf(block::samePlace);
                }
            }
            case "craft" -> {
                Human player = player(words[1]);
                Material result = Material.valueOf(words[2]);
                callEvent(new CraftItemEvent(() -> new ItemStack(result), player));
            }
            case "spawn" -> {
                EntityType type = EntityType.valueOf(words[1]);
                int count = words.length > 2 ? Integer.parseInt(words[2]) : 1;
                for (int i = 0; i < count; i++) {
                    this.world.mobs.add(new Mob(type));
                }
            }
            case "kill" -> {
                EntityType type = EntityType.valueOf(words[1]);
                Player killer = words.length > 2 ? player(words[2]) : null;
                Mob mob = this.world.mobs.stream().filter(candidate -> candidate.getType() == type).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no " + type + " in the world"));
                mob.killer = killer;
                this.world.mobs.remove(mob);
                callEvent(new EntityDeathEvent(mob));
            }
            case "die" -> {
                Human player = player(words[1]);
                player.lastDamage = words.length > 2 ? new EntityDamageEvent(EntityDamageEvent.DamageCause.valueOf(words[2])) : null;
                callEvent(new PlayerDeathEvent(player));
            }
            case "chunk" -> chunk(words[1], List.of(Integer.parseInt(words[2]), Integer.parseInt(words[3])));
            case "enable" -> enablePlugin(plugin(words[1]));
            case "disable" -> disablePlugin(plugin(words[1]));
            case "stop" -> {
                for (int i = this.plugins.size() - 1; i >= 0; i--) {
                    disablePlugin(this.plugins.get(i));
                }
                this.running = false;
            }
            default -> throw new IllegalArgumentException("unknown verb " + words[0]);
        }
    }

    private void join(String name, int ping) {
        PlayerLoginEvent login = new PlayerLoginEvent(this.world.players.size() >= this.maxPlayers
                ? PlayerLoginEvent.Result.KICK_FULL : PlayerLoginEvent.Result.ALLOWED);
        callEvent(login);
        if (login.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            this.world.players.put(name, new Human(name, ping));
            callEvent(new PlayerJoinEvent());
        }
    }

    private void move(Human player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.location, to);
        callEvent(event);
        if (!event.isCancelled()) {
            player.location = to;
        }
    }

    private void chunk(String action, List<Integer> key) {
        switch (action) {
            case "load", "new" -> {
                this.world.loadedChunks.add(key);
                callEvent(new ChunkLoadEvent(action.equals("new")));
            }
            case "unload" -> {
                callEvent(new ChunkUnloadEvent());
                this.world.loadedChunks.remove(key);
            }
            default -> throw new IllegalArgumentException("unknown chunk action " + action);
        }
    }

    private Human player(String name) {
        Human player = this.world.players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("unknown player " + name);
        }
        return player;
    }

    private JavaPlugin plugin(String name) {
        return this.plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown plugin " + name));
    }

    private void onServerThread(Runnable job) {
        if (!this.running) {
            return;
        }
        FutureTask<Void> task = new FutureTask<>(job, null);
        this.jobs.add(task);
        try {
            task.get();
        } catch (ExecutionException ex) {
            throw new IllegalStateException(ex.getCause());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (this.running) {
            long start = System.nanoTime();
            this.currentTick++;
            for (Runnable job = this.jobs.poll(); job != null; job = this.jobs.poll()) {
                job.run();
            }
            for (Task task : this.tasks) {
                if (task.next <= this.currentTick) {
                    task.next += task.period;
                    try {
                        // Bukkit's scheduler logs any Throwable a task throws; here only a
                        // RuntimeException is caught, so an Error from a task ends the tick loop.
                        task.runnable.run();
                    } catch (RuntimeException ex) {
                        Logger.getLogger(task.plugin.getName()).log(Level.SEVERE, "Task failed", ex);
                    }
                }
            }
            measure(start, System.nanoTime());
            next += TICK_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    /**
     * TPS over each window is the ticks started in it over the time between the first and the
     * last of them; MSPT is the mean duration of the last 100 ticks.
     */
    private void measure(long start, long end) {
        double[] measured = new double[TPS_WINDOW_SECONDS.length];
        for (int i = 0; i < measured.length; i++) {
            ArrayDeque<Long> starts = this.tickStarts.get(i);
            starts.addLast(start);
            while (starts.peekFirst() < start - TPS_WINDOW_SECONDS[i] * 1_000_000_000L) {
                starts.removeFirst();
            }
            measured[i] = starts.size() > 1 ? (starts.size() - 1) * 1e9 / (start - starts.peekFirst()) : 0;
        }
        this.tps = measured;
        this.tickMillis[(int) (this.currentTick % this.tickMillis.length)] = (end - start) / 1e6;
        this.averageTickMillis = Arrays.stream(this.tickMillis).sum() / Math.min(this.currentTick, this.tickMillis.length);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(this.world.players.values());
    }

    @Override
    public int getMaxPlayers() {
        return this.maxPlayers;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(this.world);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit also registers non-public handler methods declared on the listener class, and it
        // refuses listeners from a disabled plugin; this looks only at public methods and does not
        // check whether the plugin is enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                this.handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
    }

    @Override
    public Plugin[] getPlugins() {
        return this.plugins.toArray(new Plugin[0]);
    }

    /**
     * Calls each handler of the event's type in priority order; a cancelled event skips the
     * handlers that ignore cancelled events. A failing handler is logged, as on a real server.
     */
    @Override
    public void callEvent(Event event) {
        // Bukkit throws IllegalStateException when an event is called on a thread that does not
        // match its asynchronous flag; this stub checks no thread, so events called from the chat
        // verb's pool thread and from the server thread both go through.
        this.handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing((Handler handler) -> handler.annotation().priority()))
                .forEach(handler -> {
                    if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                        return;
                    }
                    try {
                        handler.method().invoke(handler.listener(), event);
                    } catch (ReflectiveOperationException ex) {
                        Logger.getLogger(handler.plugin().getName()).log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), ex);
                    }
                });
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        // Spigot catches and logs an exception thrown by onEnable; here it propagates to the
        // caller, with the plugin already added to the enabled set.
        if (this.enabled.add(plugin)) {
            ((JavaPlugin) plugin).onEnable();
            callEvent(new PluginEnableEvent());
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (this.enabled.remove(plugin)) {
            callEvent(new PluginDisableEvent());
            ((JavaPlugin) plugin).onDisable();
            this.handlers.removeIf(handler -> handler.plugin() == plugin);
            this.tasks.removeIf(task -> task.plugin == plugin);
        }
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Bukkit treats a period of -1 or below as run once and rejects a task from a disabled
        // plugin; here any period below 1 becomes 1, so the task repeats every tick, and the
        // plugin's state is not checked.
        Task scheduled = new Task(plugin, task, this.currentTick + delay, Math.max(1, period));
        this.tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public List<BukkitTask> getPendingTasks() {
        return new ArrayList<>(this.tasks);
    }

    @Override
    public List<BukkitWorker> getActiveWorkers() {
        // Always empty, as this scheduler runs no asynchronous tasks; Bukkit lists a worker for
        // each asynchronous task that is running.
        return List.of();
    }

    /**
     * A registered event handler method.
     */
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    /**
     * A task that runs on the server thread every period ticks until cancelled.
     */
    private final class Task implements BukkitTask {

        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long next;

        Task(Plugin plugin, Runnable runnable, long next, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            StandinServer.this.tasks.remove(this);
        }
    }
}
