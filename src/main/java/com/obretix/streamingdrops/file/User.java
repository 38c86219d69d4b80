/*
 * Accounts from users.json, keyed by the string that Service's offlineSupport maps each lowercased
 * Twitch name to; both look-ups treat a missing key, null included, as unlinked and give null or
 * false.
 */
package com.obretix.streamingdrops.file;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class User {
	private Map<String, Account> users = new HashMap<>();

	@Data
	public static class Account {
		private String minecraftname;
		private String twitchname;
		private boolean verified;
	}

	public String getMinecraftname(String uuid) {
		Account account = users.get(uuid);
		return account == null ? null : account.minecraftname;
	}

	public boolean getTwitchVerified(String uuid) {
		Account account = users.get(uuid);
		return account != null && account.verified;
	}
}
