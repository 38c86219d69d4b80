/*
 * Timer task that takes a streamer name from args[0]: if that streamer's register is active, it
 * passes all the arguments to their chat bot; otherwise it tells the streamer's online Minecraft
 * player that the key is not set.
 */
package com.obretix.streamingdrops.async;

import com.obretix.streamingdrops.base.DefaultValue;
import com.obretix.streamingdrops.service.Service;
import com.obretix.streamingdrops.twitch.bot.StreamingDropsBot;

import java.util.TimerTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AsyncTwitchChatMessage extends TimerTask {

	private Service service;
	private String[] args;

	public AsyncTwitchChatMessage(Service service,String[] args) {
		this.service = service;
		this.args = args;
	}

	@Override
	public void run() {
		try {
			if (args.length > 0) {
				if (service.getTwitchRegisterService().getStreamerRegister(args[0]).isActive()) {
					StreamingDropsBot bot = service.getStreamingDropsBot(args[0]);
					// Nothing is sent when no bot exists for the streamer.
					if (bot != null)
						bot.sendTwitchMessage(args);
				} else {
					sendMessageToStreamer(args[0]);
				}
			}
		} catch (Exception e) {
			// Exceptions are only printed, so a failure does not end the Timer's thread.
			e.printStackTrace();
		}

	}

	private void sendMessageToStreamer(String streamer) {
		// The lowercased streamer name is mapped through the offline-support map, and that value
		// is passed to getMinecraftname to find the player.
		Player player = Bukkit.getServer().getPlayer(service.getUser()
				.getMinecraftname(service.getOfflineSupport().get(streamer.toLowerCase())));
		// An offline player gets no message.
		if (player != null)
			service.sendMineDownMessage(player, service.getMessages().getStreamerKeyNotSet()
					.replace(DefaultValue.twitchStreamerKey, service.getTwitchRegisterService().getStreamerRegister(args[0]).getKey()));
	}

}
