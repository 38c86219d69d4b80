/*
 * Holds the plugin's shared state, built once in onEnable: it reads settings, messages, users and
 * the streamer register from JSON in the data folder, writing defaults for missing files, and
 * makes one bot per registered streamer. Other classes reach it all through the Lombok getters.
 */
package com.obretix.streamingdrops.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.obretix.streamingdrops.file.Messages;
import com.obretix.streamingdrops.file.Settings;
import com.obretix.streamingdrops.file.User;
import com.obretix.streamingdrops.twitch.StreamerRegister;
import com.obretix.streamingdrops.twitch.bot.StreamingDropsBot;
import com.obretix.streamingdrops.twitch.service.TwitchRegisterService;
import com.obretix.streamingdrops.twitch.service.TwitchService;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.SneakyThrows;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

@Getter
public class Service {
	private static final ObjectMapper json = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

	private final JavaPlugin plugin;
	private final Settings settings;
	private final Messages messages;
	private final User user;
	private final TwitchRegisterService twitchRegisterService;
	private final TwitchService twitchService;
	private final Map<String, String> offlineSupport = new HashMap<>();
	private final Map<String, StreamingDropsBot> bots = new HashMap<>();

	public Service(JavaPlugin plugin) {
		this.plugin = plugin;
		File folder = plugin.getDataFolder();
		folder.mkdirs();
		settings = load(new File(folder, "settings.json"), Settings.class);
		messages = load(new File(folder, "messages.json"), Messages.class);
		user = load(new File(folder, "users.json"), User.class);
		// Reverse index so a chat name in any case finds its users.json key; an account with no
		// twitchname throws NullPointerException here, and of two accounts sharing a name the
		// later in map order wins.
		user.getUsers().forEach((uuid, account) -> offlineSupport.put(account.getTwitchname().toLowerCase(), uuid));
		twitchRegisterService = new TwitchRegisterService(folder);
		// Made after user and the register service are set, as it is given this; bots is still
		// empty at that point.
		twitchService = new TwitchService(this);
		// Keys are lowercased to match getStreamingDropsBot; a name registered twice in different
		// case keeps only the last bot in the map.
		for (StreamerRegister register : twitchRegisterService.getStreamerRegisterList().getStreamers())
			bots.put(register.getName().toLowerCase(), new StreamingDropsBot(this, register.getName()));
	}

	@SneakyThrows
	public static <T> T load(File file, Class<T> type) {
		// A missing file gets an instance from the type's public no-argument constructor, saved so
		// the defaults appear on disk; read or write errors escape unchecked via SneakyThrows.
		if (file.exists())
			return json.readValue(file, type);
		T defaults = type.getConstructor().newInstance();
		save(file, defaults);
		return defaults;
	}

	@SneakyThrows
	public static void save(File file, Object value) {
		json.writeValue(file, value);
	}

	public StreamingDropsBot getStreamingDropsBot(String name) {
		return bots.get(name.toLowerCase());
	}

	public boolean isPlaceholderAPIEnabled() {
		return Bukkit.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
	}

	public void debugMessage(String message) {
		if (settings.getDebug())
			plugin.getLogger().info(message);
	}

	public void sendMineDownMessage(Player player, String message) {
		player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
	}

	@SneakyThrows
	public String getContentFromURL(String url) {
		return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
	}

	public void disconnect() {
		bots.values().forEach(StreamingDropsBot::disconnect);
	}
}
