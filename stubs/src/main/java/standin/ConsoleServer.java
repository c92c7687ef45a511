// Stand-in for the host, a Minecraft server: loads the plug-in jars in plugins/ as a server does and
// drives them with lines typed on its console (see README.md). It is not a game server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleServer {

	private final Server server;
	private final CommandSender console;
	private final List<JavaPlugin> plugins = new ArrayList<>();

	// Everything the server and its plug-ins say, their log lines too, goes to out
	public ConsoleServer(PrintStream out) {
		server = new Server(out);
		console = new CommandSender(server, "CONSOLE", null);
		new File("plugins").mkdir();
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers())
			root.removeHandler(handler);
		root.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	public static void main(String[] args) throws Exception {
		ConsoleServer console = new ConsoleServer(new PrintStream(System.out, true, StandardCharsets.UTF_8));
		for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar")))
			console.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, ConsoleServer.class.getClassLoader()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && console.line(line))
			;
		if (line == null)
			console.line("stop");
		System.exit(0);
	}

	// Reads the plugin.yml that the loader holds, creates its main class and enables it
	public void load(ClassLoader loader) throws Exception {
		PluginDescriptionFile description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new PluginDescriptionFile(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(server, description);
		plugins.add(plugin);
		server.out.println("Enabling " + description.getName() + " v" + description.getVersion());
		plugin.onEnable();
	}

	// Runs one console line; false once the server stops
	public boolean line(String line) {
		String[] words = line.trim().split("\\s+");
		String[] rest = Arrays.copyOfRange(words, 1, words.length);
		try {
			switch (words[0]) {
			case "":
				break;
			case "join":
				join(words[1], Arrays.asList(rest).subList(1, rest.length));
				break;
			case "quit":
				Player leaving = player(words[1]);
				PlayerQuitEvent quit = new PlayerQuitEvent(leaving, leaving.getName() + " left the game");
				server.getPluginManager().callEvent(quit);
				server.players.remove(leaving);
				print(quit.getQuitMessage());
				break;
			case "break":
			case "place":
				Player player = player(words[1]);
				Block block = new Block(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
				BlockBreakEvent broken = new BlockBreakEvent(block, player);
				BlockPlaceEvent placed = new BlockPlaceEvent(block, player);
				server.getPluginManager().callEvent(words[0].equals("break") ? broken : placed);
				boolean cancelled = broken.isCancelled() || placed.isCancelled();
				server.out.println("[" + words[0] + " " + player.getName() + "] " + (cancelled ? "cancelled" : "done"));
				break;
			case "list":
				for (Player online : server.players)
					server.out.println(online);
				break;
			case "stop":
				// Disables in load order; Bukkit disables plug-ins in reverse order.
				for (JavaPlugin plugin : plugins)
					plugin.onDisable();
				return false;
			default:
				if (words[0].startsWith("/"))
					command(console, words[0].substring(1), rest);
				else if (rest.length > 0 && rest[0].startsWith("/"))
					command(player(words[0]), rest[0].substring(1), Arrays.copyOfRange(rest, 1, rest.length));
				else
					server.out.println("Unknown line: " + line);
			}
		} catch (RuntimeException e) {
			server.out.println("Error: " + e);
			e.printStackTrace();
		}
		return true;
	}

	private void join(String name, List<String> given) {
		if (server.banned.contains(name)) {
			server.out.println(name + " is banned");
			return;
		}
		boolean op = !given.isEmpty() && given.get(0).equals("op");
		Player player = new Player(server, name, op, new HashSet<>(given.subList(op ? 1 : 0, given.size())));
		server.players.add(player);
		PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
		server.getPluginManager().callEvent(event);
		print(event.getJoinMessage());
	}

	private Player player(String name) {
		for (Player player : server.players)
			if (player.getName().equalsIgnoreCase(name))
				return player;
		throw new IllegalArgumentException(name + " is not online");
	}

	private void command(CommandSender sender, String label, String[] args) {
		for (JavaPlugin plugin : plugins) {
			Map<String, Object> declared = plugin.getDescription().getCommands().get(label);
			if (declared != null) {
				// A permission that plugin.yml gives the command is not checked here, though
				// Bukkit checks it before onCommand.
				if (!plugin.onCommand(sender, new Command(label), label, args))
					sender.sendMessage(String.valueOf(declared.get("usage")));
				return;
			}
		}
		sender.sendMessage("Unknown command: " + label);
	}

	private void print(String message) {
		if (message != null)
			server.out.println(message);
	}
}
