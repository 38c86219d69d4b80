// Stand-in for the Bukkit API: the server that the plugin runs on.
package org.bukkit;

import lombok.*;

public final class Bukkit {
	/**
	 * Here setServer may be called again; Bukkit's throws once a server is set.
	 */
	@Getter
	@Setter
	private static Server server;
}
