/*
 * Connects one bot account to one Twitch channel and answers questions about it: chat, PubSub,
 * Helix and TMI are all enabled, and chat messages, channel-point redemptions and raids are
 * forwarded to BotFunctions. The constructor builds the client and stores the lowercased
 * broadcaster before joinChannel registers listeners, because those listeners read that field when
 * events arrive. Helix lookups for live status, stream tags, chatters and followers all use the
 * bot credential's access token. Most lookups catch their own errors, log them through the service
 * and return false, but getTwitchChatters lets errors reach its caller.
 */
package com.obretix.streamingdrops.twitch.bot;

import com.obretix.streamingdrops.base.DefaultValue;
import com.github.philippheuer.credentialmanager.domain.OAuth2Credential;
import com.github.philippheuer.events4j.simple.SimpleEventHandler;
import com.github.twitch4j.TwitchClient;
import com.github.twitch4j.TwitchClientBuilder;
import com.github.twitch4j.chat.events.channel.ChannelMessageEvent;
import com.github.twitch4j.chat.events.channel.RaidEvent;
import com.github.twitch4j.helix.domain.Chatter;
import com.github.twitch4j.helix.domain.ChattersList;
import com.github.twitch4j.helix.domain.InboundFollow;
import com.github.twitch4j.helix.domain.InboundFollowers;
import com.github.twitch4j.helix.domain.Stream;
import com.github.twitch4j.helix.domain.StreamList;
import com.github.twitch4j.pubsub.events.RewardRedeemedEvent;
import com.obretix.streamingdrops.service.Service;
import com.obretix.streamingdrops.twitch.Chatters;
import com.obretix.streamingdrops.twitch.TwitchViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;

public class StreamingDropsBot {
	private OAuth2Credential credential;
	private TwitchClient twitchClient;
	private Service service;
	private BotFunctions functions;
	private String broadcaster;

	/**
	 * The broadcaster argument is joined exactly as given. Only the stored copy is lowercased.
	 */
	public StreamingDropsBot(Service service, String broadcaster) {
		init(service);
		this.broadcaster = broadcaster.toLowerCase();
		joinChannel(broadcaster);
	}

	/**
	 * Bot name, OAuth token and client ID all come from BotFunctions, so functions must exist
	 * before the credential and the client are built. The chat and request queues each hold 100
	 * entries, and joining a channel is retried up to 5 times.
	 */
	private void init(Service service) {

		this.service = service;
		functions = new BotFunctions(service);
		credential = new OAuth2Credential(functions.getBotName(), functions.getBotOAuth());
		twitchClient = TwitchClientBuilder.builder()
				.withEnableChat(true)
				.withEnableHelix(true)
				.withEnablePubSub(true)
				.withEnableTMI(true)
				.withChatAccount(credential)
				.withDefaultEventHandler(SimpleEventHandler.class)
				.withChatQueueSize(100)
				.withRequestQueueSize(100)
				.withClientId(functions.getBotClientID())
				.withChatMaxJoinRetries(5)
				.build();

	}

	public String getBroadcaster() {
		return broadcaster;
	}

	/**
	 * The first argument is the target channel and the remaining ones form the message. For
	 * example, {"somechannel", "hello", "there"} sends "hello there" to somechannel. A single
	 * argument sends an empty message.
	 */
	public void sendTwitchMessage(String[] args) {
		if (args.length == 0)
			return;

		String streamer = args[0];
		List<String> list = Arrays.asList(args).subList(1, args.length);
		String chatMessage = String.join(" ", list);

		// The marker is only looked for at the start, but replace removes it from every position
		// in the message.
		boolean isAnnouncement = chatMessage.startsWith(DefaultValue.announcement);

		if (isAnnouncement)
			chatMessage = chatMessage.replace(DefaultValue.announcement, "");

		chatMessage = chatMessage.replace(DefaultValue.placeholderStreamer, streamer);

		// Colour codes are stripped after the streamer placeholder is filled in, so colour codes
		// in the inserted name are removed as well.
		chatMessage = ChatColor.stripColor(chatMessage);

		if (service.isPlaceholderAPIEnabled()) {
			// There is no player, so only placeholders that need no player context can resolve.
			chatMessage = PlaceholderAPI.setPlaceholders((Player) null, chatMessage);
		}

		if (isAnnouncement) {
			twitchClient.getChat().sendAnnouncement(streamer, chatMessage);
		} else {
			twitchClient.getChat().sendMessage(streamer, chatMessage);
		}

	}

	public void disconnect() {
		twitchClient.getChat().disconnect();
		twitchClient.getPubSub().disconnect();
	}

	/**
	 * Each of the three listener groups has its own try, so a failure registering one does not
	 * stop the others from being registered.
	 */
	private void joinChannel(String channel) {
		twitchClient.getChat().joinChannel(channel);

		try {
			twitchClient.getEventManager().onEvent(ChannelMessageEvent.class, event -> {
				// This fallback colour is used when the chat message has no colour tag.
				String colorText = "#b9a3e3";
				if (event.getMessageEvent().getTagValue("color").isPresent())
					colorText = event.getMessageEvent().getTagValue("color").get();

				// The display-name tag is preferred and the login name is the fallback.
				functions.runChatCommands(event.getChannel().getName(),
						event.getMessageEvent().getTagValue("display-name").orElse(event.getUser().getName()),
						event.getMessage(), colorText);
			});
		} catch (Exception e) {
			service.debugMessage("Twitch chat color: " + e.getMessage());
		}

		try {
			// Redemptions are reported under the stored lowercased broadcaster rather than the
			// channel argument, along with the redeemer's lowercased display name, the reward
			// title and any text the user entered.
			this.twitchClient.getPubSub().listenForChannelPointsRedemptionEvents(this.credential,
					functions.getChannelID(channel));

			this.twitchClient.getEventManager().onEvent(RewardRedeemedEvent.class,
					event -> functions.sendTwitchRewards(broadcaster,
							event.getRedemption().getUser().getDisplayName().toLowerCase(),
							event.getRedemption().getReward().getTitle(), event.getRedemption().getUserInput()));
		} catch (Exception e) {
			service.debugMessage("Twitch rewards: " + e.getMessage());
		}

		try {
			this.twitchClient.getPubSub().listenForRaidEvents(this.credential, functions.getChannelID(channel));
			this.twitchClient.getEventManager().onEvent(RaidEvent.class, raidEvent -> {
				// The %1s and %2s specifiers are ordinary string conversions with a minimum width
				// of 1, so the values are printed in full.
				service.debugMessage(String.format("Raid from %1s with %2s viewers detected",
						raidEvent.getRaider().getName(), raidEvent.getViewers()));
				functions.randomDropsOnRaid(broadcaster, raidEvent.getRaider().getName().toLowerCase(),
						raidEvent.getViewers());
			});
		} catch (Exception e) {
			service.debugMessage("Twitch raids: " + e.getMessage());
		}

	}

	/**
	 * A match is either the fixed StreamingDrops tag or the given tag with every "#" removed,
	 * compared case-insensitively. For example, "#MyTag" matches a stream tag "mytag".
	 */
	public boolean isGlobalStreamerTwitchTag(String globalTag) {

		try {
			List<String> list = new ArrayList<String>();
			list.add(broadcaster);

			List<Stream> streamList = twitchClient.getHelix().getStreams(credential.getAccessToken(), null, null, null,
					null, null, null, list).execute().getStreams();
			// An offline channel returns an empty list, not null. The get(0) call then throws, and
			// the catch turns that into false.
			if (streamList == null)
				return false;

			return streamList.get(0).getTags().stream().anyMatch(tag -> tag.equalsIgnoreCase(DefaultValue.streamingDropsUser)
					|| tag.equalsIgnoreCase(globalTag.replace("#", "")));

		} catch (Exception e) {
			service.debugMessage(e.getMessage());
			return false;
		}
	}

	public BotFunctions getFunctions() {
		return functions;
	}

	/**
	 * This asks for up to 1000 chatters in one page with an empty cursor, so later pages are never
	 * read. Only the viewers list is filled, and any exception reaches the caller.
	 */
	public TwitchViewer getTwitchChatters() {
		TwitchViewer twitchViewer = new TwitchViewer();
		ChattersList list = twitchClient.getHelix()
				.getChatters(credential.getAccessToken(), functions.getChannelID(broadcaster),
						functions.getChannelID(service.getTwitchRegisterService().getStreamerRegisterList().getBotName()),
						1000, "")
				.execute();

		Chatters chatters = new Chatters();
		chatters.setViewers(list.getChatters().stream().map(Chatter::getUserName).collect(Collectors.toList()));

		twitchViewer.setChatters(chatters);

		return twitchViewer;
	}

	public boolean isOnline() {
		try {
			List<String> list = new ArrayList<String>();
			list.add(broadcaster);

			List<Stream> streamlist = twitchClient.getHelix().getStreams(credential.getAccessToken(), null, null, null,
					null, null, null, list).execute().getStreams();
			if (streamlist == null)
				return false;

			// The channel is treated as live if the first returned stream has an uptime.
			return streamlist.get(0).getUptime() != null;
		} catch (Exception e) {
			service.debugMessage(e.getMessage());
			return false;
		}
	}

	/**
	 * The follower query is narrowed to this one user's channel ID. The loop still compares names
	 * case-insensitively before answering true.
	 */
	public boolean isFollowing(String user) {
		try {
			InboundFollowers followList = twitchClient.getHelix()
					.getChannelFollowers(credential.getAccessToken(), functions.getChannelID(broadcaster),
							functions.getChannelID(user), null, null)
					.execute();

			for (InboundFollow follow : followList.getFollows()) {
				service.debugMessage("Follow check for " + follow.getUserName());
				if (follow.getUserName().equalsIgnoreCase(user)) {
					service.debugMessage(follow.getUserName() + " is following " + broadcaster);
					return true;
				}
			}
		} catch (Exception e) {
			service.debugMessage(e.getMessage());
		}

		service.debugMessage(user + " is NOT following " + broadcaster);
		return false;
	}

}
