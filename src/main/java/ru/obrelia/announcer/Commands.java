/*
 * Handles the /announcer proxy command. Each subcommand is its own if block, checked in turn, and
 * the blocks are kept apart by the first argument and the argument count. Every block except the
 * bare help header first checks the liteannouncer.admin permission. Edits go straight into the
 * shared Config and are saved at once. When the timing or run state changes, the plugin's
 * scheduled tasks are cancelled and Main.runTask is called again while Main.isRun is true.
 * Broadcasts reach each connected player outside the bypass servers, with placeholders filled by
 * variablesSet when variables are enabled.
 */
package ru.obrelia.announcer;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Registered under the name announcer with no permission passed to the superclass, so permission
 * checks happen per subcommand inside execute.
 */
public class Commands extends Command {

    public Commands() {
        super("announcer");
    }

    public void execute(CommandSender sender, String[] arg) {

        // Read and colour-translated on each call, so after a reload the next command already uses
        // the new text.
        String pmsg = ChatColor.translateAlternateColorCodes('&', Config.getConfig().getString("NoPermMsg"));
        // Read once per call and used by the send, addserver, removeserver and servers branches;
        // addserver and removeserver change this list and write it back to the config.
        List<String> servers = Config.getConfig().getStringList("Bypass Servers");
        String prefix = "§a[LiteAnnouncer] §f";

        // Replies before reloading from disk, then restarts the task only when Main.isRun is true,
        // so a stopped announcer stays stopped after a reload.
        if (arg.length >= 1 && arg[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {
                sender.sendMessage(prefix + "Plugin reloaded.");
                Config.reloadConfig();

                if (Main.isRun) {
                    // Cancels every task the plugin holds on the proxy scheduler, then calls
                    // Main.runTask afresh after the reload.
                    ProxyServer.getInstance().getScheduler().cancel(Main.plugin);
                    Main.runTask();
                }
            }
        }
        // Any sender sees the header and version; the status, interval and command list are shown
        // only to holders of liteannouncer.admin.
        if (arg.length == 0) {
            sender.sendMessage("");
            sender.sendMessage("§eLiteAnnouncer Help:");
            sender.sendMessage("§7Plugin made by §rExampleDev§7 (ExampleNetwork)");
            sender.sendMessage("§7Plugin version: §r" + Main.plugin.getDescription().getVersion());
            sender.sendMessage("");
            if (sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage("§7Plugin enabled: §b" + Main.isRun);
                sender.sendMessage("§7Interval: §r" + Config.getConfig().getInt("Interval") + " §7seconds.");
                sender.sendMessage("§a/announcer reload§7 - reload config file.");
                sender.sendMessage("§a/announcer on/off§7 - switching the plugin's work.");
                sender.sendMessage("§a/announcer interval <secs>§7 - set interval.");
                sender.sendMessage("§a/announcer list§7 - list of messages.");
                sender.sendMessage("§a/announcer add <message>§7 - add new message.");
                sender.sendMessage("§a/announcer remove§7 - remove last message.");
                sender.sendMessage("§a/announcer addline <messageNumber> <text>§7 - add line to msg.");
                sender.sendMessage("§a/announcer removeline <messageNumber> <lineNumber>§7 - remove line from msg.");
                sender.sendMessage("§a/announcer servers§7 - list of servers where message are not visible.");
                sender.sendMessage("§a/announcer addserver <server>§7 - add bypass server.");
                sender.sendMessage("§a/announcer removeserver <server>§7 - delete bypass server.");
                sender.sendMessage("§a/announcer send <message>§7 - send message for all players.");
                sender.sendMessage("");
            }
        }
        if (arg.length >= 2 && arg[0].equalsIgnoreCase("add")) {

            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);

            } else {

                // Joins arguments from index 1 onward with single spaces, so "/announcer add
                // &aHello world" yields "&aHello world".
                String mess = join(arg, ' ', 1, arg.length);
                List<String> messages = Config.getConfig().getStringList("Messages");
                messages.add(mess);
                // The new key is one past the number of keys under Messages, so keys 1 to 6 give
                // 7; this relies on keys running from 1 without gaps, which remove keeps by always
                // deleting the highest number.
                int number = Config.getConfig().getSection("Messages").getKeys().size() + 1;
                Config.getConfig().set("Messages." + number, messages);
                Config.saveConfig();

                sender.sendMessage(prefix + "Message addad: §a" + ChatColor.translateAlternateColorCodes('&', mess));
                sender.sendMessage(prefix + "Number: §a" + number);
            }
        }
        if (arg.length >= 2 && arg[0].equalsIgnoreCase("interval")) {

            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {
                int previousInterval = Config.getConfig().getInt("Interval");

                // Integer.valueOf throws NumberFormatException for a non-numeric argument, which
                // ends execute before anything is saved; the value is stored as a number so getInt
                // reads it back.
                Config.getConfig().set("Interval", Integer.valueOf(arg[1]));
                Config.saveConfig();

                // Restarts only a running announcer, so a new interval set while it is off applies
                // at the next "on".
                if (Main.isRun) {
                    ProxyServer.getInstance().getScheduler().cancel(Main.plugin);
                    Main.runTask();
                }
                // previousInterval was read before the set, so the reply shows both the old and
                // the new value.
                sender.sendMessage(prefix + "New Interval set to §a" + arg[1] + "§f from §a" + previousInterval + "§f.");
            }
        }
        if (arg.length >= 2 && arg[0].equalsIgnoreCase("send")) {
            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {
                // Each argument is followed by a space, so the broadcast text ends with one
                // trailing space.
                String message = "";
                for (int argCo = 1; argCo <= arg.length - 1; argCo++) {
                    message += arg[argCo] + " ";
                }
                sender.sendMessage(prefix + "Message sended for all players!");

                for (ProxiedPlayer pl : ProxyServer.getInstance().getPlayers()) {
                    // Players not yet on a backend server, with a null server or a null server
                    // info, are skipped; this also keeps variablesSet from reading a null server
                    // name.
                    if ((pl.getServer() != null) && (pl.getServer().getInfo() != null))
                        if (servers.contains(pl.getServer().getInfo().getName())) {

                        } else if (Config.getConfig().getBoolean("enableVariables")) {
                            // Placeholders are replaced before the colour translation, so & codes
                            // inside a substituted value such as a display name are translated as
                            // well.
                            pl.sendMessage(ChatColor.translateAlternateColorCodes('&', variablesSet(message, pl)));
                        } else {
                            pl.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                        }

                }
            }
        }
        // Clears Main.isRun after cancelling, so the reload and interval branches stop restarting
        // the task until "on" is used.
        if (arg.length >= 1 && arg[0].equalsIgnoreCase("off")) {
            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {
                if (Main.isRun) {
                    ProxyServer.getInstance().getScheduler().cancel(Main.plugin);
                    Main.isRun = false;
                    sender.sendMessage(prefix + "Plugin now doesn't send auto-messages");

                } else {
                    sender.sendMessage(prefix + "Auto-Messages alredy disabled!");
                }
            }
        }
        if (arg.length >= 1 && arg[0].equalsIgnoreCase("on")) {
            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {
                // Main.isRun is set only after runTask returns; the flag alone tells the other
                // branches whether a restart is needed.
                if (!Main.isRun) {
                    Main.runTask();
                    Main.isRun = true;
                    sender.sendMessage(prefix + "Plugin now send auto-messages");

                } else {
                    sender.sendMessage(prefix + "Auto-Messages alredy enabled!");
                }
            }
        }
        if (arg.length >= 2 && arg[0].equalsIgnoreCase("addserver")) {
            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {
                // No check for an existing entry is made, so adding a name already in the list
                // appends it a second time.
                String server = arg[1];
                servers.add(server);
                Config.getConfig().set("Bypass Servers", servers);
                Config.saveConfig();
                sender.sendMessage(prefix + "Server §a" + arg[1] + "§f added.");
            }
        }
        if (arg.length >= 2 && arg[0].equalsIgnoreCase("addline")) {
            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {
                // Only the upper bound is checked against the key count: with keys 1 to 6, number
                // 6 is accepted and 7 is refused.
                int number = Integer.valueOf(arg[1]);

                if (Config.getConfig().getSection("Messages").getKeys().size() >= number) {

                    // With exactly two arguments the loop adds nothing and an empty line is
                    // stored; otherwise each word is followed by a space, so "addline 2 Hi there"
                    // stores "Hi there ".
                    String message = "";
                    for (int argCo = 2; argCo <= arg.length - 1; argCo++) {
                        message += arg[argCo] + " ";
                    }
                    List<String> strings = Config.getConfig().getStringList("Messages." + number);
                    strings.add(message);
                    Config.getConfig().set("Messages." + number, strings);
                    Config.saveConfig();
                    sender.sendMessage(prefix + "Line added to message number §a" + number);
                } else {
                    sender.sendMessage(prefix + "Message number §c" + number + "§f doesn't exists!");
                }
            }
        }
        // needs both the message number and the line number
        if (arg.length >= 3 && arg[0].equalsIgnoreCase("removeline")) {
            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {
                // Same upper-bound check as addline: the message number must not exceed the number
                // of keys under Messages.
                int number = Integer.valueOf(arg[1]);
                if (Config.getConfig().getSection("Messages").getKeys().size() >= number) {

                    List<String> strings = Config.getConfig().getStringList("Messages." + number);
                    int lineNumber = Integer.valueOf(arg[2]);

                    // lineNumber counts from 1: for lines [a, b, c], "removeline 2 2" deletes b at
                    // index 1. A message with a single line is never emptied.
                    if (strings.size() >= lineNumber) {
                        if (strings.size() != 1) {
                            strings.remove(lineNumber - 1);
                            Config.getConfig().set("Messages." + number, strings);
                            Config.saveConfig();
                            sender.sendMessage(prefix + "Line number §a" + lineNumber + "§f remoed from message number §a" + number);
                        } else {
                            sender.sendMessage(prefix + "You can't delete last string!");
                        }
                    } else {
                        sender.sendMessage(prefix + "Line §c" + lineNumber + "§f in message §a" + number + "§f doesn't exist!");
                    }
                } else {
                    sender.sendMessage(prefix + "Message number §c" + number + "§f doesn't exists!");
                }
            }
        }
        if (arg.length >= 2 && arg[0].equalsIgnoreCase("removeserver")) {
            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {
                String delserver = arg[1];
                // List.remove deletes only the first matching entry, so a name that was added
                // twice remains once.
                if (servers.contains(delserver)) {
                    servers.remove(delserver);
                    Config.getConfig().set("Bypass Servers", servers);
                    Config.saveConfig();
                    sender.sendMessage(prefix + "Server §a" + arg[1] + "§f removed from list.");
                } else {
                    sender.sendMessage(prefix + "This server isn't in the list");
                }
            }
        }
        if (arg.length >= 1 && arg[0].equalsIgnoreCase("remove")) {
            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {
                // The highest-numbered message is removed: with keys 1 to 3, Messages.3 is set to
                // null. With no keys the count is 0, Messages.0 is set to null and saved, and the
                // reply says nothing is left.
                int number = Config.getConfig().getSection("Messages").getKeys().size();
                Config.getConfig().set("Messages." + number, null);
                Config.saveConfig();

                if (number != 0) {
                    sender.sendMessage(prefix + "Number of removed message: §c" + number);
                } else {
                    sender.sendMessage(prefix + "All messages already deleted");
                }
            }

        }
        if (arg.length >= 1 && arg[0].equalsIgnoreCase("servers")) {

            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);

            } else {
                if (!servers.isEmpty()) {
                    sender.sendMessage(prefix + "Messages for these servers are not visible:");

                    for (String l : servers) {

                        sender.sendMessage(" - " + l);

                    }
                } else {
                    sender.sendMessage(prefix + "The list is empty");
                }
            }
        }
        if (arg.length >= 1 && arg[0].equalsIgnoreCase("list")) {
            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);
            } else {

                // i runs from 0 through the key count, so with keys 1 to 6 it reads Messages.0 to
                // Messages.6; each line is printed after its message number and colour-translated.
                int count = Config.getConfig().getSection("Messages").getKeys().size();

                for (int i = 0; i <= count; i++) {
                    List<String> message = Config.getConfig().getStringList("Messages." + i);
                    for (String l : message) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', i + ". " + l));
                    }
                }
            }
        }
        // With exactly one argument, the commands that need a value only print their usage line;
        // the blocks that act on a value require at least two arguments.
        if (arg.length == 1 && arg[0].equalsIgnoreCase("interval")) {

            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);

            } else {
                sender.sendMessage(prefix + "/announcer interval <secs>§7 - set interval.");
            }
        }
        if (arg.length == 1 && arg[0].equalsIgnoreCase("addserver")) {

            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);

            } else {
                sender.sendMessage(prefix + "/announcer addserver <server>§7 - add bypass server.");
            }
        }
        if (arg.length == 1 && arg[0].equalsIgnoreCase("removeline")) {

            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);

            } else {
                sender.sendMessage(prefix + "/announcer removeline <msgNumber> <lineNumber>§7 - remove line from msg.");
            }
        }
        if (arg.length == 1 && arg[0].equalsIgnoreCase("addline")) {

            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);

            } else {
                sender.sendMessage(prefix + "/announcer addline <msgNumber> <text>§7 - add line to msg.");
            }
        }
        if (arg.length == 1 && arg[0].equalsIgnoreCase("removeserver")) {

            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);

            } else {
                sender.sendMessage(prefix + "/announcer removeserver <server>§7 - delete bypass server.");
            }
        }
        if (arg.length == 1 && arg[0].equalsIgnoreCase("add")) {

            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);

            } else {
                sender.sendMessage(prefix + "/announcer add <message>§7 - add new message.");
            }
        }
        if (arg.length == 1 && arg[0].equalsIgnoreCase("send")) {

            if (!sender.hasPermission("liteannouncer.admin")) {
                sender.sendMessage(pmsg);

            } else {
                // Unlike the other usage replies, this one is sent without the prefix.
                sender.sendMessage("§a/announcer send <message>§7 - send message for all players.");
            }
        }
    }

    /**
     * Joins array[startIndex] up to but not including array[endIndex], with the separator between
     * elements. A null array returns null and an empty or reversed range returns an empty string.
     * Null elements add nothing, but their separators still appear.
     */
    public static String join(Object[] array, char separator, int startIndex, int endIndex) {
        if (array == null) {
            return null;
        }
        int bufSize = endIndex - startIndex;
        if (bufSize <= 0) {
            return "";
        }

        // The starting capacity comes from the first element only: the element count times its
        // length plus one, or times 17 when it is null. For [add, Hello, world] from 1 to 3 that
        // is 2 × 6 = 12, giving "Hello world"; the StringBuilder grows if that is too small.
        bufSize *= ((array[startIndex] == null ? 16 : array[startIndex].toString().length()) + 1);
        StringBuilder buf = new StringBuilder(bufSize);

        for (int i = startIndex; i < endIndex; i++) {
            if (i > startIndex) {
                buf.append(separator);
            }
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }

    /**
     * Fills placeholders one after another from the player's and the proxy's current state. The
     * caller must ensure a non-null server, since %server% reads its name without a check.
     */
    private static String variablesSet(String message, ProxiedPlayer player) {
        String withDisplayName = message.replace("%player%", player.getDisplayName());
        String withPing = withDisplayName.replace("%playerPing%", String.valueOf(player.getPing()));
        String withUuid = withPing.replace("%playerUUID%", player.getUUID());
        String withServer = withUuid.replace("%server%", player.getServer().getInfo().getName());
        String withOnlineCount = withServer.replace("%onlineCount%", String.valueOf(ProxyServer.getInstance().getOnlineCount()));
        String result = withOnlineCount;
        // If getLocale returns null, the NullPointerException is caught and the message keeps
        // %playerCountry% as written instead of failing.
        try {
            result = withOnlineCount.replace("%playerCountry%", player.getLocale().getDisplayCountry());
        } catch (NullPointerException ignored) {
        }
        return result;
    }
}
