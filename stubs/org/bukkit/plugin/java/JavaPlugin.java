// Stand-in for the Bukkit API: the base class of a plugin; the server sets its data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;
import lombok.*;
import org.bukkit.command.*;

@Getter
@Setter
public abstract class JavaPlugin {
	private File dataFolder;
	private final Logger logger = Logger.getLogger(getClass().getSimpleName());

	/**
	 * Bukkit's JavaPlugin gives these empty defaults.
	 */
	public abstract void onEnable();

	public abstract void onDisable();

	public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
