/*
 * Jackson-bound chatter lists, one list of names per role.
 */
package com.obretix.streamingdrops.twitch;

import java.util.List;

import lombok.Data;

@Data
public class Chatters {
	private List<String> viewers, admins, globalMods, moderators, staff, vips;
}
