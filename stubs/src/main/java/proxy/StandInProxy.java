// Stand-in for the BungeeCord proxy, which no registry serves: it loads plugins/*.jar with the API's own
// PluginManager, takes its players from the arguments and its commands from standard input. No network.
package proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Scheduler scheduler = new Scheduler();
    private final File pluginsFolder = new File("plugins");
    private final CommandSender console = object(CommandSender.class, (o, m, a) -> switch (m.getName()) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage" -> print(a[0]);
        default -> unsupported(m.getName());
    });
    /**
     * Command logging is fixed off here and any other config getter throws, unlike BungeeCord,
     * whose ProxyConfig answers from the proxy's configuration.
     */
    private final ProxyConfig config = object(ProxyConfig.class, (o, m, a) -> m.getName().equals("isLogCommands") ? false : unsupported(m.getName()));
    private PluginManager pluginManager;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        for (String arg : args)
            proxy.addPlayer(arg);
        proxy.pluginManager = new PluginManager(proxy);
        proxy.pluginsFolder.mkdirs();
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("end"); line = in.readLine()) {
            int colon = line.indexOf(": /");
            ProxiedPlayer player = colon > 0 ? proxy.players.get(line.substring(0, colon)) : null;
            CommandSender sender = player != null ? player : proxy.console;
            if (!proxy.pluginManager.dispatchCommand(sender, player != null ? line.substring(colon + 3) : line))
                System.out.println("No command takes: " + line);
        }
        for (Plugin plugin : proxy.pluginManager.getPlugins())
            plugin.onDisable();
        proxy.scheduler.executor.shutdownNow();
    }

    // NAME@SERVER or NAME@SERVER:perm1,perm2
    private void addPlayer(String arg) {
        String[] nameAndRest = arg.split("@", 2);
        String[] serverAndPermissions = nameAndRest[1].split(":", 2);
        String name = nameAndRest[0];
        List<String> permissions = serverAndPermissions.length > 1 ? Arrays.asList(serverAndPermissions[1].split(",")) : List.of();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerInfo info = object(ServerInfo.class, (o, m, a) -> m.getName().equals("getName") ? serverAndPermissions[0] : unsupported(m.getName()));
        Server server = object(Server.class, (o, m, a) -> m.getName().equals("getInfo") ? info : unsupported(m.getName()));
        players.put(name, object(ProxiedPlayer.class, (o, m, a) -> switch (m.getName()) {
            case "getName", "getDisplayName" -> name;
            case "getServer" -> server;
            case "hasPermission" -> permissions.contains(a[0]);
            case "getUUID" -> uuid.toString();
            case "getUniqueId" -> uuid;
            // The ping is fixed at 0 and the locale is the JVM's default, unlike BungeeCord, which
            // reports the measured ping and the locale the client sent.
            case "getPing" -> 0;
            case "getLocale" -> Locale.getDefault();
            case "sendMessage" -> print("[" + name + "] " + a[0]);
            default -> unsupported(m.getName());
        }));
    }

    private static <T> T object(Class<T> type, InvocationHandler handler) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Object print(Object text) {
        System.out.println(text);
        return null;
    }

    private static Object unsupported(String member) {
        throw new UnsupportedOperationException(member);
    }

    private static class Scheduler implements TaskScheduler {
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
        final AtomicInteger ids = new AtomicInteger();

        class Task implements ScheduledTask {
            final int id = ids.incrementAndGet();
            final Plugin owner;
            final Runnable task;
            ScheduledFuture<?> future;

            Task(Plugin owner, Runnable task) {
                this.owner = owner;
                this.task = task;
            }

            public int getId() { return id; }
            public Plugin getOwner() { return owner; }
            public Runnable getTask() { return task; }

            public void cancel() {
                future.cancel(false);
                tasks.remove(id);
            }
        }

        private ScheduledTask add(Task task, ScheduledFuture<?> future) {
            task.future = future;
            tasks.put(task.id, task);
            return task;
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            Task scheduled = new Task(owner, task);
            return add(scheduled, executor.schedule(() -> { tasks.remove(scheduled.id); task.run(); }, delay, unit));
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            return add(new Task(owner, task), executor.scheduleAtFixedRate(task, delay, period, unit));
        }

        public void cancel(int id) {
            Task task = tasks.get(id);
            if (task != null)
                task.cancel();
        }

        public void cancel(ScheduledTask task) {
            task.cancel();
        }

        public int cancel(Plugin plugin) {
            int cancelled = 0;
            for (Task task : tasks.values())
                if (task.owner == plugin) {
                    task.cancel();
                    cancelled++;
                }
            return cancelled;
        }

        /**
         * runAsync throws here, unlike BungeeCord, which runs the task on a worker thread.
         */
        public ScheduledTask runAsync(Plugin owner, Runnable task) { throw new UnsupportedOperationException("runAsync"); }
        public Unsafe unsafe() { throw new UnsupportedOperationException("unsafe"); }
    }

    public Logger getLogger() { return logger; }
    public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsole() { return console; }
    public File getPluginsFolder() { return pluginsFolder; }
    public TaskScheduler getScheduler() { return scheduler; }
    public int getOnlineCount() { return players.size(); }
    /**
     * No command is ever disabled here, unlike BungeeCord, which reads the disabled commands from
     * its configuration.
     */
    public Collection<String> getDisabledCommands() { return List.of(); }
    public ProxyConfig getConfig() { return config; }
    /**
     * Returns the key unchanged and ignores the arguments, unlike BungeeCord, which looks the key
     * up in its message bundle and formats it with them.
     */
    public String getTranslation(String name, Object... args) { return name; }

    public String getName() { throw new UnsupportedOperationException("getName"); }
    public String getVersion() { throw new UnsupportedOperationException("getVersion"); }
    public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException("getPlayer"); }
    public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException("getPlayer"); }
    public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException("getServers"); }
    public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException("getServerInfo"); }
    public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException("getConfigurationAdapter"); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException("setConfigurationAdapter"); }
    public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException("getReconnectHandler"); }
    public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException("setReconnectHandler"); }
    public void stop() { throw new UnsupportedOperationException("stop"); }
    public void stop(String reason) { throw new UnsupportedOperationException("stop"); }
    public void registerChannel(String channel) { throw new UnsupportedOperationException("registerChannel"); }
    public void unregisterChannel(String channel) { throw new UnsupportedOperationException("unregisterChannel"); }
    public Collection<String> getChannels() { throw new UnsupportedOperationException("getChannels"); }
    public String getGameVersion() { throw new UnsupportedOperationException("getGameVersion"); }
    public int getProtocolVersion() { throw new UnsupportedOperationException("getProtocolVersion"); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException("constructServerInfo"); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException("constructServerInfo"); }
    public void broadcast(String message) { throw new UnsupportedOperationException("broadcast"); }
    public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException("broadcast"); }
    public void broadcast(BaseComponent message) { throw new UnsupportedOperationException("broadcast"); }
    public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException("matchPlayer"); }
    public Title createTitle() { throw new UnsupportedOperationException("createTitle"); }
    public Unsafe unsafe() { throw new UnsupportedOperationException("unsafe"); }
}
