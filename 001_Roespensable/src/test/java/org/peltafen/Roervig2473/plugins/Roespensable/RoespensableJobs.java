/*
 * Starts the plug-in inside a ConsoleServer and drives it with console lines, checking what it
 * prints. startUpdateSite runs once and points the JVM's HTTP proxy at a local site, so the
 * plug-in's version check reads files the jobs write. Each job calls start first, which sets up
 * the config and site files, clears the captured output and loads the plug-in. type then feeds
 * lines and returns all output since that start, and has looks for texts in it. After each job,
 * stop is typed to disable the plug-in; config, site files and output are shared, so jobs can't
 * overlap.
 */
package org.peltafen.Roervig2473.plugins.Roespensable;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.ConsoleServer;
import standin.UpdateSite;

// The jobs that both parts have, each part's RoespensableTest runs them: drives the plug-in as the stand-in
// server loads it from plugin.yml on the class path, in the folder target/server
abstract class RoespensableJobs {

	static final String ROE = "§1[§bRoespensable§1]§9 ";
	static final File SITE = new File("site/plugins");
	static final File CONFIG = new File("plugins/Roespensable/config.yml");
	/**
	 * Gathers everything the server prints, log lines included. Because start empties it and type
	 * reads it whole, every check sees the whole current run, not only its own lines.
	 */
	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	ConsoleServer server;

	@BeforeAll
	static void startUpdateSite() throws Exception {
		SITE.mkdirs();
		HttpServer site = UpdateSite.start(SITE.getParentFile(), 0);
		// With these set, Java's URL connections send plain http requests to the local site as a
		// proxy for the rest of the test run.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
	}

	// settings null: the plug-in writes its first-run config
	void start(String settings, String latestVersion) throws Exception {
		// Clears a file left by an earlier job, so null really means a first run; a missing file
		// is fine here.
		CONFIG.delete();
		if (settings != null) {
			CONFIG.getParentFile().mkdirs();
			// Written before load, so onEnable reads it; keys left out get the plug-in's defaults.
			Files.writeString(CONFIG.toPath(), settings);
		}
		Files.writeString(new File(SITE, "versionRoespensable.text").toPath(), latestVersion);
		Files.writeString(new File(SITE, "notesRoespensable.txt").toPath(), "&aFaster broadcasts");
		output.reset();
		server = new ConsoleServer(new PrintStream(output, true, UTF_8));
		// plugin.yml is on the test class path, so this loader finds the main class, and load ends
		// by calling onEnable.
		server.load(getClass().getClassLoader());
	}

	String type(String... lines) {
		for (String line : lines)
			server.line(line);
		// With no lines, this only reads what has been said so far, which the polling below relies
		// on.
		return output.toString(UTF_8);
	}

	// Types the lines, then gives the version check that a join runs off the server thread 5 s to say text
	String typeAndAwait(String text, String... lines) throws InterruptedException {
		type(lines);
		// Polls every 100 ms up to 50 times, about 5 s, and returns even if text never came, so a
		// job may assert absence at the cost of the full wait.
		for (int tenth = 0; tenth < 50 && !type().contains(text); tenth++)
			Thread.sleep(100);
		return type();
	}

	@AfterEach
	void stop() {
		server.line("stop");
	}

	static void has(String said, String... texts) {
		for (String text : texts)
			assertTrue(said.contains(text), text + " missing from:\n" + said);
	}

	@Test
	void enableWritesTheDefaultConfigAndSaysSo() throws Exception {
		start(null, "1.2");
		has(type(), "[INFO] " + ROE + "Your server just got 20% Cooler");
		has(Files.readString(CONFIG.toPath()), "banOnTNTPlacement: true\n", "banIfOp: false\n");
	}

	@Test
	void disableSaysSo() throws Exception {
		start(null, "1.2");
		has(type("stop"), "[WARNING] " + ROE + "It needs to be about 20% Cooler");
	}

	@Test
	void staffBroadcastReachesTheReceivers() throws Exception {
		start(null, "1.2");
		// join takes a name and then nodes. A line of a name and a /command runs it as that
		// player, and a line starting with / runs it as the console, which holds every node.
		String said = type("join Alice roespensable.staffbroadcast.send", "join Bob roespensable.staffbroadcast.recieve",
				"join Carol", "Alice /sb hello staff", "/sb from the console");
		has(said, "[to Bob] §3[§bStaff Broadcast§3] hello staff",
				"[to Bob] §3[§bStaff Broadcast§3] from the console");
		// Both broadcast headers start with §3, so this catches any broadcast that reaches the
		// player without nodes.
		assertFalse(said.contains("[to Carol] §3"), said);
	}

	@Test
	void publicBroadcastReachesEveryone() throws Exception {
		start(null, "1.2");
		has(type("join Alice roespensable.broadcast", "join Carol", "Alice /pb hi all", "/pb from the console"),
				"[to Carol] §3[§bStaff Member§3]§6[§eAlice§6]§a hi all",
				"[to Carol] §3[§bStaff Member§3]§6[§eCONSOLE§6]§a from the console");
	}

	@Test
	void commandsWithoutTheNodeAreRefused() throws Exception {
		start(null, "1.2");
		String refusal = "[to Carol] " + ROE + "§4 I ain't letting you do this!\n";
		String said = type("join Carol roespensable.staffbroadcast.recieve", "Carol /sb hi", "Carol /pb hi");
		// Two refusals back to back, one for /sb and one for /pb, each ended by println's newline.
		has(said, refusal + refusal);
		assertFalse(said.contains("[to Carol] §3"), said);
	}

	@Test
	void ponyfyPluginFalseGivesThePlainLines() throws Exception {
		start("ponyfyPlugin: false\n", "1.2");
		has(type("join Carol", "Carol /pb hi", "stop"), "I'm up and running:)",
				"[to Carol] " + ROE + "§4You don't have permission to perform this command",
				"[WARNING] " + ROE + "I'm disabled:O", "[WARNING] " + ROE + "What about the server?");
	}

	@Test
	void brokenConfigIsReportedAndDefaultsApply() throws Exception {
		start("ponyfyPlugin: [false\n", "1.2");
		has(type(), "[WARNING] " + ROE + "Error loading config!", "Your server just got 20% Cooler");
	}

	@Test
	void updateTimerTellsVersionHoldersAfterAMinute() throws Exception {
		start(null, "1.2");
		type("stop"); // its timer is stopped with it
		start(null, "1.2");
		type("join Vera roespensable.version", "join Carol");
		Thread.sleep(1000); // Vera's join check reads 1.2 first
		Files.writeString(new File(SITE, "versionRoespensable.text").toPath(), "1.3");
		String logged = "[WARNING] " + ROE + "New version 1.3 is out!";
		// Up to 80 s, a second at a time, leaving room for a timer meant to fire after a minute.
		for (int second = 0; second < 80 && !type().contains(logged); second++)
			Thread.sleep(1000);
		Thread.sleep(2000); // the notes, and the line of any timer that still runs
		String said = type();
		has(said, logged, "[to Vera] " + ROE + "New version 1.3 is out!", "[to Vera] §aFaster broadcasts");
		assertFalse(said.contains("[to Carol] " + ROE + "New"), said);
		// The line must appear only once; a second copy would come from the first run's timer
		// still running after its stop.
		assertEquals(said.indexOf(logged), said.lastIndexOf(logged), said);
	}

	@Test
	void versionHolderIsToldOfANewerVersionOnJoin() throws Exception {
		start(null, "1.3");
		String said = typeAndAwait("End of update notes!", "join Vera roespensable.version", "join Carol");
		has(said, "[to Vera] " + ROE + "New version 1.3 is out!", "[to Vera] §aFaster broadcasts");
		assertFalse(said.contains("[to Carol] " + ROE + "New"), said);
		String sitePort = System.getProperty("http.proxyPort");
		// a site that takes the request and never answers, left open so that Walt's check stays held
		ServerSocket silentSite = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Only the port changes, so the next check connects here and waits for an answer that
		// never comes.
		System.setProperty("http.proxyPort", String.valueOf(silentSite.getLocalPort()));
		try {
			// Runs the lines in another thread and fails after 10 s. The join must return while
			// the new holder's check hangs, and list shows that the next player got in.
			has(assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> type("join Walt roespensable.version", "join Dora", "list")), "Dora display Dora");
		} finally {
			System.setProperty("http.proxyPort", sitePort);
		}
	}

	@Test
	void versionsWithoutADotAndTheSameVersionCompare() throws Exception {
		start(null, "2");
		has(typeAndAwait("New version", "join Vera roespensable.version"), "[to Vera] " + ROE + "New version 2 is out!");
		stop();
		start(null, "1.2");
		assertFalse(typeAndAwait("New version", "join Vera roespensable.version").contains("New version"));
	}

	@Test
	void opsAreDeoppedAndStarNodeHoldersWarned() throws Exception {
		start(null, "1.2");
		// op right after a name makes the player an op, and * is kept as one literal node. list
		// shows the op flag cleared with no kick.
		String said = type("join Carol", "join Oscar op", "join Sam *", "list");
		has(said, "[to Carol] " + ROE + "Oscar is an Op!", "[to Oscar] " + ROE + "Deopping you!",
				"Oscar display Oscar list Oscar op false", "[to Carol] " + ROE + "Sam has the * node!",
				"[to Sam] " + ROE + "Please contact the system adminstration about the * node!");
		assertFalse(said.contains("[kick"), said);
	}

	@Test
	void banIfOpAndBanIfHasStarNodeKickAndBan() throws Exception {
		start("banIfOp: true\nbanIfHasStarNode: true\n", "1.2");
		// Each player joins again after the kick, and ConsoleServer refuses a banned name with the
		// is banned line.
		has(type("join Oscar op", "join Sam *", "join Oscar", "join Sam"),
				"[kick Oscar] " + ROE + "Banned: This server doesnt allow ops!", "[ban Oscar]", "Oscar is banned",
				"[kick Sam] " + ROE + "Banned: This server doesnt allow the * node!", "[ban Sam]", "Sam is banned");
	}

	@Test
	void bedrockAtZeroAndTntAreKept() throws Exception {
		start(null, "1.2");
		// A break line gives the player, block type id and height. The same type at height 3 goes
		// through, and each refused block is sent back to the player with data 0.
		has(type("join Carol", "break Carol 7 0", "break Carol 7 3", "break Carol 46 10"),
				"[to Carol] " + ROE + "Carol Tried to break bedrock at level 0!", "[block Carol] 7:0 at y 0",
				"[to Carol] " + ROE + "§4You aren't allowed to break Bedrock at level 0!\n[break Carol] cancelled\n"
						+ "[break Carol] done",
				"[to Carol] " + ROE + "Carol Tried to break TNT", "[block Carol] 46:0 at y 10",
				"[to Carol] " + ROE + "§4You aren't allowed to break TNT\n[break Carol] cancelled");
	}

	@Test
	void tntPlacementIsRefusedKickedAndBanned() throws Exception {
		start(null, "1.2");
		has(type("join Alice", "join Carol", "place Carol 46 64", "join Carol"),
				"[to Alice] " + ROE + "Carol Tried to place TNT!", "[to Carol] " + ROE + "§4You aren't allowed to break TNT!",
				"[kick Carol] " + ROE + "you attempted to place TNT and are now banned!", "[ban Carol]",
				"[place Carol] cancelled", "Carol is banned");
	}

	@Test
	void banOnTntPlacementFalseOnlyRefuses() throws Exception {
		start("banOnTNTPlacement: false\n", "1.2");
		String said = type("join Carol", "place Carol 46 64");
		has(said, "[place Carol] cancelled");
		assertFalse(said.contains("[kick Carol]"), said);
	}
}
