/*
 * Builds the lists of Twitch viewers who can receive drops, and answers live, tag and follow
 * questions by asking each channel's StreamingDropsBot through the shared service. Streamers are
 * kept only when they are live on Twitch and also online on the Minecraft server. Each streamer's
 * chatters then pass filters for Minecraft link, online state, blacklist and verification. A final
 * global list collects all accepted names, with or without duplicates depending on the
 * multi-stream setting.
 */
package com.obretix.streamingdrops.twitch.service;

import com.obretix.streamingdrops.base.DefaultValue;
import com.obretix.streamingdrops.file.Settings;
import com.obretix.streamingdrops.service.DropService;
import com.obretix.streamingdrops.service.Service;
import com.obretix.streamingdrops.twitch.TwitchViewer;
import com.obretix.streamingdrops.twitch.ViewerList;

import java.util.ArrayList;
import java.util.List;

public class TwitchService {
	private Settings settings;
	private Service service;

	public TwitchService(Service service) {
		this.service = service;
		settings = service.getSettings();
	}
	
	/**
	 * A non-empty viewers list replaces the computed viewers of every returned list, including the
	 * global one. An empty list keeps the computed result.
	 */
	public List<ViewerList> getAllViewer(List<String> streamers,List<String> viewers) {
		List<ViewerList> list = getAllViewer(streamers);
		if(viewers.size() > 0) {
			for(ViewerList viewer : list)
				viewer.setViewer(viewers);
		}
		
		return list;
	}

	/**
	 * viewers is shared across all streamers and is the source of the global list. If an exception
	 * occurs partway through, the lists built so far are returned without the global list.
	 */
	public List<ViewerList> getAllViewer(List<String> streamers) {
		List<String> viewers = new ArrayList<>();
		List<ViewerList> viewerLists = new ArrayList<>();

		try {

			if (!settings.getEnabled())
				return viewerLists;

			for (String streamer : streamers) {
				
				if (!isOnline(streamer)) {
					service.debugMessage(String.format("Streamer %1s is not live on twitch", streamer));
					continue;
				}

				if (!DropService.isPlayerOnline(service, streamer, streamer)) {
					service.debugMessage(String.format("Streamer %1s is not on the minecraft server", streamer));
					continue;
				}

				service.debugMessage(String.format("Streamer %1s is live - getting all viewers", streamer));
				ViewerList tempViewer = new ViewerList(streamer);

				for (String name : getCompleteViewerFromStreamer(getSingleTwitchViewer(streamer))) {

					// Names missing from the offline-support map are not known Minecraft players
					// and are skipped when drops are limited to Minecraft players.
					if (settings.getDropsOnlyForMinecaftPlayer()
							&& !service.getOfflineSupport().containsKey(name.toLowerCase()))
						continue;

					if (service.getSettings().getOnlyOnlinePlayers()
							&& !DropService.isPlayerOnline(service, name, streamer)) {
						service.debugMessage(String.format("Viewer %1s is not on the minecraft server", name));
						continue;
					}

					if (settings.getTwitchBlacklist().stream().anyMatch(name::equalsIgnoreCase)) {
						service.debugMessage(String.format("Viewer %1s is on the blacklist", name));
						continue;
					}

					service.debugMessage(String.format("Viewer %1s added to list", name));

					// The verification lookup uses the map entry for the lowercased name. A name
					// missing from the map therefore passes null to getTwitchVerified.
					if (service.getSettings().getVerifyAccount()) {
						if (!service.getUser()
								.getTwitchVerified(service.getOfflineSupport().get(name.toLowerCase())))
							continue;
					}

					// With multi-streams off, a viewer watching two live streamers is only added
					// under the first one processed. With it on, the name appears under both and
					// twice in the global list.
					if (!settings.getMultiStreams()) {
						if (!viewers.contains(name)) {
							viewers.add(name);
							tempViewer.addViewer(name);
						}
					} else {
						viewers.add(name);
						tempViewer.addViewer(name);
					}
				}
				viewerLists.add(tempViewer);
			}

			ViewerList globalList = new ViewerList(DefaultValue.globalTwitchBroadcaster);
			globalList.setViewer(viewers);
			viewerLists.add(globalList);

		} catch (Exception e) {
			service.debugMessage(e.getMessage());
		}

		return viewerLists;
	}

	public boolean isOnline(String twitchChannel) {
		try {
			return service.getStreamingDropsBot(twitchChannel).isOnline();
		} catch (Exception e) {
			service.debugMessage(e.getMessage());
			return false;
		}
	}

	/**
	 * Two checks are made in order: a text search of the fetched title content for either tag,
	 * then, only if that finds nothing and the channel name is not blank, a Helix tag lookup
	 * through the bot. Any exception leaves the result found so far, which is false unless the
	 * first check matched.
	 */
	public boolean hasGlobalTag(String twitchChannel) {
		boolean result = false;
		try {
			String content = service
					.getContentFromURL(String.format(DefaultValue.twitchserviceTitleAPI, twitchChannel.toLowerCase()))
					.toLowerCase();
			if (!content.isEmpty()) {
				result = content.contains(DefaultValue.streamingDropsTag.toLowerCase()) || content
						.contains(service.getSettings().getCustomGlobalStreamerTag().toLowerCase());
			}

			if (!result && !twitchChannel.isBlank()) {
				result = service.getStreamingDropsBot(twitchChannel)
						.isGlobalStreamerTwitchTag(service.getSettings().getCustomGlobalStreamerTag());
			}

		} catch (Exception e) {
			service.debugMessage(e.getMessage());
		}
		return result;
	}
	
	/**
	 * This answers true without any API call when follower-only drops are off or the viewer is the
	 * streamer.
	 */
	public boolean isFollowing(String streamer,String viewer) {
		if(service.getSettings().getDropsForFollower() && !streamer.equalsIgnoreCase(viewer))
			return service.getStreamingDropsBot(streamer).isFollowing(viewer);
		
		return true;
	}

	/**
	 * An empty TwitchViewer stands in for a failed lookup, so that streamer simply yields no
	 * viewers.
	 */
	private TwitchViewer getSingleTwitchViewer(String streamer) {

		try {
			return service.getStreamingDropsBot(streamer).getTwitchChatters();
		} catch (Exception e) {
			service.debugMessage(e.getMessage());
			return new TwitchViewer();
		}
	}

	/**
	 * Names from each role list that is set are lowercased and concatenated in a fixed order. A
	 * name that appears in two role lists is added twice.
	 */
	private List<String> getCompleteViewerFromStreamer(TwitchViewer twitchViewer) {
		List<String> viewerList = new ArrayList<String>();

		if(twitchViewer.getChatters() == null)
			return viewerList;
		
		if (twitchViewer.getChatters().getViewers() != null && twitchViewer.getChatters().getViewers().size() > 0) {
			for (String name : twitchViewer.getChatters().getViewers())
				viewerList.add(name.toLowerCase());
		}
		
		if (twitchViewer.getChatters().getAdmins() != null && twitchViewer.getChatters().getAdmins().size() > 0) {
			for (String name : twitchViewer.getChatters().getAdmins())
				viewerList.add(name.toLowerCase());
		}
		
		if (twitchViewer.getChatters().getGlobalMods() != null && twitchViewer.getChatters().getGlobalMods().size() > 0) {
			for (String name : twitchViewer.getChatters().getGlobalMods())
				viewerList.add(name.toLowerCase());
		}
		
		if (twitchViewer.getChatters().getModerators() != null && twitchViewer.getChatters().getModerators().size() > 0) {
			for (String name : twitchViewer.getChatters().getModerators())
				viewerList.add(name.toLowerCase());
		}
		
		if (twitchViewer.getChatters().getStaff() != null && twitchViewer.getChatters().getStaff().size() > 0) {
			for (String name : twitchViewer.getChatters().getStaff())
				viewerList.add(name.toLowerCase());
		}
		
		if (twitchViewer.getChatters().getVips() != null && twitchViewer.getChatters().getVips().size() > 0) {
			for (String name : twitchViewer.getChatters().getVips())
				viewerList.add(name.toLowerCase());
		}
		
		return viewerList;
	}
}
