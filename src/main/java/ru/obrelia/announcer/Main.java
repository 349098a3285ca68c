/*
 * Sends configured multi-line chat messages to proxy players in rotation on a fixed schedule.
 * onEnable loads the config, registers the commands and starts the repeating task only when
 * ConfigVersion matches; otherwise it unregisters the commands and sets isRun to false. The task
 * and its helper share static state: nextMessage selects the key under Messages, and plugin owns
 * the scheduled task. onDisable cancels every task owned by the plugin.
 */
package ru.obrelia.announcer;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin {
    static Main plugin;
    /**
     * One-based key into the Messages section, advanced after each broadcast and reset to 1 past
     * the last key.
     */
    static Integer nextMessage = 1;
    static Boolean isRun;
    static Logger logger = ProxyServer.getInstance().getLogger();
    @Override
    public void onEnable() {
        // Must be set before runTask, which passes plugin to the scheduler as the task owner.
        plugin = this;
        String configVersion = "1.0";
        Config config = new Config(this);
        config.setupConfig();
        logger.info("[LiteAnnouncer] Plugin enabled. Version: " + getDescription().getVersion() + ". Plugin made special for Northwind Craft.");
        Commands commands = new Commands();
        ProxyServer.getInstance().getPluginManager().registerCommand(this, commands);
        nextMessage = 1;
        // A version mismatch leaves no task scheduled and the commands unregistered.
        if(Config.getConfig().getString("ConfigVersion").equals(configVersion)) {
            runTask();
            isRun = true;
        } else {
            ProxyServer.getInstance().getPluginManager().unregisterCommand(commands);
            isRun = false;
            logger.info("§c---------------------------------------------------------");
            logger.info("");
            logger.info("§cInvalid configVersion of LiteAnnouncer. Recreate your config!");
            logger.info("");
            logger.info("§c---------------------------------------------------------");
        }
    }

    @Override
    public void onDisable() {
        // Cancels every task scheduled under this plugin, including the one from runTask.
        ProxyServer.getInstance().getScheduler().cancel(plugin);
        isRun = false;
        logger.info("[LiteAnnouncer] Plugin disabled. Config saved.");
    }

    /**
     * The first run comes after 1 second, then every Interval seconds; Interval is read once here,
     * so a changed value takes effect only after rescheduling.
     */
    public static void runTask() {
        ProxyServer.getInstance().getScheduler().schedule(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // Below the threshold nothing is sent and nextMessage stays put, so the
                    // rotation resumes where it stopped.
                    if (ProxyServer.getInstance().getOnlineCount() >= Config.getConfig().getInt("minOnlineCountForWork")) {
                        List<String> message = Config.getConfig().getStringList("Messages." + nextMessage);
                        List<String> servers = Config.getConfig().getStringList("Bypass Servers");
                        // Example: with keys 1 to 3, sending message 3 makes nextMessage 4; 3 < 4,
                        // so it resets to 1 below.
                        nextMessage++;
                        for (ProxiedPlayer pl : ProxyServer.getInstance().getPlayers()) {
                            // Skips players with no backend server yet, those on a bypass server
                            // and those with the ignore permission.
                            if (pl.getServer() != null && pl.getServer().getInfo() != null && !servers.contains(pl.getServer().getInfo().getName()) && !pl.hasPermission("liteannouncer.ignore")) {
                                for (String l : message) {
                                    if (Config.getConfig().getBoolean("enableVariables"))
                                        pl.sendMessage(ChatColor.translateAlternateColorCodes('&', variablesSet(l, pl)));
                                    else
                                        pl.sendMessage(ChatColor.translateAlternateColorCodes('&', l));
                                }
                            }
                        }
                        // Wrap around to the first message after the last one has been sent
                        if (Config.getConfig().getSection("Messages").getKeys().size() < nextMessage)
                            nextMessage = 1;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Ends only this run; the schedule keeps firing.
                    return;
                }
            }
        }, 1L, Config.getConfig().getInt("Interval"), TimeUnit.SECONDS);
    }
    /**
     * Replacements are chained, each applied to the previous result; callers must ensure the
     * player's server and info are non-null.
     */
    private static String variablesSet(String message, ProxiedPlayer player) {
        String afterName = message.replace("%player%", player.getDisplayName());
        String afterPing = afterName.replace("%playerPing%", String.valueOf(player.getPing()));
        String afterUuid = afterPing.replace("%playerUUID%", player.getUUID());
        String afterServer = afterUuid.replace("%server%", player.getServer().getInfo().getName());
        String afterOnlineCount = afterServer.replace("%onlineCount%", String.valueOf(ProxyServer.getInstance().getOnlineCount()));
        String result = afterOnlineCount;
        try {
            // If the locale is null, the exception is swallowed and %playerCountry% stays in the
            // text.
            result = afterOnlineCount.replace("%playerCountry%", player.getLocale().getDisplayCountry());
        } catch (NullPointerException e) {}
        return result;
    }
}
