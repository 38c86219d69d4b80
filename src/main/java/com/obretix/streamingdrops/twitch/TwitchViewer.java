/*
 * Jackson root holding the Chatters under the key chatters.
 */
package com.obretix.streamingdrops.twitch;

import lombok.Data;

@Data
public class TwitchViewer {
	private Chatters chatters;
}
