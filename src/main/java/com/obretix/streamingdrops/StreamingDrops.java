/*
 * Bukkit entry point: onEnable builds the Service holding plugin state, every command runs its
 * args on a daemon Timer thread, and onDisable cancels that timer before disconnecting the bots.
 */
package com.obretix.streamingdrops;

import com.obretix.streamingdrops.async.AsyncTwitchChatMessage;
import com.obretix.streamingdrops.service.Service;

import java.util.Timer;

import lombok.Getter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class StreamingDrops extends JavaPlugin {
	private final Timer timer = new Timer(true);
	@Getter
	private Service service;

	@Override
	public void onEnable() {
		service = new Service(this);
	}

	@Override
	public void onDisable() {
		timer.cancel();
		service.disconnect();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Command and label are ignored; delay 0 means as soon as the timer thread is free.
		timer.schedule(new AsyncTwitchChatMessage(service, args), 0);
		return true;
	}
}
