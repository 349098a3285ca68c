/*
 * Runs the announcer plugin's Main against a mocked BungeeCord proxy, and each test starts by
 * enabling it on a fresh temporary data folder. The tests then check three things: the config.yml
 * it writes or keeps, the repeating task it hands to the scheduler, and the replies of the
 * /announcer command. The proxy mock and its logger are installed once in a static block, because
 * ProxyServer holds a single static instance. setUp rebuilds the scheduler mock, a real
 * PluginManager and the Main mock before every test. Commands go through the PluginManager's real
 * dispatch, and sent messages are read back from Mockito's record of sendMessage calls. The
 * announcement task is captured from the scheduler mock and run by hand, so no test depends on
 * timing.
 */
package ru.obrelia.announcer;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

class MainTest {

    /**
     * One proxy mock serves every test because ProxyServer keeps one static instance; setUp
     * re-stubs its per-test answers instead of replacing it.
     */
    static final ProxyServer proxy = mock(ProxyServer.class);
    /**
     * Collects the text of every record logged through the proxy's logger; setUp empties it so
     * each test sees only its own log lines.
     */
    static final List<String> log = new ArrayList<>();

    static {
        Logger logger = Logger.getLogger("LiteAnnouncerTest");
        // Turning off parent handlers keeps the records away from the root console handler, so
        // they reach the list through the handler below.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            // getMessage is the unformatted record text, which is what the assertions compare, for
            // example the enable line starting with the plugin name and version.
            public void publish(LogRecord record) { log.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        when(proxy.getLogger()).thenReturn(logger);
        ProxyServer.setInstance(proxy);
    }

    /**
     * JUnit makes a new empty folder for each test and it serves as the plugin's data folder, so a
     * test that writes no file sees a first start.
     */
    @TempDir
    File dataFolder;
    TaskScheduler scheduler;
    PluginManager pluginManager;
    Main main;
    /**
     * Only admin is granted liteannouncer.admin; user holds nothing, since an unstubbed mock
     * answers false to hasPermission.
     */
    CommandSender admin = sender("liteannouncer.admin");
    CommandSender user = sender();
    /**
     * Bob stands on disabledServer1, which every config used here lists under Bypass Servers, and
     * Carol holds liteannouncer.ignore, so the three players cover three delivery cases.
     */
    ProxiedPlayer alice = player("Alice", "lobby");
    ProxiedPlayer bob = player("Bob", "disabledServer1");
    ProxiedPlayer carol = player("Carol", "lobby", "liteannouncer.ignore");

    @BeforeEach
    void setUp() {
        // Config.config is static and outlives a test; clearing it makes each onEnable load the
        // file from this test's folder.
        Config.config = null;
        scheduler = mock(TaskScheduler.class);
        // A real PluginManager rather than a mock, so registering and dispatching commands runs
        // the API's own code.
        pluginManager = new PluginManager(proxy);
        log.clear();
        when(proxy.getScheduler()).thenReturn(scheduler);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
        when(proxy.getPlayers()).thenReturn(List.of(alice, bob, carol));
        when(proxy.getOnlineCount()).thenReturn(3);
        // Runs Main's real methods but still allows getDataFolder and getDescription to be
        // stubbed, as no plugin loader sets them up here.
        main = mock(Main.class, CALLS_REAL_METHODS);
        PluginDescription description = new PluginDescription();
        description.setName("LiteAnnouncer");
        description.setVersion("1.0");
        // doReturn stubs without calling the real getDataFolder, which when(...) would invoke
        // during stubbing.
        doReturn(dataFolder).when(main).getDataFolder();
        doReturn(description).when(main).getDescription();
    }

    static CommandSender sender(String... permissions) {
        CommandSender sender = mock(CommandSender.class);
        for (String permission : permissions)
            when(sender.hasPermission(permission)).thenReturn(true);
        return sender;
    }

    static ProxiedPlayer player(String name, String server, String... permissions) {
        // Deep stubs let getServer().getInfo().getName() be stubbed in one chain without building
        // Server and ServerInfo mocks by hand.
        ProxiedPlayer player = mock(ProxiedPlayer.class, RETURNS_DEEP_STUBS);
        when(player.getDisplayName()).thenReturn(name);
        when(player.getServer().getInfo().getName()).thenReturn(server);
        when(player.getUUID()).thenReturn("uuid-" + name);
        when(player.getPing()).thenReturn(42);
        // Germany's locale makes %playerCountry% expand to Locale.GERMANY's display country in the
        // JVM's default language, the value the task test builds the same way.
        when(player.getLocale()).thenReturn(Locale.GERMANY);
        for (String permission : permissions)
            when(player.hasPermission(permission)).thenReturn(true);
        return player;
    }

    /**
     * Reads messages from Mockito's invocation record, so earlier sends are counted too unless the
     * mock was cleared, as run does.
     */
    static List<String> said(Object receiver) {
        return mockingDetails(receiver).getInvocations().stream()
                .filter(i -> i.getMethod().getName().equals("sendMessage"))
                .map(i -> (String) i.getArgument(0)).collect(Collectors.toList());
    }

    void writeConfig(String yaml) throws IOException {
        Files.writeString(new File(dataFolder, "config.yml").toPath(), yaml);
    }

    Configuration saved() throws IOException {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(dataFolder, "config.yml"));
    }

    /**
     * Fails the test when no registered command takes the line, then returns only the replies of
     * this one dispatch.
     */
    List<String> run(CommandSender sender, String commandLine) {
        clearInvocations(sender);
        assertTrue(pluginManager.dispatchCommand(sender, commandLine));
        return said(sender);
    }

    /**
     * Asserts that a repeating task was scheduled for main with a 1-second delay and the given
     * period in seconds, and returns the last one captured, which after a restart is the newest
     * task.
     */
    Runnable task(long interval) {
        ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
        verify(scheduler, atLeastOnce()).schedule(same(main), task.capture(), eq(1L), eq(interval), eq(TimeUnit.SECONDS));
        return task.getValue();
    }

    /**
     * Two messages and a 5-second interval; message 1 uses every placeholder so one assertion
     * covers all substitutions, and disabledServer1 is the only bypass server.
     */
    static final String TWO_MESSAGES = "ConfigVersion: '1.0'\nInterval: 5\nminOnlineCountForWork: 1\nNoPermMsg: 'No!'\n"
            + "enableVariables: true\nBypass Servers: [disabledServer1]\nMessages:\n"
            + "  '1': ['&aHi %player% %server% %playerPing% %playerUUID% %onlineCount% %playerCountry%']\n  '2': [second]\n";

    @Test
    void firstStartWritesDefaultsRegistersCommandAndStartsTaskUntilDisabled() throws IOException {
        main.onEnable();

        Configuration config = saved();
        assertEquals("1.0", config.getString("ConfigVersion"));
        assertEquals(60, config.getInt("Interval"));
        assertEquals(1, config.getInt("minOnlineCountForWork"));
        assertEquals("§cYou don't have permissions!", config.getString("NoPermMsg"));
        assertTrue(config.getBoolean("enableVariables"));
        // The default file holds six messages, numbered 1 to 6 in the list test.
        assertEquals(6, config.getSection("Messages").getKeys().size());
        assertEquals("Your server: &b&l%server%", config.getStringList("Messages.2").get(1));
        assertEquals(List.of("disabledServer1", "disabledServer2", "disabledServer3"), config.getStringList("Bypass Servers"));
        assertTrue(log.get(0).startsWith("[LiteAnnouncer] Plugin enabled. Version: 1.0."));
        assertTrue(pluginManager.isExecutableCommand("announcer", admin));
        task(60);

        // Disabling must cancel every task owned by main through the scheduler.
        main.onDisable();
        verify(scheduler).cancel(main);
    }

    @Test
    void laterStartKeepsSavedFileAndOtherConfigVersionStopsThePlugin() throws IOException {
        writeConfig(TWO_MESSAGES);
        main.onEnable();
        assertEquals(5, saved().getInt("Interval"));
        assertEquals(2, saved().getSection("Messages").getKeys().size());
        task(5);

        // The second start needs a cleared static config and a new PluginManager, otherwise the
        // command registered by the first start would still be there and the check below could not
        // fail.
        Config.config = null;
        pluginManager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        clearInvocations(scheduler);
        writeConfig(TWO_MESSAGES.replace("'1.0'", "'2.0'"));
        main.onEnable();
        assertFalse(pluginManager.isExecutableCommand("announcer", admin));
        // With ConfigVersion 2.0 the plugin must neither register its command nor touch the
        // scheduler at all.
        verifyNoInteractions(scheduler);
        assertTrue(log.contains("§cInvalid configVersion of LiteAnnouncer. Recreate your config!"));
    }

    @Test
    void taskSendsMessagesInTurnWithVariablesSkippingBypassServersAndIgnoringPlayers() throws IOException {
        writeConfig(TWO_MESSAGES);
        main.onEnable();
        Runnable task = task(5);

        task.run();
        // The first run sends message 1 with & codes turned into §: 42 is the stubbed ping, the
        // UUID comes from the player mock and 3 is the stubbed online count.
        assertEquals(List.of("§aHi Alice lobby 42 uuid-Alice 3 " + Locale.GERMANY.getDisplayCountry()), said(alice));
        // Bob is skipped for his bypass server and Carol for liteannouncer.ignore.
        assertEquals(List.of(), said(bob));
        assertEquals(List.of(), said(carol));
        // Three runs over two messages give message 1, 2 and then 1 again, so the task wraps back
        // to the first message.
        task.run();
        task.run();
        assertEquals(3, said(alice).size());
        assertEquals("second", said(alice).get(1));
        assertEquals(said(alice).get(0), said(alice).get(2));
    }

    @Test
    void placeholdersStayWhenVariablesAreDisabledAndTaskWaitsForEnoughPlayers() throws IOException {
        writeConfig(TWO_MESSAGES.replace("enableVariables: true", "enableVariables: false"));
        main.onEnable();
        Runnable task = task(5);
        task.run();
        run(admin, "announcer send &b%player%");
        // Placeholders stay as written, while & codes are still converted; the trailing space
        // means send joins its words with a space after each one.
        assertEquals(List.of("§aHi %player% %server% %playerPing% %playerUUID% %onlineCount% %playerCountry%", "§b%player% "), said(alice));

        // Four required players against three online: the next run must send nothing, so Alice's
        // count stays at 2.
        Config.getConfig().set("minOnlineCountForWork", 4);
        task.run();
        assertEquals(2, said(alice).size());
    }

    @Test
    void helpShowsVersionAndOnlyAdminsSeeStateAndSubCommands() {
        main.onEnable();
        List<String> help = run(admin, "announcer");
        assertTrue(help.contains("§7Plugin version: §r1.0"));
        assertTrue(help.contains("§7Plugin enabled: §btrue"));
        assertTrue(help.contains("§7Interval: §r60 §7seconds."));
        assertTrue(help.contains("§a/announcer send <message>§7 - send message for all players."));
        // A user without liteannouncer.admin must get exactly the admin's first five lines and
        // nothing more.
        assertEquals(help.subList(0, 5), run(user, "announcer"));
    }

    @Test
    void reloadReadsFileAgainAndRestartsTaskWithItsInterval() throws IOException {
        main.onEnable();
        // The file is replaced after enabling, so the reload must read it again: the interval goes
        // from 60 to 5 and NoPermMsg becomes "No!".
        writeConfig(TWO_MESSAGES);
        assertEquals(List.of("§a[LiteAnnouncer] §fPlugin reloaded."), run(admin, "announcer reload"));
        verify(scheduler).cancel(main);
        task(5);
        assertEquals("No!", Config.getConfig().getString("NoPermMsg"));
    }

    @Test
    void onAndOffSwitchTheTaskAndSayWhenAlreadySwitched() {
        main.onEnable();
        assertEquals(List.of("§a[LiteAnnouncer] §fPlugin now doesn't send auto-messages"), run(admin, "announcer off"));
        verify(scheduler).cancel(main);
        assertEquals(List.of("§a[LiteAnnouncer] §fAuto-Messages alredy disabled!"), run(admin, "announcer off"));
        // Clearing the scheduler's record makes task(60) below match the task started by on, not
        // the one started by onEnable.
        clearInvocations(scheduler);
        assertEquals(List.of("§a[LiteAnnouncer] §fPlugin now send auto-messages"), run(admin, "announcer on"));
        task(60);
        assertEquals(List.of("§a[LiteAnnouncer] §fAuto-Messages alredy enabled!"), run(admin, "announcer on"));
    }

    @Test
    void intervalSavesRestartsAndReportsNewAndOld() throws IOException {
        main.onEnable();
        // The reply reports the new value first and the old one second; the new interval is also
        // saved to the file and the task restarted with it.
        assertEquals(List.of("§a[LiteAnnouncer] §fNew Interval set to §a30§f from §a60§f."), run(admin, "announcer interval 30"));
        assertEquals(30, saved().getInt("Interval"));
        verify(scheduler).cancel(main);
        task(30);
    }

    @Test
    void listAddAndRemoveMessages() throws IOException {
        main.onEnable();
        List<String> list = run(admin, "announcer list");
        // The six default messages give 18 list lines, each prefixed with its message number and
        // with & codes converted.
        assertEquals(18, list.size());
        assertEquals("1. §7--------------------", list.get(0));
        assertEquals("6. Your Country: §b§l%playerCountry%", list.get(16));

        assertEquals(List.of("§a[LiteAnnouncer] §fMessage addad: §a§cHello world", "§a[LiteAnnouncer] §fNumber: §a7"),
                run(admin, "announcer add &cHello world"));
        assertEquals(List.of("&cHello world"), saved().getStringList("Messages.7"));
        assertEquals("7. §cHello world", run(admin, "announcer list").get(18));

        // Remove takes the highest-numbered message each time, counting down from 7 to 1.
        for (int number = 7; number >= 1; number--)
            assertEquals(List.of("§a[LiteAnnouncer] §fNumber of removed message: §c" + number), run(admin, "announcer remove"));
        assertEquals(0, saved().getSection("Messages").getKeys().size());
        // Once no message is left, remove only reports it and changes nothing.
        assertEquals(List.of("§a[LiteAnnouncer] §fAll messages already deleted"), run(admin, "announcer remove"));
    }

    @Test
    void addAndRemoveLinesRefusingMissingMessagesLinesAndTheLastLine() throws IOException {
        main.onEnable();
        assertEquals(List.of("§a[LiteAnnouncer] §fLine added to message number §a1"), run(admin, "announcer addline 1 extra text"));
        // The new line lands at index 3, after the three lines of default message 1, and keeps the
        // trailing space left by joining the words.
        assertEquals("extra text ", saved().getStringList("Messages.1").get(3));
        assertEquals(List.of("§a[LiteAnnouncer] §fLine number §a1§f remoed from message number §a1"), run(admin, "announcer removeline 1 1"));
        assertEquals(List.of("Hey &b&l%player%! &fThanks for using my plugin!", "&7--------------------", "extra text "),
                saved().getStringList("Messages.1"));

        assertEquals(List.of("§a[LiteAnnouncer] §fMessage number §c9§f doesn't exists!"), run(admin, "announcer addline 9 text"));
        assertEquals(List.of("§a[LiteAnnouncer] §fMessage number §c9§f doesn't exists!"), run(admin, "announcer removeline 9 1"));
        assertEquals(List.of("§a[LiteAnnouncer] §fLine §c4§f in message §a1§f doesn't exist!"), run(admin, "announcer removeline 1 4"));
        run(admin, "announcer removeline 1 1");
        run(admin, "announcer removeline 1 1");
        // Two more removals leave one line, and removing that one is refused, so a message keeps
        // at least one line.
        assertEquals(List.of("§a[LiteAnnouncer] §fYou can't delete last string!"), run(admin, "announcer removeline 1 1"));
        assertEquals(List.of("extra text "), saved().getStringList("Messages.1"));
    }

    @Test
    void listAddAndRemoveBypassServersRefusingOneNotListed() throws IOException {
        main.onEnable();
        run(admin, "announcer addserver hub");
        assertEquals(List.of("§a[LiteAnnouncer] §fMessages for these servers are not visible:", " - disabledServer1",
                " - disabledServer2", " - disabledServer3", " - hub"), run(admin, "announcer servers"));
        assertEquals(List.of("§a[LiteAnnouncer] §fServer §adisabledServer1§f removed from list."), run(admin, "announcer removeserver disabledServer1"));
        // Only the named server leaves the list; the others keep their order, with hub still last.
        assertEquals(List.of("disabledServer2", "disabledServer3", "hub"), saved().getStringList("Bypass Servers"));
        assertEquals(List.of("§a[LiteAnnouncer] §fThis server isn't in the list"), run(admin, "announcer removeserver nowhere"));
    }

    @Test
    void sendReachesEveryPlayerNotOnABypassServer() {
        main.onEnable();
        assertEquals(List.of("§a[LiteAnnouncer] §fMessage sended for all players!"), run(admin, "announcer send &aHi %player% on %server%"));
        assertEquals(List.of("§aHi Alice on lobby "), said(alice));
        assertEquals(List.of(), said(bob));
        // Unlike the scheduled task, send still reaches Carol despite liteannouncer.ignore; only
        // Bob on a bypass server is skipped.
        assertEquals(List.of("§aHi Carol on lobby "), said(carol));
    }

    @Test
    void subCommandsNeedAdminPermissionAndPrintUsageWithoutArgument() {
        main.onEnable();
        // Every sub-command, with or without arguments, answers a user without the admin
        // permission with the default NoPermMsg; the message argument makes a failure name the
        // sub-command.
        for (String sub : List.of("reload", "on", "off", "interval 5", "list", "add x", "remove", "addline 1 x", "removeline 1 1",
                "servers", "addserver x", "removeserver x", "send x", "interval", "add", "addline", "removeline", "addserver", "removeserver", "send"))
            assertEquals(List.of("§cYou don't have permissions!"), run(user, "announcer " + sub), sub);

        assertEquals(List.of("§a[LiteAnnouncer] §f/announcer interval <secs>§7 - set interval."), run(admin, "announcer interval"));
        assertEquals(List.of("§a[LiteAnnouncer] §f/announcer add <message>§7 - add new message."), run(admin, "announcer add"));
        assertEquals(List.of("§a[LiteAnnouncer] §f/announcer addline <msgNumber> <text>§7 - add line to msg."), run(admin, "announcer addline"));
        assertEquals(List.of("§a[LiteAnnouncer] §f/announcer removeline <msgNumber> <lineNumber>§7 - remove line from msg."), run(admin, "announcer removeline"));
        assertEquals(List.of("§a[LiteAnnouncer] §f/announcer addserver <server>§7 - add bypass server."), run(admin, "announcer addserver"));
        assertEquals(List.of("§a[LiteAnnouncer] §f/announcer removeserver <server>§7 - delete bypass server."), run(admin, "announcer removeserver"));
        assertEquals(List.of("§a/announcer send <message>§7 - send message for all players."), run(admin, "announcer send"));
    }
}
