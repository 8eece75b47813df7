// Stand-in server (stubs/): loads the plug-in from plugin.yml, registers a Vault economy, and drives the
// plug-in from console lines (players, commands, menu clicks, chat, placeholders). It does the host's part only.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    final PrintStream out;
    private final Path folder;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Queue<Runnable> mainThread = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService async = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "async-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Bank bank = new Bank();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("console: " + org.bukkit.ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String node) {
            // The console passes every node here, even one whose plugin.yml default is false; in
            // Bukkit the console counts as an op, and such a node still needs to be granted.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private Map<String, Map<String, Object>> permissions;
    private JavaPlugin plugin;
    private boolean enabled;

    public StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Starts in the folder given as the first argument (default run/) and reads console lines from stdin. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && server.execute(line.stripLeading()); line = in.readLine()) {
            // Each line has run.
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, spec) -> {
            PluginCommand command = new PluginCommand();
            commands.put(label, command);
            ((List<String>) spec.getOrDefault("aliases", List.of())).forEach(alias -> commands.put(alias, command));
        });
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, folder.resolve("plugins").resolve(name).toFile(), logger);
        enabled = true;
        plugin.onEnable();
        runMainThreadTasks();
        out.println(enabled ? name + " enabled" : name + " is disabled");
    }

    public void stop() throws InterruptedException {
        async.shutdownNow();
        async.awaitTermination(5, TimeUnit.SECONDS);
        disablePlugin(plugin);
        out.println("Server stopped");
    }

    /** Runs one console line, then the main-thread tasks it queued; false on stop. */
    public boolean execute(String line) {
        String[] words = line.split(" ", -1);
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    players.put(words[1], new StandInPlayer(this, words[1], words.length > 2 && words[2].equals("op")));
                    out.println(words[1] + " joined");
                }
                case "perm" -> player(words[1]).granted.add(words[2]);
                case "give" -> {
                    StandInInventory inventory = player(words[1]).inventory;
                    inventory.setItem(inventory.firstEmpty(), new ItemStack(Material.valueOf(words[2]),
                            words.length > 3 ? Integer.parseInt(words[3]) : 1));
                }
                case "inv" -> {
                    out.println(words[1] + " inventory:");
                    player(words[1]).inventory.print(out, words[1]);
                }
                case "eco" -> bank.depositPlayer(player(words[1]), Double.parseDouble(words[2]));
                case "bal" -> out.println(words[1] + " balance " + bank.balance(player(words[1]).getUniqueId()));
                case "tab" -> out.println("completions: " + dispatch(player(words[1]), rest(line, 2), true));
                case "click" -> {
                    StandInPlayer player = player(words[1]);
                    String click = words.length > 3 ? words[3] : "left";
                    if (player.openMenu == null) {
                        out.println(words[1] + " has no menu open");
                    } else {
                        fire(new InventoryClickEvent(player, player.openMenu, Integer.parseInt(words[2]),
                                click.equals("right"), click.equals("shift")));
                    }
                }
                case "chat" -> {
                    // The chat event is fired on the console thread and finishes before the line
                    // is printed, whereas Bukkit fires AsyncPlayerChatEvent off the main thread.
                    AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player(words[1]), rest(line, 2));
                    fire(event);
                    if (!event.isCancelled()) {
                        out.println("<" + words[1] + "> " + event.getMessage());
                    }
                }
                case "papi" -> out.println(PlaceholderAPI.setPlaceholders(player(words[1]), rest(line, 2)));
                default -> {
                    if (line.startsWith("/")) {
                        dispatch(console, line, false);
                    } else if (words.length > 1 && words[1].startsWith("/")) {
                        dispatch(player(words[0]), rest(line, 1), false);
                    } else {
                        out.println("Unknown console line: " + line);
                    }
                }
            }
            runMainThreadTasks();
        } catch (Exception e) {
            out.println("Error: " + e);
        }
        return true;
    }

    private List<String> dispatch(CommandSender sender, String text, boolean tab) {
        // A command drops trailing empty words; completion keeps them, as a server does.
        String[] words = text.substring(1).split(" ", tab ? -1 : 0);
        PluginCommand command = enabled ? commands.get(words[0].toLowerCase()) : null;
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            out.println("Unknown command: " + text);
        } else if (tab) {
            return command.tabComplete(sender, words[0], args);
        } else {
            command.execute(sender, words[0], args);
        }
        return List.of();
    }

    private static String rest(String line, int skip) {
        String[] parts = line.split(" ", skip + 1);
        return parts.length > skip ? parts[skip] : "";
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " has not joined");
        }
        return player;
    }

    private void runMainThreadTasks() {
        for (Runnable task = mainThread.poll(); task != null; task = mainThread.poll()) {
            task.run();
        }
    }

    private void fire(Object event) throws Exception {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (enabled && handler.getValue().getParameterTypes()[0].isInstance(event)) {
                handler.getValue().invoke(handler.getKey(), event);
            }
        }
    }

    /** A node declared in plugin.yml takes its default (true, false, op, not op); any other is op-only. */
    boolean permissionDefault(String node, boolean op) {
        // The children lists of plugin.yml nodes are ignored, so granting a parent node does not
        // grant its children as it does in Bukkit.
        Map<String, Object> declared = permissions.get(node);
        return switch (String.valueOf(declared == null ? "op" : declared.get("default"))) {
            case "true" -> true;
            case "false" -> false;
            // Only the exact spelling "not op" is recognised; other spellings Bukkit accepts, such
            // as !op, fall through to op-only here.
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner argument is ignored, and the size is not checked, while Bukkit rejects a chest
        // size that is not a multiple of 9.
        return new StandInInventory(size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // getMethods sees only public methods, so a private or protected @EventHandler is never
        // called here. Bukkit also scans declared methods, and it checks that the method takes
        // exactly one event.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                method.setAccessible(true);
                handlers.add(Map.entry(listener, method));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority()));
    }

    @Override
    public void disablePlugin(Plugin owner) {
        if (enabled) {
            enabled = false;
            // Only onDisable runs here; Bukkit also cancels the plug-in's scheduled tasks and
            // unregisters its listeners. An async timer therefore keeps running until stop shuts
            // the executor down.
            plugin.onDisable();
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        // This is a fixed answer: Vault and PlaceholderAPI always count as enabled and any other
        // name never does, whatever is installed.
        return name.equals("Vault") || name.equals("PlaceholderAPI");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return service == Economy.class ? new RegisteredServiceProvider<>((T) bank) : null;
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        // The task does not wait for a tick. It runs right after the current console line, or at
        // the end of start, and a task queued by another task runs in the same drain.
        mainThread.add(task);
        return new BukkitTask() {
        };
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        // All timers share one thread, so async tasks here never overlap as they can on Bukkit's
        // pool. The returned task is not linked to the scheduled one and cannot cancel it.
        async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() {
        };
    }

    /** The Vault economy stand-in: a balance a player, named "Money". */
    private static final class Bank implements Economy {
        private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();

        @Override
        public String getName() {
            return "Money";
        }

        String balance(UUID player) {
            return balances.getOrDefault(player, BigDecimal.ZERO).stripTrailingZeros().toPlainString();
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            BigDecimal balance = balances.getOrDefault(player.getUniqueId(), BigDecimal.ZERO);
            if (BigDecimal.valueOf(amount).compareTo(balance) > 0) {
                return new EconomyResponse(false, "Insufficient funds");
            }
            balances.put(player.getUniqueId(), balance.subtract(BigDecimal.valueOf(amount)));
            return new EconomyResponse(true, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            balances.merge(player.getUniqueId(), BigDecimal.valueOf(amount), BigDecimal::add);
            return new EconomyResponse(true, null);
        }
    }
}
