/*
 * Runs every job of RoespensableJobs plus those of this part. These cover renaming of the
 * developer names, with perks only under allowDevTheirPerks, and a config reload that needs both
 * the main command and reload nodes. They also cover staff chat, console-only chat, and the staff
 * join and quit messages. Each job starts the plug-in with start and judges the console output
 * gathered by type.
 */
package org.peltafen.Roervig2473.plugins.Roespensable;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// The jobs of RoespensableJobs and those of this part alone
class RoespensableTest extends RoespensableJobs {

	@Test
	void developersAreRenamedWithoutPerks() throws Exception {
		start(null, "1.2");
		// Three developer names end three ways: the first is announced and renamed, the second is
		// renamed, and the third keeps its name. The player without nodes is still told of each.
		has(type("join Carol", "join DevUserOne roespensable.isstaff", "join DevUserTwo", "join DevUserThree", "list"),
				"§9Developer: §bDevUserOne§9 Joined us!", "[to Carol] He is now known as RainbowDash",
				"[to Carol] He is now known as DevTwo", "[to Carol] He is now known as DevUserThree",
				"DevUserOne display RainbowDash list RainbowDash op false allowFlight false flying false food 20",
				"DevUserTwo display DevTwo list DevTwo op false allowFlight false",
				"DevUserThree display DevUserThree list DevUserThree op false allowFlight false");
		stop();
		start("ponyfyPlugin: true\n", "1.2"); // no allowDevTheirPerks: no perks
		has(type("join DevUserOne", "list"), "DevUserOne display RainbowDash list RainbowDash op false allowFlight false");
	}

	@Test
	void allowDevTheirPerksGivesThePerks() throws Exception {
		start("allowDevTheirPerks: true\n", "1.2");
		has(type("join DevUserTwo roespensable.isstaff", "list"),
				"[to DevUserTwo] " + ROE + "Hey Dev! they allowed your perks", "[to DevUserTwo] §6You are a staff member!",
				"allowFlight true flying true food 50 health 20 level 99999 noDamageTicks 9999999");
	}

	@Test
	void reloadTakesChangedValuesIntoCommandsAndListener() throws Exception {
		start(null, "1.2");
		// Changed after enable, so only a reload brings these values in; the /sb refusal and the
		// unkicked TNT placement show that both took effect.
		Files.writeString(CONFIG.toPath(), "ponyfyPlugin: false\nbanOnTNTPlacement: false\n");
		String said = type("join Admin roespensable.maincommand roespensable.reload", "Admin /roe reload", "Admin /sb hi",
				"place Admin 46 1");
		// Typed by the console, which holds every node. The output holds the earlier lines too, so
		// the player's own reload answer is found here.
		has(type("/roe reload"), "[to Admin] " + ROE + "The plugin should be reloaded now:)",
				"[to CONSOLE] " + ROE + "The plugin should be reloaded now:)",
				"[to Admin] " + ROE + "§4You don't have permission to perform this command", "[place Admin] cancelled");
		assertFalse(said.contains("[kick Admin]"), said);
	}

	@Test
	void reloadWithoutBothNodesIsRefused() throws Exception {
		start(null, "1.2");
		// This file turns ponyfyPlugin off, so a reload that slipped through would make the last
		// line give the plain permission line that is asserted absent below.
		Files.writeString(CONFIG.toPath(), "ponyfyPlugin: false\n");
		String said = type("join Mod roespensable.maincommand", "Mod /roe reload", "join Carol roespensable.reload",
				"Carol /roe reload", "Mod /sb hi");
		has(said, "[to Mod] " + ROE + "§4 I ain't letting you do this!",
				"[to Carol] " + ROE + "§4 I ain't letting you do this!");
		assertFalse(said.contains("Attempting to reload") || said.contains("You don't have permission"), said);
	}

	@Test
	void staffChatReachesTheReceivers() throws Exception {
		start(null, "1.2");
		// Carol may receive but not send, so her text must reach no one.
		String said = type("join Alice roespensable.staffchat.send", "join Bob roespensable.staffchat.recieve",
				"join Carol roespensable.staffchat.recieve", "Alice /sc hi staff", "Carol /sc no", "/sc from the console");
		has(said, "[to Bob] §1[§3Staff Chat§1]§c[§4Alice§c]§2 hi staff",
				"[to Bob] §1[§3Staff Chat§1]§c[§4CONSOLE§c]§2 from the console",
				"[to Carol] " + ROE + "§4 I ain't letting you do this!");
		assertFalse(said.contains("§2 no"), said);
	}

	@Test
	void consoleChatIsForTheConsoleOnly() throws Exception {
		start(null, "1.2");
		// The console's /cc reaches players; the player's /cc must be refused and its text never
		// shown.
		String said = type("join Carol", "/cc hello all", "Carol /cc hi");
		has(said, "[to Carol] §c[§4Console§c]§2[§a hello all §2]",
				"[to Carol] " + ROE + "Sorry but this command can only be fired from console!");
		assertFalse(said.contains("§a hi §2]"), said);
	}

	@Test
	void staffJoinMessageComesFromTheConfig() throws Exception {
		start(null, "1.2");
		// Only the isstaff holder gets the staff lines; the other player's join message is the
		// plug-in's, not ConsoleServer's default.
		has(type("join Stella roespensable.isstaff", "join Bob"), "[to Stella] §bStella is a Mossglen StaffMember",
				"[to Stella] §6You are a staff member!", "§aBob§e Has joined the Game!");
	}

	@Test
	void quitMessageNamesThePlayer() throws Exception {
		start(null, "1.2");
		has(type("join Bob", "quit Bob"), "Bob§e Has left the Game!");
	}
}
