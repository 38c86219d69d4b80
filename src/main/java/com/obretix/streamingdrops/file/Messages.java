/*
 * Player-facing texts from messages.json, where & starts a colour code.
 */
package com.obretix.streamingdrops.file;

import lombok.Data;

@Data
public class Messages {
	private String streamerKeyNotSet = "&cType &e%key% &cin your Twitch chat to let the bot post there.";
}
