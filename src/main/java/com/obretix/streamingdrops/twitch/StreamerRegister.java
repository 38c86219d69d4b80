/*
 * A streamers.json entry; BotFunctions sets active once the broadcaster types key in chat.
 */
package com.obretix.streamingdrops.twitch;

import lombok.Data;

@Data
public class StreamerRegister {
	private String name;
	private String key;
	private boolean active;
}
