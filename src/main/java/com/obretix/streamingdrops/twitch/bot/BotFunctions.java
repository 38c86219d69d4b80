/*
 * Turns Twitch events into game actions: chat is shown to the channel's linked player and can
 * activate its register, rewards and raids become console commands, and bot credentials are read
 * from the register on each call.
 */
package com.obretix.streamingdrops.twitch.bot;

import com.obretix.streamingdrops.base.DefaultValue;
import com.obretix.streamingdrops.service.Service;
import com.obretix.streamingdrops.twitch.StreamerRegister;
import com.obretix.streamingdrops.twitch.StreamerRegisterList;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BotFunctions {
	private final Service service;

	public BotFunctions(Service service) {
		this.service = service;
	}

	private StreamerRegisterList registers() {
		return service.getTwitchRegisterService().getStreamerRegisterList();
	}

	public String getBotName() {
		return registers().getBotName();
	}

	public String getBotOAuth() {
		return registers().getBotOAuth();
	}

	public String getBotClientID() {
		return registers().getBotClientID();
	}

	public String getChannelID(String login) {
		return service.getContentFromURL(String.format(DefaultValue.twitchserviceIdAPI, login.toLowerCase())).trim();
	}

	// The linked Minecraft name, else the Twitch name.
	private String minecraftName(String twitchName) {
		// E.g. Streamer1 is looked up as streamer1 and gives Steve; an unlinked name comes back
		// unchanged.
		return Objects.requireNonNullElse(
				service.getUser().getMinecraftname(service.getOfflineSupport().get(twitchName.toLowerCase())), twitchName);
	}

	public void runChatCommands(String channel, String user, String message, String color) {
		// Shown to the player linked to the channel, not the sender; color must be a #RRGGBB code
		// or colour name for ChatColor.of.
		Player player = Bukkit.getServer().getPlayer(minecraftName(channel));
		if (player != null)
			player.sendMessage(ChatColor.of(color) + user + ChatColor.RESET + ": " + message);

		StreamerRegister register = service.getTwitchRegisterService().getStreamerRegister(channel);
		// Needs an inactive register, the broadcaster as sender in any case and the exact key
		// after trimming; a viewer typing the key changes nothing.
		if (register != null && !register.isActive() && user.equalsIgnoreCase(channel)
				&& message.trim().equals(register.getKey())) {
			register.setActive(true);
			service.getTwitchRegisterService().save();
		}
	}

	public void sendTwitchRewards(String broadcaster, String user, String title, String input) {
		// Unknown titles run nothing; a null input becomes empty, so "%user%: %input%" gives
		// "viewer1: please".
		for (String command : service.getSettings().getRewardCommands().getOrDefault(title, List.of()))
			run(command.replace("%user%", user).replace("%input%", Objects.toString(input, "")), broadcaster);
	}

	public void randomDropsOnRaid(String broadcaster, String raider, int viewers) {
		List<String> drops = service.getSettings().getRaidDrops();
		// An empty list skips the raid; otherwise one entry, picked uniformly, runs.
		if (!drops.isEmpty())
			run(drops.get(new Random().nextInt(drops.size())).replace("%raider%", raider)
					.replace("%viewers%", "" + viewers), broadcaster);
	}

	private void run(String command, String broadcaster) {
		Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(),
				command.replace(DefaultValue.placeholderStreamer, minecraftName(broadcaster)));
	}
}
