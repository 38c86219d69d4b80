// Stand-in for the Minecraft server (its own plugin manager): prints and logs what a real one shows.
// Its main is the example server of the README.
package org.bukkit;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import stubs.TwitchStandIn;

public class Server {
	public final Map<String, Player> players = new ConcurrentHashMap<>();
	public final Set<String> plugins = new HashSet<>();
	public final List<String> log = new CopyOnWriteArrayList<>();

	public Server(String... online) {
		for (String name : online)
			players.put(name.toLowerCase(), new Player(name));
	}

	/**
	 * Returns itself; Bukkit's getPluginManager returns a separate PluginManager.
	 */
	public Server getPluginManager() {
		return this;
	}

	public boolean isPluginEnabled(String name) {
		return plugins.contains(name);
	}

	public Player getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	public CommandSender getConsoleSender() {
		return this::print;
	}

	/**
	 * Only logs the line; Bukkit executes the command.
	 */
	public boolean dispatchCommand(CommandSender sender, String command) {
		print("[Console] ran /" + command);
		return true;
	}

	public void print(String line) {
		log.add(line);
		System.out.println(line);
	}

	public static void main(String[] args) throws Exception {
		TwitchStandIn twitch = new TwitchStandIn(args[0], args[1]);
		Server server = new Server(Arrays.copyOfRange(args, 2, args.length));
		server.plugins.add("PlaceholderAPI");
		Bukkit.setServer(server);
		Properties yml = new Properties(); // reads plugin.yml's "key: value" lines
		yml.load(Server.class.getResourceAsStream("/plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getProperty("main")).getConstructor().newInstance();
		plugin.setDataFolder(new File("plugins", yml.getProperty("name")));
		plugin.onEnable();
		System.out.println("Enabled");
		Scanner console = new Scanner(System.in);
		for (String line; console.hasNextLine() && !(line = console.nextLine()).equals("stop");) {
			String[] words = line.replaceFirst("^/", "").split(" "), rest = Arrays.copyOfRange(words, 1, words.length);
			try {
				if (words[0].equals("twitch"))
					twitch.command(rest);
				else if ("".equals(yml.getProperty(words[0]))) // a command of plugin.yml
					plugin.onCommand(server.getConsoleSender(), new Command(words[0]), words[0], rest);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		plugin.onDisable();
		System.exit(0);
	}
}
