/*
 * Runs every job of RoespensableJobs plus two for this part. A player joining under the developer
 * name is announced and renamed in both display and list names. That player gets flight, food,
 * level and damage immunity only when the config sets allowRoeHisPerks to true.
 */
package org.peltafen.Roervig2473.plugins.Roespensable;

import org.junit.jupiter.api.Test;

// The jobs of RoespensableJobs and those of this part alone
class RoespensableTest extends RoespensableJobs {

	@Test
	void developerIsRenamedWithoutPerks() throws Exception {
		start(null, "1.2");
		has(type("join Carol", "join Quillfeather", "list"), "§9Developer: §bQuillfeather§9 Joined us!",
				"[to Carol] He is now known as RainbowDash",
				"Quillfeather display RainbowDash list RainbowDash op false allowFlight false flying false food 20");
		stop();
		start("ponyfyPlugin: true\n", "1.2"); // no allowRoeHisPerks: no perks
		has(type("join Quillfeather", "list"), "Quillfeather display RainbowDash list RainbowDash op false allowFlight false");
	}

	@Test
	void allowRoeHisPerksGivesThePerks() throws Exception {
		start("allowRoeHisPerks: true\n", "1.2");
		has(type("join Quillfeather", "list"), "[to Quillfeather] " + ROE + "Hey Quillfeather! they allowed your perks",
				"allowFlight true flying true food 50 health 20 level 99999 noDamageTicks 9999999");
	}
}
