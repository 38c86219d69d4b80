/*
 * True when the Twitch name resolves through offlineSupport and User to a Minecraft name whose
 * player Bukkit finds online.
 */
package com.obretix.streamingdrops.service;

import org.bukkit.Bukkit;

public class DropService {

	public static boolean isPlayerOnline(Service service, String twitchName, String streamer) {
		String name = service.getUser().getMinecraftname(service.getOfflineSupport().get(twitchName.toLowerCase()));
		return name != null && Bukkit.getServer().getPlayer(name) != null;
	}
}
