// Stand-in for the PlaceholderAPI plugin: replaces the placeholders it knows, leaves the others.
package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlaceholderAPI {
	public static String setPlaceholders(Player player, String text) {
		// Only %server_online% is filled and player is ignored; PlaceholderAPI fills placeholders
		// of every registered expansion.
		return text.replace("%server_online%", "" + Bukkit.getServer().players.size());
	}
}
