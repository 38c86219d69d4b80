/*
 * Owns streamers.json: the constructor loads it, writing an empty default when missing, callers
 * edit the returned list's entries in place, and save() writes the whole list back.
 */
package com.obretix.streamingdrops.twitch.service;

import com.obretix.streamingdrops.service.Service;
import com.obretix.streamingdrops.twitch.StreamerRegister;
import com.obretix.streamingdrops.twitch.StreamerRegisterList;

import java.io.File;

import lombok.Getter;

public class TwitchRegisterService {
	private final File file;
	@Getter
	private final StreamerRegisterList streamerRegisterList;

	public TwitchRegisterService(File folder) {
		file = new File(folder, "streamers.json");
		streamerRegisterList = Service.load(file, StreamerRegisterList.class);
	}

	public StreamerRegister getStreamerRegister(String name) {
		// Case-insensitive name match; the first wins, null when none.
		return streamerRegisterList.getStreamers().stream().filter(register -> register.getName().equalsIgnoreCase(name))
				.findFirst().orElse(null);
	}

	public void save() {
		Service.save(file, streamerRegisterList);
	}
}
