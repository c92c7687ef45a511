/*
 * Event handlers that enforce the plugin's settings. On join they deop operators and optionally
 * ban them and holders of the "*" permission, report a newer version to players with the version
 * permission, and rename one fixed player name and grant it perks. On block break and place they
 * cancel breaking the checked block types and placing TNT. Settings are read through
 * plugin.getConfig() at each event, so a later cLoad takes effect without registering again. The
 * version lookup reuses versionCheck and replaceAllButFirst from the plugin and runs on its own
 * thread.
 */
package org.peltafen.Roervig2473.plugins.Roespensable.Listener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.peltafen.Roervig2473.plugins.Roespensable.Boot.Roespensable;

public class PlayerListener implements Listener {
	/**
	 * Source of the config and the version helpers; set once by the constructor.
	 */
	private final Roespensable plugin;

	String roe = ChatColor.DARK_BLUE + "[" + ChatColor.AQUA + "Roespensable"
			+ ChatColor.DARK_BLUE + "]" + ChatColor.BLUE + " ";

	public PlayerListener(Roespensable instance) {
		plugin = instance;
	}

	/**
	 * HIGHEST runs after lower priorities, so changes made here override theirs.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPlayerJoin(final PlayerJoinEvent event) {

		final Player player = event.getPlayer();

		// Each getBoolean default applies only when the key is absent from the loaded config, e.g.
		// when loading failed.
		if (plugin.getConfig().getBoolean("disallowOps", true)) {
			if (player.isOp()) {
				// broadcastIfOp only decides whether the whole server hears about it; the deop and
				// the optional ban happen in both branches.
				if (plugin.getConfig().getBoolean("broadcastIfOp", true)) {
					Bukkit.broadcastMessage(roe + player.getDisplayName()
							+ " is an Op!");
					player.sendMessage(roe + "You are op?");
					Bukkit.broadcastMessage(roe + "Deopping!");
					player.sendMessage(roe + "Deopping you!");
					player.setOp(false);
					// The kick carries the ban text, and setBanned then marks the player banned so
					// they cannot rejoin.
					if (plugin.getConfig().getBoolean("banIfOp", true)) {
						player.kickPlayer(roe
								+ "Banned: This server doesnt allow ops!");
						player.setBanned(true);
					}
				} else {
					player.sendMessage(roe + "You are op?");
					player.sendMessage(roe + "Deopping you!");
					player.setOp(false);
					if (plugin.getConfig().getBoolean("banIfOp", true)) {
						player.kickPlayer(roe
								+ "Banned: This server doesnt allow ops!");
						player.setBanned(true);
					}

				}
			}
		}

		// Checked independently of the op block and with no broadcast setting, so whenever the
		// node is present, these messages go to everyone.
		if (plugin.getConfig().getBoolean("disallowThatStarNode", true)) {
			if (player.hasPermission("*")) {
				Bukkit.broadcastMessage(roe + player.getDisplayName()
						+ " has the * node!");
				player.sendMessage(roe + "You have the * node?");
				Bukkit.broadcastMessage(roe
						+ "This server doesnt allow the * node! please remove it");
				player.sendMessage(roe
						+ "Please contact the system adminstration about the * node!");
				if (plugin.getConfig().getBoolean("banIfHasStarNode", true)) {
					player.kickPlayer(roe
							+ "Banned: This server doesnt allow the * node!");
					player.setBanned(true);
				}
			}
		}

		if (player.hasPermission("roespensable.version")) {
			// The update site is read off the server thread, so a slow one holds up no join
			new Thread() {
				@Override
				public void run() {
					PluginDescriptionFile pdffile = plugin.getDescription();
					// Same numeric comparison as the hourly check in the plugin class, made here
					// just for the joining player.
					double currentVersion = Double.valueOf(plugin.replaceAllButFirst(
							pdffile.getVersion(), ".", ""));
					String[] lVers = plugin.versionCheck();
					double latestVersion = Double.valueOf(lVers[0]);
					if (Double.compare(latestVersion, currentVersion) > 0) {
						player.sendMessage(roe + "New version " + lVers[1]
								+ " is out!");
						player.sendMessage(roe
								+ "You can download it from dev.bukkit.org/server-mods/roetials");
						String line = null;
						try {
							URL url = new URL(
									"http://updates.example/plugins/notesRoespensable.txt");
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(url.openStream()));
							player.sendMessage(roe + "Update Notes!");
							// & becomes § so colour codes in the notes render; unlike the hourly
							// check, these lines are not logged.
							while ((line = reader.readLine()) != null) {
								line = line.replaceAll("&", "§");
								player.sendMessage(line);
							}
							player.sendMessage(roe + "End of update notes!");
							reader.close();
						} catch (IOException e) {
						}
					}
				}
			}.start();
		}

		// Matches a fixed player name, ignoring case; that player gets a custom join message and a
		// new display and list name, announced to everyone.
		if (player.getName().equalsIgnoreCase("Quillfeather")) {

			event.setJoinMessage(ChatColor.BLUE + "Developer: "
					+ ChatColor.AQUA + event.getPlayer().getDisplayName()
					+ ChatColor.BLUE + " Joined us!");

			player.setDisplayName("RainbowDash");
			player.setPlayerListName("RainbowDash");
			Bukkit.broadcastMessage("He is now known as RainbowDash");

			// Perks stay off unless the config sets allowRoeHisPerks to true, which the written
			// default does not.
			if (plugin.getConfig().getBoolean("allowRoeHisPerks", false)) {

				player.setAllowFlight(true);
				player.setFlying(true);
				player.setFoodLevel(50);
				player.setHealth(player.getMaxHealth());
				player.setLevel(99999);
				player.setNoDamageTicks(9999999);
				player.sendMessage(roe + "Hey Quillfeather! they allowed your perks");
			}
		}
	}

	/**
	 * The bedrock check and the TNT check run one after the other on the same event, each switched
	 * by its own key.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onBedrockBreak(BlockBreakEvent event) {

		if (plugin.getConfig().getBoolean("preventBedrockDestructionAtLevel0",
				true)) {
			// The type id checked here is the one the messages call bedrock; only the bottom
			// layer, Y 0, is protected.
			if (event.getBlock().getTypeId() == 7) {
				if (event.getBlock().getY() == 0) {
					if (plugin.getConfig().getBoolean(
							"broadcastBedrockDestruction", true)) {
						Bukkit.broadcastMessage(roe
								+ event.getPlayer().getDisplayName()
								+ " Tried to break bedrock at level 0!");
						// Resends the unchanged block to the breaking player's client so it does
						// not keep showing the block as gone after the cancel.
						event.getPlayer().sendBlockChange(
								event.getBlock().getLocation(),
								event.getBlock().getTypeId(),
								event.getBlock().getData());
						event.getPlayer()
								.sendMessage(
										roe
												+ ChatColor.DARK_RED
												+ "You aren't allowed to break Bedrock at level 0!");
						// The two branches differ only in the broadcast.
						event.setCancelled(true);
					} else {
						event.getPlayer().sendBlockChange(
								event.getBlock().getLocation(),
								event.getBlock().getTypeId(),
								event.getBlock().getData());

						event.getPlayer()
								.sendMessage(
										roe
												+ ChatColor.DARK_RED
												+ "You aren't allowed to break Bedrock at level 0!");
						event.setCancelled(true);
					}
				}
			}
		}
		if (plugin.getConfig().getBoolean("preventTNTDestruction", true)) {
			// Same pattern for the type id the messages call TNT, but at any height.
			if (event.getBlock().getTypeId() == 46) {
				if (plugin.getConfig().getBoolean("broadcastTNTDestruction",
						true)) {
					Bukkit.broadcastMessage(roe
							+ event.getPlayer().getDisplayName()
							+ " Tried to break TNT");
					event.getPlayer().sendBlockChange(
							event.getBlock().getLocation(),
							event.getBlock().getTypeId(),
							event.getBlock().getData());
					event.getPlayer().sendMessage(
							roe + ChatColor.DARK_RED
									+ "You aren't allowed to break TNT");
					event.setCancelled(true);
				} else {
					event.getPlayer().sendBlockChange(
							event.getBlock().getLocation(),
							event.getBlock().getTypeId(),
							event.getBlock().getData());
					event.getPlayer().sendMessage(
							roe + ChatColor.DARK_RED
									+ "You aren't allowed to break TNT!");
					event.setCancelled(true);
				}
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onBlockPlace(BlockPlaceEvent event) {

		// Placing the checked block is cancelled and, with banOnTNTPlacement, the player is kicked
		// and banned; the broadcast setting also decides whether the ban is announced.
		if (plugin.getConfig().getBoolean("preventTNTPlacement", true)) {
			if (event.getBlock().getTypeId() == 46) {
				if (plugin.getConfig().getBoolean("broadcastTNTPlacement", true)) {
					Bukkit.broadcastMessage(roe
							+ event.getPlayer().getDisplayName()
							+ " Tried to place TNT!");
					event.getPlayer().sendBlockChange(
							event.getBlock().getLocation(),
							event.getBlock().getTypeId(),
							event.getBlock().getData());
					event.getPlayer()
							.sendMessage(
									roe
											+ ChatColor.DARK_RED
											+ "You aren't allowed to break TNT!");
					event.setCancelled(true);
					// The cancel comes before the kick, so the block is not placed even though the
					// player is removed.
					if (plugin.getConfig().getBoolean("banOnTNTPlacement", true)) {
						Bukkit.broadcastMessage(roe
								+ event.getPlayer().getDisplayName()
								+ "Attempted to place TNT and are now banned!");
						event.getPlayer()
								.kickPlayer(
										roe
												+ "you attempted to place TNT and are now banned!");
									event.getPlayer().setBanned(true);
							}
						}else {
							event.getPlayer().sendBlockChange(
									event.getBlock().getLocation(),
									event.getBlock().getTypeId(),
									event.getBlock().getData());
							event.getPlayer()
									.sendMessage(
											roe
													+ ChatColor.DARK_RED
													+ "You aren't allowed to break TNT!");

							event.setCancelled(true);
							if (plugin.getConfig().getBoolean("banOnTNTPlacement",
									true)) {
								event.getPlayer()
										.kickPlayer(
												roe
														+ "you attempted to place TNT and are now banned!");
								event.getPlayer().setBanned(true);
						}

					}
				}
			}
		}
	}
