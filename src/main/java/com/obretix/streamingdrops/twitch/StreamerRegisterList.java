/*
 * Root of streamers.json: bot account credentials plus the streamers Service makes bots for.
 */
package com.obretix.streamingdrops.twitch;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class StreamerRegisterList {
	private String botName = "";
	private String botOAuth = "";
	private String botClientID = "";
	private List<StreamerRegister> streamers = new ArrayList<>();
}
