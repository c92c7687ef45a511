/*
 * Bukkit plugin main class: it writes a default config.yml on first start, loads it, registers the
 * player listener and starts an hourly update check. Handlers in the listener read settings
 * through getConfig, which returns the config loaded here, so loading has to finish before events
 * arrive. versionCheck fetches the first line of a remote version file. Both the timer task here
 * and the join handler turn that line and the running version into numbers with replaceAllButFirst
 * and compare them. The sb and pb commands broadcast the joined arguments, sb to permitted players
 * and pb to all online players.
 */
package org.peltafen.Roervig2473.plugins.Roespensable.Boot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.peltafen.Roervig2473.plugins.Roespensable.Listener.PlayerListener;

public class Roespensable extends JavaPlugin {

	public static Roespensable plugin;

	/**
	 * Built with this instance so its handlers can reach the config and the version helpers;
	 * onEnable registers it.
	 */
	private final PlayerListener playerLstnr = new PlayerListener(this);
	public final Logger log = Logger.getLogger("Minecraft");
	/**
	 * Filled by cLoad; if loading fails it stays empty, and every getBoolean call falls back to
	 * the default passed at that call.
	 */
	protected final YamlConfiguration config = new YamlConfiguration();
	/**
	 * Relative path, so it resolves against the server's working directory; ymlConfig sits
	 * directly inside it.
	 */
	public final File dir = new File("plugins/Roespensable");
	public final File ymlConfig = new File(dir, "config.yml");

	/**
	 * Replaced in checkTimer and cancelled in onDisable. A cancelled Timer cannot take new tasks,
	 * so checkTimer always creates a fresh one.
	 */
	private Timer versionTimer = new Timer();

	/**
	 * Chat prefix put before log lines and player messages; the listener builds the same string.
	 */
	String roe = ChatColor.DARK_BLUE + "[" + ChatColor.AQUA + "Roespensable"
			+ ChatColor.DARK_BLUE + "]" + ChatColor.BLUE + " ";

	@Override
	public void onEnable() {

		// Writing the defaults before cLoad lets the load find a file on first start.
		if (!ymlConfig.exists())
			firstRunSettings();

		this.cLoad(ymlConfig);

		PluginManager pm = this.getServer().getPluginManager();
		// Registered after the load, so the first handled event already sees the loaded settings.
		pm.registerEvents(this.playerLstnr, this);

		if (config.getBoolean("ponyfyPlugin", true))
			log.info(roe + "Your server just got 20% Cooler");
		else
			log.info(roe + "I'm up and running:)");
		
		checkTimer();

	}

	@Override
	public void onDisable() {

		// Stops the hourly check so its timer thread does not outlive the plugin.
		versionTimer.cancel();

		if (config.getBoolean("ponyfyPlugin", true)) {
			log.warning(roe + "It needs to be about 20% Cooler");
		} else {
			log.warning(roe + "I'm disabled:O");
			log.warning(roe + "What about the server?");
		}

	}

	/**
	 * Returns true on success. Any exception, such as a missing file, is logged with its stack
	 * trace and gives false, which onEnable ignores.
	 */
	public boolean cLoad(final File file) { // Loads the config from the given file
		try {
			config.load(file);
			return true;
		} catch (Exception e) {
			log.warning(roe + "Error loading config!");
			log.info(roe + "Printing Stack Trace");
			e.printStackTrace();

		}
		return false;
	}

	@Override
	public YamlConfiguration getConfig() { // The config that cLoad loaded
		return config;
	}

	/**
	 * Creates the plugin folder and writes each key the listener reads, with its default. mkdir
	 * makes only the last folder and its result is not checked, so a failure shows up as an
	 * exception from FileWriter and is only logged.
	 */
	private void firstRunSettings() {
		try {
			log.info(roe + "Config doesnt exist!");
			log.info(roe + "Generating config!");
			log.info(roe + "Generating folder!");
			log.info(roe + "Folder generated:)");
			log.info(roe + "Opening folder!");
			dir.mkdir();
			log.info(roe + "Folder opended!");
			log.info(roe + "Getting FileWriter ready!");
			FileWriter fstream = new FileWriter(ymlConfig);
			log.info(roe + "FileWrite is up!");
			log.info(roe + "Getting BufferedWriter ready!");
			BufferedWriter out = new BufferedWriter(fstream);
			log.info(roe + "BufferedWriter is up!");
			log.info(roe + "Writing the config itself OMFG FINALLY!!!");
			out.write("#Here is the config, to config xD\n");
			out.write("#Remember its a .yml file!\n");
			out.write("#you can read more about yml files at Wikipedia\n");
			out.write("#Happy configging:P\n");
			out.write("#Best Regards, - Quillfeather\n");
			out.write("#- The plugin developer\n");
			out.write("\n");
			out.write("#The Booleans. only change theese to \"true\" or \"false\" else it will go wrong\n");
			out.write("\n");
			out.write("preventBedrockDestructionAtLevel0: true\n");
			out.write("preventTNTDestruction: true\n");
			out.write("preventTNTPlacement: true\n");
			out.write("broadcastBedrockDestruction: true\n");
			out.write("broadcastTNTDestruction: true\n");
			out.write("broadcastTNTPlacement: true\n");
			out.write("broadcastIfOp: true\n");
			out.write("banOnTNTPlacement: true\n");
			out.write("ponyfyPlugin: true\n");
			out.write("allowRoeHisPerks: false\n");
			out.write("disallowOps: true\n");
			out.write("disallowThatStarNode: true\n");
			out.write("banIfOp: false\n");
			out.write("banIfHasStarNode: false\n");
			out.write("#No more booleans for you:)\n");
			out.write(" \n");
			log.info(roe + "Config written");
			log.info(roe + "Closing the FileWriter");
			log.info(roe + "Closing the BufferedReader!");
			// Closing the BufferedWriter flushes its buffer and closes the FileWriter beneath it;
			// without this the file could stay empty.
			out.close();
			log.info(roe + "FileWriter closed");
			log.info(roe + "BufferedReader closed");
		} catch (Exception e) {
			log.warning(roe + "Failed to create config file!");
			log.info(roe + "Printing stack trace!");
			e.printStackTrace();
		}
	}

	public boolean onCommand(CommandSender cs, Command cmd, String alias,
			String[] args) {

		// Arguments from index 0 joined by spaces, e.g. {"hello","all"} gives "hello all"; it is
		// built before the command name is checked.
		String broadcastMessage = getThooseArgs(args, 0);

		String nopermPony = (roe + "" + ChatColor.DARK_RED + " I ain't letting you do this!");

		String noperm = (roe + "" + ChatColor.DARK_RED + "You don't have permission to perform this command");

		// Both known commands return true even when permission is denied, so the server never
		// prints their usage text; any other command name returns false.
		if (cmd.getName().equals("sb")) {

			if (cs.hasPermission("roespensable.staffbroadcast.send")) {

				String finalBroadcast = ChatColor.DARK_AQUA + "["
						+ ChatColor.AQUA + "Staff Broadcast"
						+ ChatColor.DARK_AQUA + "] " + broadcastMessage;

				// Only holders of the receive permission get the broadcast; the sender gets no
				// copy unless they hold that permission too.
				for (Player p : getServer().getOnlinePlayers()) {
					if (p.hasPermission("roespensable.staffbroadcast.recieve"))
						p.sendMessage(finalBroadcast);
				}
				return true;
			} else {
				if (config.getBoolean("ponyfyPlugin", true)) {
					cs.sendMessage(nopermPony);
				} else {
					cs.sendMessage(noperm);
				}
				return true;
			}

		} else if (cmd.getName().equals("pb")) {

			if (cs.hasPermission("roespensable.broadcast")) {

				// Prefixed with the sender's name and, unlike sb, sent to every online player.
				String finalBroadcast = ChatColor.DARK_AQUA + "["
						+ ChatColor.AQUA + "Staff Member" + ChatColor.DARK_AQUA
						+ "]" + ChatColor.GOLD + "[" + ChatColor.YELLOW
						+ cs.getName() + ChatColor.GOLD + "]"
						+ ChatColor.GREEN + " " + broadcastMessage;

				for (Player p : getServer().getOnlinePlayers()) {
					p.sendMessage(finalBroadcast);
				}
				return true;

			} else {
				if (config.getBoolean("ponyfyPlugin", true)) {
					cs.sendMessage(nopermPony);
				} else {
					cs.sendMessage(noperm);
				}
				return true;
			}

		} else {
			return false;
		}

	}

	// Returns the latest version without its extra dots and as published; falls back to the current version
	public String[] versionCheck() {
		PluginDescriptionFile pdffile = this.getDescription();
		// Index 0 is the numeric form used for comparison and index 1 the text shown to players.
		// Both start as the running version, so any failure reports no update.
		String[] latestVersion = new String[2];
		latestVersion[0] = replaceAllButFirst(pdffile.getVersion(), ".", "");
		latestVersion[1] = pdffile.getVersion();
		try {
			// Create a URL for the desired page
			URL lVer = new URL("http://updates.example/plugins/versionRoespensable.text");
			// Read the first line returned by the server
			URLConnection connect = lVer.openConnection();

		    InputStreamReader inStream = new InputStreamReader(connect.getInputStream());
		    BufferedReader buff = new BufferedReader(inStream);
			// An empty response gives null, and replaceAllButFirst then throws; the catch absorbs
			// that as well.
			String fVer = buff.readLine();
			buff.close();
			Double.valueOf(replaceAllButFirst(fVer, ".", "")); // a version that is no number throws here and the current one stays
			latestVersion[0] = replaceAllButFirst(fVer, ".", "");
			latestVersion[1] = fVer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return latestVersion;
	}

	// Keeps the first occurrence of oldString and replaces the later ones with newString
	public String replaceAllButFirst(String string, String oldString, String newString) {
		// For "1.2.3" the first dot is at 1, so fPart is "1." and sPart "2.3" becomes "23", giving
		// "1.23", which Double.valueOf can parse. With no match, index is -1, fPart is empty and
		// the string comes back unchanged.
		int index = string.indexOf(oldString);
		String fPart = string.substring(0, index +1);
		String sPart = string.substring(index + 1);
		string = fPart +	sPart.replace(oldString, newString);
		return string;
	}

	/**
	 * Returns an empty string when start is at or past the end of args.
	 */
	public static String getThooseArgs(String[] args, int start) {
		StringBuilder bldr = new StringBuilder();
		for (int i = start; i < args.length; i++) {
			if (i != start)
				bldr.append(" ");
			bldr.append(args[i]);
		}
		return bldr.toString();
	}

	// Checks for a newer version one minute after start and then every hour
	public void checkTimer() {
		final PluginDescriptionFile pdffile = this.getDescription();
		
		// Cancelling first keeps a second call from leaving an older task running alongside the
		// new one.
		versionTimer.cancel();
		versionTimer = new Timer();
		versionTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() { 
				// Both versions pass through replaceAllButFirst so they compare as numbers:
				// running 1.2.3 becomes 1.23, a published 1.3 stays 1.3, and since 1.3 > 1.23 an
				// update is reported.
				double currentVersion = Double.valueOf(replaceAllButFirst(pdffile.getVersion(), ".", ""));
				final String[] lVers = versionCheck();
				double latestVersion = Double.valueOf(lVers[0]);
				if (Double.compare(latestVersion, currentVersion) > 0) {
					log.warning(roe + "New version " + lVers[1] + " is out!");
					log.warning(roe + "You can download it from dev.bukkit.org/server-mods/roetials");
					// The notes are fetched again for each permitted player and logged each time;
					// with no such player online, only the two warnings are logged.
					for (Player player : getServer().getOnlinePlayers()) {
						if (player.hasPermission("roespensable.version")) {
							player.sendMessage(roe + "New version " + lVers[1] + " is out!");
							player.sendMessage(roe + "You can download it from dev.bukkit.org/server-mods/roetials");
							String line = null;
							try { 
								URL url = new URL("http://updates.example/plugins/notesRoespensable.txt");
								BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
								player.sendMessage(roe + "Update Notes!");
								while ((line = reader.readLine()) != null) {
									// Turns & into § so the colour codes in the notes show as
									// Minecraft formatting.
									line = line.replaceAll("&", "§");
									player.sendMessage(line);
									log.info(line);
								}
								player.sendMessage(roe + "End of update notes!");
								reader.close();
							} catch (IOException e) {}
						}
					}
				}
			}
		}, 60000, 60 * 60 * 1000); 
	}

}
