/*
 * Keeps config.yml from the plugin's data folder in one static Configuration that Commands reads
 * and writes through static methods. setupConfig must run first, since it is the only place the
 * static file reference is assigned. When the file is missing, it copies the bundled config.yml,
 * sets default values and message lists over it, and saves. getConfig loads lazily on first use,
 * reloadConfig replaces the shared object from disk, and saveConfig writes it back; I/O errors are
 * logged and printed rather than thrown.
 */
package ru.obrelia.announcer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Config {

    /**
     * Used only by the instance methods, for the data folder and the bundled resource.
     */
    private Main plugin;
    /**
     * Static and shared by every caller, so a reload is seen by all of them at once.
     */
    static Configuration config;
    static File conf;
    static Logger logger = ProxyServer.getInstance().getLogger();

    public Config(Main pl)
    {
        this.plugin = pl;
    }
    public void setupConfig()
    {
        conf = new File(plugin.getDataFolder(), "config.yml");
        if(!conf.exists())
        {
            // Copies the bundled resource first; the getConfig call below then loads that copy,
            // and the values set after it overwrite matching keys.
            saveDefaultConfig();

            getConfig().set("ConfigVersion",  "1.0");

            getConfig().set("Interval", 60);
            getConfig().set("minOnlineCountForWork", 1);
            getConfig().set("NoPermMsg", "§cYou don't have permissions!");
            getConfig().set("enableVariables", true);

            List<String> message1 = new ArrayList<>();
            List<String> message2 = new ArrayList<>();
            List<String> message3 = new ArrayList<>();
            List<String> message4 = new ArrayList<>();
            List<String> message5 = new ArrayList<>();
            List<String> message6 = new ArrayList<>();
            message1.add("&7--------------------");
            message1.add("Hey &b&l%player%! &fThanks for using my plugin!");
            message1.add("&7--------------------");

            message2.add("&7--------------------");
            message2.add("Your server: &b&l%server%");
            message2.add("&7--------------------");

            message3.add("&7--------------------");
            message3.add("Your ping: &b&l%playerPing%&f ms");
            message3.add("&7--------------------");

            message4.add("&7--------------------");
            message4.add("Your UUID: &b&l%playerUUID%");
            message4.add("&7--------------------");

            message5.add("&7--------------------");
            message5.add("Online players count: &b&l%onlineCount%");
            message5.add("&7--------------------");

            message6.add("&7--------------------");
            message6.add("Your Country: &b&l%playerCountry%");
            message6.add("&7--------------------");

            // Each message is a numbered key holding a list of lines, numbered from 1 without
            // gaps, which the commands rely on when they derive message numbers from the key
            // count.
            getConfig().set("Messages.1", message1);
            getConfig().set("Messages.2", message2);
            getConfig().set("Messages.3", message3);
            getConfig().set("Messages.4", message4);
            getConfig().set("Messages.5", message5);
            getConfig().set("Messages.6", message6);
            getConfig().set("Bypass Servers", Arrays.asList("disabledServer1", "disabledServer2", "disabledServer3"));

            saveConfig();
        }
    }
    public void saveDefaultConfig() {

        if (!this.conf.exists()) {
            // Creates the data folder first so the copy has a directory to write into.
            this.plugin.getDataFolder().mkdirs();

            try {
                Files.copy(plugin.getResourceAsStream("config.yml"), conf.toPath());
            } catch (IOException e) {
                logger.info("An error occured while loading the config file.");
                e.printStackTrace();
            }
        }
    }
    public static void saveConfig() {

        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(getConfig(), conf);
        } catch (IOException e) {
            logger.info("An error occured while saving the config file.");
            e.printStackTrace();
        }
    }
    public static Configuration getConfig() {

        // Loads on first use, so the file is read only when a caller first asks for the
        // configuration.
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
    public static void reloadConfig() {

        // On an IOException the previous object stays in place; if nothing had been loaded before,
        // config stays null.
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(conf);
        } catch (IOException e) {
            logger.info("An error occured while reloading the config file.");
            e.printStackTrace();
        }
    }
}
