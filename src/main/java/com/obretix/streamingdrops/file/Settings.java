/*
 * Options from settings.json; the field initialisers are the defaults that Service.load writes
 * when the file is missing. rewardCommands maps a reward title to console commands, and one
 * raidDrops entry is picked at random per raid.
 */
package com.obretix.streamingdrops.file;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class Settings {
	private Boolean enabled = true;
	private Boolean debug = false;
	private Boolean dropsOnlyForMinecaftPlayer = false;
	private Boolean onlyOnlinePlayers = false;
	private Boolean verifyAccount = false;
	private Boolean multiStreams = false;
	private Boolean dropsForFollower = false;
	private List<String> twitchBlacklist = List.of("nightbot");
	private String customGlobalStreamerTag = "#drops";
	private Map<String, List<String>> rewardCommands = Map.of("Diamond", List.of("give %streamer% diamond 1"));
	private List<String> raidDrops = List.of("give %streamer% cake %viewers%");
}
