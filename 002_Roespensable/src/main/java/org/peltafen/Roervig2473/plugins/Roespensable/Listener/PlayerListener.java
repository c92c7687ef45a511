/*
 * Enforces config-driven server rules on player join, quit, block break and block place events. On
 * join it strips op status and may ban, warns about and may ban holders of the "*" permission,
 * starts a background version check for permitted players, renames listed developer accounts and
 * optionally buffs them, then sets the join message according to the staff permission. The break
 * and place handlers cancel events on the block ids they check, resend the block to the client and
 * may ban. Each check reads its flag through plugin.getConfig() at event time, using the plugin
 * reference handed to the constructor.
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
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.peltafen.Roervig2473.plugins.Roespensable.Boot.Roespensable;

public class PlayerListener
  implements Listener
{
  private final Roespensable plugin;
  /**
   * Chat prefix placed before most messages this listener sends; its colour codes are part of the
   * string.
   */
  String roe = ChatColor.DARK_BLUE + "[" + ChatColor.AQUA + 
    "Roespensable" + ChatColor.DARK_BLUE + "]" + ChatColor.BLUE + " ";

  public PlayerListener(Roespensable instance)
  {
    this.plugin = instance;
  }

  @EventHandler(priority=EventPriority.HIGHEST)
  public void onPlayerJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    // Both flags default to true, so a missing key behaves as enabled; with disallowOps false, ops
    // join untouched.
    if ((this.plugin.getConfig().getBoolean("disallowOps", true)) && 
      (player.isOp())) {
      // broadcastIfOp only chooses whether everyone is told; the deop and the optional ban run in
      // both branches.
      if (this.plugin.getConfig().getBoolean("broadcastIfOp", true)) {
        Bukkit.broadcastMessage(this.roe + player.getDisplayName() + " is an Op!");
        player.sendMessage(this.roe + "You are op?");
        Bukkit.broadcastMessage(this.roe + "Deopping!");
        player.sendMessage(this.roe + "Deopping you!");
        player.setOp(false);
        if (this.plugin.getConfig().getBoolean("banIfOp", true)) {
          // The kick comes before setBanned, so the player sees the kick message now and the ban
          // keeps them out on later joins.
          player.kickPlayer(this.roe + "Banned: This server doesnt allow ops!");
          player.setBanned(true);
        }
      }
      else {
        player.sendMessage(this.roe + "You are op?");
        player.sendMessage(this.roe + "Deopping you!");
        player.setOp(false);
        if (this.plugin.getConfig().getBoolean("banIfOp", true)) {
          player.kickPlayer(this.roe + "Banned: This server doesnt allow ops!");
          player.setBanned(true);
        }
      }
    }
    // Unlike the op check, nothing here removes the permission; the player is only warned, then
    // kicked and banned when banIfHasStarNode is true, which is its default.
    if ((this.plugin.getConfig().getBoolean("disallowThatStarNode", true)) && 
      (player.hasPermission("*"))) {
      Bukkit.broadcastMessage(this.roe + player.getDisplayName() + " has the * node!");
      player.sendMessage(this.roe + "You have the * node?");
      Bukkit.broadcastMessage(this.roe + "This server doesnt allow the * node! please remove it");
      player.sendMessage(this.roe + "Please contact the system adminstration about the * node!");
      if (this.plugin.getConfig().getBoolean("banIfHasStarNode", true)) {
        player.kickPlayer(this.roe + "Banned: This server doesnt allow the * node!");
        player.setBanned(true);
      }

    }

    if (player.hasPermission("roespensable.version")) {
      // The update site is read off the server thread, so a slow one holds up no join
      new Thread() {
        @Override
        public void run() {
          PluginDescriptionFile pdffile = plugin.getDescription();
          // The local version string, after plugin.replaceAllButFirst with "." and "", is parsed
          // as a double and compared with lVers[0]; text that does not parse throws
          // NumberFormatException and ends this thread without a message to the player. lVers[1]
          // is only shown as the new version's label.
          double currentVersion = Double.valueOf(plugin.replaceAllButFirst(pdffile.getVersion(), ".", ""));
          String[] lVers = plugin.versionCheck();
          double latestVersion = Double.valueOf(lVers[0]);

          // Double.compare above zero means only a strictly greater remote number triggers the
          // notice; an equal or lower one prints nothing.
          if (Double.compare(latestVersion, currentVersion) > 0) {
            player.sendMessage(roe + "New version " + lVers[1] + " is out!");
            player.sendMessage(roe + "You can download it from dev.bukkit.org/server-mods/roetials");
            String line = null;
            try {
              URL url = new URL("http://updates.example/plugins/notesRoespensable.txt");
              BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
              player.sendMessage(roe + "Update Notes!");
              while ((line = reader.readLine()) != null) {
                // Each "&" becomes "§" so the notes can carry Minecraft colour codes; note lines
                // are sent without the prefix.
                line = line.replaceAll("&", "§");
                player.sendMessage(line);
              }
              player.sendMessage(roe + "End of update notes!");
              // The reader is closed only after every line is read; an IOException partway through
              // skips this close and the remaining notes.
              reader.close();
            } catch (IOException e) {
              // update notes are optional; ignore when unreachable
            }


          }

        }
      }.start();
    }

    // Developer accounts are matched by name ignoring case; each of the three blocks replaces the
    // join message, renames the player in chat and the tab list, and broadcasts the new name.
    if (player.getName().equalsIgnoreCase("DevUserOne")) {
      event.setJoinMessage(ChatColor.BLUE + "Developer: " + ChatColor.AQUA + event.getPlayer().getDisplayName() + ChatColor.BLUE + " Joined us!");

      player.setDisplayName("RainbowDash");
      player.setPlayerListName("RainbowDash");
      Bukkit.broadcastMessage("He is now known as RainbowDash");
      // allowDevTheirPerks defaults to false, so these buffs need an explicit true in config. At
      // 20 ticks per second, 9999999 no-damage ticks last about 500000 seconds, roughly 5.8 days.
      if (this.plugin.getConfig().getBoolean("allowDevTheirPerks", false)) {
        player.setAllowFlight(true);
        player.setFlying(true);
        player.setFoodLevel(50);
        player.setHealth(player.getMaxHealth());
        player.setLevel(99999);
        player.setNoDamageTicks(9999999);
        player.sendMessage(this.roe + "Hey Dev! they allowed your perks");

      }
    }

    if (player.getName().equalsIgnoreCase("DevUserTwo")) {
      event.setJoinMessage(ChatColor.BLUE + "Developer: " + ChatColor.AQUA + event.getPlayer().getDisplayName() + ChatColor.BLUE + " Joined us!");

      player.setDisplayName("DevTwo");
      player.setPlayerListName("DevTwo");

      Bukkit.broadcastMessage("He is now known as DevTwo");
      if (this.plugin.getConfig().getBoolean("allowDevTheirPerks", false)) {
        player.setAllowFlight(true);
        player.setFlying(true);
        player.setFoodLevel(50);
        player.setHealth(player.getMaxHealth());
        player.setLevel(99999);
        player.setNoDamageTicks(9999999);
        player.sendMessage(this.roe + "Hey Dev! they allowed your perks");

      }
    }

    if (player.getName().equalsIgnoreCase("DevUserThree"))
    {
      event.setJoinMessage(ChatColor.BLUE + "Developer: " + ChatColor.AQUA + event.getPlayer().getDisplayName() + ChatColor.BLUE + " Joined us!");

      player.setDisplayName("DevUserThree");
      player.setPlayerListName("DevUserThree");
      Bukkit.broadcastMessage("He is now known as DevUserThree");
      if (this.plugin.getConfig().getBoolean("allowDevTheirPerks", false)) {
        player.setAllowFlight(true);
        player.setFlying(true);
        player.setFoodLevel(50);
        player.setHealth(player.getMaxHealth());
        player.setLevel(99999);
        player.setNoDamageTicks(9999999);
        player.sendMessage(this.roe + "Hey Dev! they allowed your perks");
      }
    }
    String NotifyStaffJoinMessage = "You are a staff member!";
    // This runs after the developer blocks, so for a player without roespensable.isstaff the plain
    // join message below replaces any developer message; staff keep whatever join message was
    // already set and get an extra broadcast.
    if (player.hasPermission("roespensable.isstaff"))
    {
      String isStaff = this.plugin.getConfig().getString("isStaffJoinMessage", "&b#staffMember# is a Sample Realm StaffMember");
      // Colour codes are converted before the placeholders are filled, so an "&" inside a display
      // name stays as typed. The display-name placeholder goes first; the default text uses only
      // #staffMember#, so a player named abc gives "§babc is a Sample Realm StaffMember".
      isStaff = isStaff.replaceAll("&", "§");
      isStaff = isStaff.replaceAll("#staffMemberDisplay#", event.getPlayer().getDisplayName());
      isStaff = isStaff.replaceAll("#staffMember#", event.getPlayer().getName());
      Bukkit.broadcastMessage(isStaff);
      player.sendMessage(ChatColor.GOLD + NotifyStaffJoinMessage);
    }
    else {
      // Non-staff players get their account name in green followed by yellow text, not their
      // display name.
      event.setJoinMessage(ChatColor.GREEN + event.getPlayer().getName() + "§e Has joined the Game!");
    }
  }

  @EventHandler(priority=EventPriority.HIGH)
  public void onPlayerQuit(PlayerQuitEvent event) {
    // The quit message uses the display name, so a renamed developer leaves under the new name.
    event.setQuitMessage(event.getPlayer().getDisplayName() + "§e Has left the Game!");
  }

  @EventHandler(priority=EventPriority.HIGHEST)
  public void onBedrockBreak(BlockBreakEvent event) {
    // Only a block with id 7, which the messages call bedrock, at exactly y = 0 is protected; the
    // same block on other layers can be broken.
    if ((this.plugin.getConfig().getBoolean("preventBedrockDestructionAtLevel0", true)) && 
      (event.getBlock().getTypeId() == 7) && (event.getBlock().getY() == 0)) {
      if (this.plugin.getConfig().getBoolean("broadcastBedrockDestruction", true)) {
        Bukkit.broadcastMessage(this.roe + event.getPlayer().getDisplayName() + " Tried to break bedrock at level 0!");
        // The block is resent to the breaking player so their client shows it again, and the event
        // is cancelled so the server keeps it; the broadcast flag only adds the public message.
        event.getPlayer().sendBlockChange(event.getBlock().getLocation(), event.getBlock().getTypeId(), event.getBlock().getData());
        event.getPlayer().sendMessage(this.roe + "§4You aren't allowed to break Bedrock at level 0!");
        event.setCancelled(true);
      } else {
        event.getPlayer().sendBlockChange(event.getBlock().getLocation(), event.getBlock().getTypeId(), event.getBlock().getData());
        event.getPlayer().sendMessage(this.roe + "§4You aren't allowed to break Bedrock at level 0!");
        event.setCancelled(true);
      }
    }
    // Id 46, which the messages call TNT, is protected at any height, handled the same way as the
    // bedrock case.
    if ((this.plugin.getConfig().getBoolean("preventTNTDestruction", true)) && 
      (event.getBlock().getTypeId() == 46)) {
      if (this.plugin.getConfig().getBoolean("broadcastTNTDestruction", true)) {
        Bukkit.broadcastMessage(this.roe + event.getPlayer().getDisplayName() + " Tried to break TNT");
        event.getPlayer().sendBlockChange(event.getBlock().getLocation(), event.getBlock().getTypeId(), event.getBlock().getData());
        event.getPlayer().sendMessage(this.roe + "§4You aren't allowed to break TNT");
        event.setCancelled(true);
      } else {
        event.getPlayer().sendBlockChange(event.getBlock().getLocation(), event.getBlock().getTypeId(), event.getBlock().getData());
        event.getPlayer().sendMessage(this.roe + "§4You aren't allowed to break TNT!");
        event.setCancelled(true);
      }
    }
  }

  @EventHandler(priority=EventPriority.HIGHEST)
  public void onBlockPlace(BlockPlaceEvent event) {
    // Placing id 46 is cancelled and the block state is resent to the client; banOnTNTPlacement
    // defaults to true, so under default config one attempt kicks and bans the player.
    if ((this.plugin.getConfig().getBoolean("preventTNTPlacement", true)) && 
      (event.getBlock().getTypeId() == 46))
      if (this.plugin.getConfig().getBoolean("broadcastTNTPlacement", true)) {
        Bukkit.broadcastMessage(this.roe + event.getPlayer().getDisplayName() + " Tried to place TNT!");
        event.getPlayer().sendBlockChange(event.getBlock().getLocation(), event.getBlock().getTypeId(), event.getBlock().getData());
        event.getPlayer().sendMessage(this.roe + "§4You aren't allowed to break TNT!");
        event.setCancelled(true);
        if (this.plugin.getConfig().getBoolean("banOnTNTPlacement", true)) {
          // The public ban notice is sent only in this broadcasting branch; the other branch bans
          // silently.
          Bukkit.broadcastMessage(this.roe + event.getPlayer().getDisplayName() + "Attempted to place TNT and are now banned!");
          event.getPlayer().kickPlayer(this.roe + "you attempted to place TNT and are now banned!");
          event.getPlayer().setBanned(true);
        }
      }
      else {
        event.getPlayer().sendBlockChange(event.getBlock().getLocation(), event.getBlock().getTypeId(), event.getBlock().getData());
        event.getPlayer().sendMessage(this.roe + "§4You aren't allowed to break TNT!");
        event.setCancelled(true);
        if (this.plugin.getConfig().getBoolean("banOnTNTPlacement", true)) {
          event.getPlayer().kickPlayer(this.roe + "you attempted to place TNT and are now banned!");
          event.getPlayer().setBanned(true);
        }
    }
  }
}
