// Stand-in for the Bukkit API: a plugin command, by its name.
package org.bukkit.command;

/**
 * A record with just a name; Bukkit's Command is an abstract class.
 */
public record Command(String name) {
}
