/*
 * Runs a Bukkit plugin that, on enable, writes a default config.yml if none exists, loads it into
 * one shared YamlConfiguration, registers a player listener and starts a version check on a
 * java.util.Timer. onCommand handles roe, sb, sc, pb and cc, gating each by a permission or, for
 * cc, by the sender not being a player. The ponyfyPlugin setting, which defaults to true, picks
 * the wording of status and no-permission messages. Every hour the timer task fetches a version
 * line, flattens dotted versions into one decimal with replaceAllButFirst, compares it to the
 * plugin.yml version and sends update notes to permitted players. onDisable cancels that timer.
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

import org.bukkit.Bukkit;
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
	 * Built while the plugin object is being constructed, but it only receives events once
	 * onEnable registers it.
	 */
	private final PlayerListener playerLstnr = new PlayerListener(this);
	
	//To provide the MC Logger to the plugin
	public final Logger log = Logger.getLogger("Minecraft");
	
	//To provide the YMLConfig to the plugin
	protected final YamlConfiguration config = new YamlConfiguration();
	/**
	 * Relative path, so it resolves against the server process's working directory, not the plugin
	 * jar.
	 */
	public final File dir = new File("plugins/Roespensable");
	public final File ymlConfig = new File(dir, "config.yml");
	
	//To set up the timer to check for the latest version every hour
	private Timer versionTimer = new Timer();
	
	String roe = "§1[§bRoespensable§1]§9 ";
	
	@Override
	public void onEnable(){
		//Create necessary files
		if (!(ymlConfig.exists())){
			firstRunSettings();
		}	
		//Load the config
		cLoad(ymlConfig);
		
		//Register Listener class
		PluginManager pm = this.getServer().getPluginManager();
		pm.registerEvents(this.playerLstnr, this);

		
		//Declare that the plugin can now be used
		if(config.getBoolean("ponyfyPlugin", true)){
			log.info(roe + "Your server just got 20% Cooler");
		}else{
		log.info(roe + "I'm up and running:)");
		}
	//initiate the version checker onEnable	
		checkTimer();
		
	}

	@Override
	public void onDisable(){
		// Stops the hourly task so it does not keep running after the plugin is disabled.
		versionTimer.cancel();
		//Declare that the plugin has been deactivated
		if(config.getBoolean("ponyfyPlugin", true)){
			log.warning(roe + "It needs to be about 20% Cooler");
		}else{
		log.warning(roe + "I'm disabled:O");
		log.warning(roe + "What about the server?");
		}
	
	}

 
 /**
  * Returns true on success and false after logging any exception; onEnable and the reload command
  * both ignore the result.
  */
 public boolean cLoad(File file){
  try{
   config.load(file);// load the config.yml in /Roespensable/
   
   return true;
  }catch(Exception e){// get any error
   log.warning(roe + "Error loading config!"); // Print the error that an error occured
   log.info(roe + "Printing Stack Trace"); // Log the error spaca for the server admin
   e.printStackTrace();
   return false;
  }
 }
 @Override
 public YamlConfiguration getConfig(){ // the config that cLoad loaded
  return config;
 }
 /**
  * Failures anywhere in creating the folder or writing the file are logged and swallowed, leaving
  * onEnable to try loading whatever exists.
  */
 private void firstRunSettings(){
	 try{
		log.info(roe + "Config doesnt exist!");
		log.info(roe + "Generating config!");
		log.info(roe + "Generating folder!");
		log.info(roe + "Folder generated:)");
		log.info(roe + "Opening folder!");
		// mkdir creates only the last folder, so this relies on the plugins folder already being
		// there.
		dir.mkdir(); //generate the directory/folder
		log.info(roe + "Folder opended!");
		log.info(roe + "Getting FileWriter ready!");
		FileWriter fstream = new FileWriter(ymlConfig); //ready a filewriter to write files
		log.info(roe + "FileWrite is up!");
		log.info(roe + "Getting BufferedWriter ready!");
		BufferedWriter out = new BufferedWriter(fstream); //ready a bufferedwriter to help the filewriter write words and not letters
		log.info(roe + "BufferedWriter is up!");
		log.info(roe + "Writing the config itself OMFG FINALLY!!!");
	    out.write("#Here is the config, to config xD\n");
	    out.write("#Remember its a .yml file!\n");
	    out.write("#you can read more about yml files at Wikipedia\n");
	    out.write("#Happy configging:P\n");
	    out.write("#Best Regards, - PlumCrafter\n");
	    out.write("#- The plugin developer\n");
	    out.write("\n");
	    out.write("#The Booleans. only change theese to \"true\" or \"false\" else it will go wrong\n");
	    out.write("\n");
	    // Each boolean default written here is true except allowDevTheirPerks, banIfOp and
	    // banIfHasStarNode.
	    out.write("preventBedrockDestructionAtLevel0: true\n");
	    out.write("preventTNTDestruction: true\n");
	    out.write("preventTNTPlacement: true\n");
	    out.write("broadcastBedrockDestruction: true\n");
	    out.write("broadcastTNTDestruction: true\n");
	    out.write("broadcastTNTPlacement: true\n");
	    out.write("broadcastIfOp: true\n");
	    out.write("banOnTNTPlacement: true\n");
	    out.write("ponyfyPlugin: true\n");
	    out.write("allowDevTheirPerks: false\n");
	    out.write("disallowOps: true\n");
	    out.write("disallowThatStarNode: true\n");
	    out.write("banIfOp: false\n");
	    out.write("banIfHasStarNode: false\n");
	    out.write("#No more booleans for you:)\n");
	    out.write(" \n");
	    out.write("#now to the strings\n");
	    out.write("isStaffJoinMessage: '&b#staffMember# is a Mossglen StaffMember'");
	    log.info(roe + "Config written");
	    log.info(roe + "Closing the FileWriter");
	    log.info(roe + "Closing the BufferedReader!");
	    // Closing the BufferedWriter flushes the buffered text and closes the FileWriter
	    // underneath; before this the file may be empty on disk.
	    out.close(); //close the bufferedwriter, and filewriter to free a bit up on the memory
	    log.info(roe + "FileWriter closed");
		log.info(roe + "BufferedReader closed");
	}catch(Exception e){ //gets the error its there is one
		log.warning(roe + "Failed to create config file!");
		log.info(roe + "Printing stack trace!");
		e.printStackTrace(); //Gets the stack trace
	}
 }
 //begin the command detector
 public boolean onCommand(CommandSender cs, Command cmd, String alias, String[] args) {
		// Joins every argument from index 0, so for sb, sc, pb and cc the whole argument list is
		// the message text; for roe it is built but unused.
		String broadcastMessage = getThooseArgs(args, 0);
		String nopermPony = roe + "§4 I ain't letting you do this!";
		String noperm = roe + "§4You don't have permission to perform this command";
		// Commands are matched on cmd.getName(), so aliases reach the same branch.
		if (cmd.getName().equals("roe")){
			if (cs.hasPermission("roespensable.maincommand")) {
				// Without a reload argument the branch does nothing and still returns true.
				if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
					if (cs.hasPermission("roespensable.reload")) {
						cs.sendMessage(roe + "Attempting to reload the plugin!");
						cLoad(this.ymlConfig);
						cs.sendMessage(roe + "The plugin should be reloaded now:)");
					} else {
						if (this.config.getBoolean("ponyfyPlugin", true)) {
							cs.sendMessage(nopermPony);
						} else {
							cs.sendMessage(noperm);
						}
					}
				} 
			return true;
		} else {
			if (this.config.getBoolean("ponyfyPlugin", true)) {
				cs.sendMessage(nopermPony);
			} else {
				cs.sendMessage(noperm);
			}
			}
		}
		// Receivers are picked by the recieve permission only, so the sender sees the broadcast
		// only if it holds that permission too.
		if (cmd.getName().equals("sb")) {
			if (!(cs.hasPermission("roespensable.staffbroadcast.send"))){
				if (config.getBoolean("ponyfyPlugin", true)){
					cs.sendMessage(nopermPony);
				} else {
					cs.sendMessage(noperm);
				}
				return true;
			} else {
				
				String finalBroadcast = "§3[§bStaff Broadcast§3] "+ broadcastMessage;
				for (Player p : getServer().getOnlinePlayers()) {
					if (p.hasPermission("roespensable.staffbroadcast.recieve")) {
						p.sendMessage(finalBroadcast);
					}
				}
				return true;
			}
			
		}
		if (cmd.getName().equals("sc")){
			if (!(cs.hasPermission("roespensable.staffchat.send"))) {
				if (config.getBoolean("ponyfyPlugin", true)){
					cs.sendMessage(nopermPony);
				} else {
					cs.sendMessage(noperm);
				}
				return true;
			} else {
				// Unlike sb, the sender's name is put into the message, so receivers see who wrote
				// it.
				String finalChat = "§1[§3Staff Chat§1]§c[§4" + cs.getName() + "§c]§2 " + broadcastMessage;
				for (Player p : getServer().getOnlinePlayers()) {
					if (p.hasPermission("roespensable.staffchat.recieve")) {
						p.sendMessage(finalChat);
					}
				}
				return true;
			}
		}
		if (cmd.getName().equals("pb")) {
			if (cs.hasPermission("roespensable.broadcast")) {
				// Sent to every online player with no permission check on the receiving side.
				String finalBroadcast = "§3[§bStaff Member§3]§6[§e" + cs.getName() + "§6]§a " + broadcastMessage;
				for (Player p : getServer().getOnlinePlayers()) {
					p.sendMessage(finalBroadcast);
				}
			} else {
				if (config.getBoolean("ponyfyPlugin", true)) {
					cs.sendMessage(nopermPony);
				} else {
					cs.sendMessage(noperm);
				}
			}
			return true;
		}
		if (cmd.getName().equals("cc")){
			// Any sender that is not a Player passes, and the text goes to the whole server
			// through Bukkit.broadcastMessage.
			if (cs instanceof Player) {
				cs.sendMessage(roe + "Sorry but this command can only be fired from console!");
			} else {
				String consoleChat = "§c[§4Console§c]§2[§a " + broadcastMessage + " §2]";
				Bukkit.broadcastMessage(consoleChat);
			}
			return true;
		}
		// Reached for command names not matched above, and for roe when the sender lacks
		// roespensable.maincommand.
		return false;
	}

/**
 * Returns a pair: index 0 is the flattened numeric form and index 1 the dotted text. Both start as
 * the installed version, so on any failure the caller sees no newer version.
 */
public String[] versionCheck() {
	PluginDescriptionFile pdffile = this.getDescription();
	String[] latestVersion = {replaceAllButFirst(pdffile.getVersion(), ".", ""), pdffile.getVersion()};
	try {
		URL lVer = new URL ("http://updates.example/plugins/versionRoespensable.text");
		URLConnection connect = lVer.openConnection();
		InputStreamReader inStream = new InputStreamReader(connect.getInputStream());
		BufferedReader buff = new BufferedReader(inStream);
		String fVer = buff.readLine();
		buff.close();
		// Parsing before assigning means a non-numeric line from the server leaves both entries at
		// the installed version.
		Double.valueOf(replaceAllButFirst(fVer, ".", "")); // a version that is no number throws here
		latestVersion[0] = replaceAllButFirst(fVer, ".", "");
		latestVersion[1] = fVer;
	} catch (Exception e) {
		e.printStackTrace();
		}
	return latestVersion;
}
/**
 * Keeps the first occurrence of oldString and replaces every later one, so a dotted version
 * becomes one decimal number: "1.2.3" gives fPart "1." and sPart "2.3" turns into "23", which
 * makes "1.23". With no occurrence, index is -1 and the string comes back unchanged.
 */
public String replaceAllButFirst(String string, String oldString, String newString) {
	int index = string.indexOf(oldString);
	String fPart = string.substring(0, index+1);
	String sPart = string.substring(index + 1);
	string = fPart + sPart.replace(oldString, newString);
	return string;
}

/**
 * Joins args from start with single spaces, e.g. ["hi","all"] from 0 gives "hi all". An empty
 * array, or a start past the end, gives "".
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
public void checkTimer() {
	final PluginDescriptionFile pdffile = this.getDescription();
	// A cancelled Timer cannot schedule again, so calling this twice replaces the old timer
	// instead of stacking a second task.
	versionTimer.cancel();
	versionTimer = new Timer();
	// The first check runs after 60000 ms, one minute, then every 3600000 ms, one hour, at a fixed
	// rate.
	versionTimer.scheduleAtFixedRate(new TimerTask() {
		@Override
		public void run() {
			// The installed version is flattened the same way, e.g. "1.2.3" becomes 1.23. A
			// fetched "1.3" gives 1.3, which compares greater, so the update message is sent.
			double currentVersion = Double.valueOf(replaceAllButFirst(pdffile.getVersion(), ".",  ""));
			String[] lVers = versionCheck();
			double latestVersion = Double.valueOf(lVers[0]);
			if (Double.compare(latestVersion, currentVersion)>0) {
				log.warning(roe+"New version "+lVers[1]+" is out!");
				log.warning(roe+"You can download it from dev.bukkit.org/server-mods/roetials");
				for (Player player : getServer().getOnlinePlayers()) {
					if (player.hasPermission("roespensable.version")) {
						player.sendMessage(roe+"New version "+lVers[1]+" is out!");
						player.sendMessage(roe+"You can download it from dev.bukkit.org/server-mods/roespensable");
		                // Reset per player, so the notes are downloaded again for each permitted
		                // player and logged once per player.
		                String line = null;

		                try {
		                    // Set the webpage with the update notes
		                    URL url = new URL("http://updates.example/plugins/notesRoespensable.txt");	                    // Create a BufferedReader to read the input stream from the URL
		                    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

		                  player.sendMessage(roe+"Update Notes!");
		                  while ((line = reader.readLine()) != null) {
		                	  // Turns & into §, so the notes file can use & for Minecraft colour
		                	  // codes.
		                	  line = line.replaceAll("&", "§");
				                player.sendMessage(line);
				               log.info(line);
		                	
		                  }
		                  player.sendMessage(roe+"End of update notes!");
		                  reader.close();
		                      } catch (IOException e) {
		                }
					}
				}
			}
			
			

		}
	}, 60000, 3600000);
	}
}
