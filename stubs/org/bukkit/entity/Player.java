// Stand-in for an online player: what they are sent, the server prints.
package org.bukkit.entity;

import lombok.RequiredArgsConstructor;
import org.bukkit.Bukkit;

@RequiredArgsConstructor
public class Player {
	private final String name;

	public void sendMessage(String message) {
		// Logs to the server instead of a client's chat.
		Bukkit.getServer().print("[to " + name + "] " + message);
	}
}
