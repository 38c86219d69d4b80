/*
 * Shared strings: chat prefixes, placeholder and tag markers, and decapi.me URL templates whose %s
 * String.format fills with a lowercased Twitch login, as getChannelID does.
 */
package com.obretix.streamingdrops.base;

public class DefaultValue {
	public static final String announcement = "/announce ";
	public static final String placeholderStreamer = "%streamer%";
	public static final String twitchStreamerKey = "%key%";
	public static final String globalTwitchBroadcaster = "global";
	public static final String streamingDropsTag = "#streamingdrops";
	public static final String streamingDropsUser = "streamingdrops";
	public static final String twitchserviceTitleAPI = "https://decapi.me/twitch/title/%s";
	public static final String twitchserviceIdAPI = "https://decapi.me/twitch/id/%s";
}
