/*
 * Drives the plugin end to end against the in-process Server and TwitchStandIn, injecting chat,
 * raids, redemptions and live state through twitch and reading results from server.log. One plugin
 * and its Service are shared by all tests, with settings reset before each; events are handled
 * asynchronously, so checks poll with await.
 */
package com.obretix.streamingdrops;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.PackageVersion;
import com.obretix.streamingdrops.file.Settings;
import com.obretix.streamingdrops.service.Service;
import com.obretix.streamingdrops.twitch.*;
import com.obretix.streamingdrops.twitch.service.*;
import java.io.File;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.stream.*;
import lombok.SneakyThrows;
import net.md_5.bungee.api.ChatColor;
import org.bukkit.*;
import org.bukkit.command.Command;
import org.junit.jupiter.api.*;
import stubs.TwitchStandIn;

class StreamingDropsTest {
	/**
	 * Steve, Notch and Alex are online; the assertions expect streamer1 to resolve to Steve and
	 * streamer2 to Notch.
	 */
	static final Server server = new Server("Steve", "Notch", "Alex");
	static final List<String> chatters = List.of("viewer1", "viewer2", "viewer3");
	static TwitchStandIn twitch;
	static StreamingDrops plugin;
	static Service service;
	static Settings settings;
	static TwitchService twitchService;

	@BeforeAll
	static void start() throws Exception {
		twitch = new TwitchStandIn("dropsbot", "bottoken");
		Bukkit.setServer(server);
		// streamer1 gets viewer1 to viewer3 as chatters and streamer2 only viewer1, which the
		// getAllViewer tests rely on.
		chatters.forEach(viewer -> twitch.command("join", "streamer1", viewer));
		twitch.command("join", "streamer2", "viewer1");
		plugin = enable("plugin", "streamer1", "streamer2");
		service = plugin.getService();
		settings = service.getSettings();
		twitchService = service.getTwitchService();
	}

	@BeforeEach
	@SneakyThrows
	void defaultSettings() {
		// Copies fresh defaults into the Settings object Service already holds, so the reset needs
		// no rebuild.
		new ObjectMapper().updateValue(settings, new Settings());
	}

	static StreamingDrops enable(String folder, String... streamers) {
		StreamingDrops plugin = new StreamingDrops();
		plugin.setDataFolder(new File("target/test-classes", folder));
		plugin.onEnable();
		for (String name : streamers)
			await(() -> listening(name) == 2);
		return plugin;
	}

	static long listening(String name) {
		// 2 means one chat join of #name plus one raid topic subscription; 0 means the bot has let
		// go of both.
		return twitch.connections("#" + name).count() + twitch.connections("raid." + twitch.id(name)).count();
	}

	@SneakyThrows
	static void await(Callable<Boolean> condition) {
		// Polls up to 100 times, 100 ms apart, then asserts, so a timeout fails rather than hangs.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	static StreamerRegister register(String streamer) {
		return service.getTwitchRegisterService().getStreamerRegister(streamer);
	}

	static String shown(String color, String user, String message) {
		return "[to Notch] " + ChatColor.of(color) + user + ChatColor.RESET + ": " + message;
	}

	static Map<String, List<String>> viewers(String... streamers) {
		// toMap throws on a repeated broadcaster, so this also checks each is listed once.
		return twitchService.getAllViewer(List.of(streamers)).stream()
				.collect(Collectors.toMap(ViewerList::getBroadcaster, ViewerList::getViewer));
	}

	@Test
	void startWritesTheDataFilesAndConnectsTheBotsUntilStop() {
		// Only these three are deleted, so the fresh folder keeps its streamers.json and streamer9
		// still gets a bot.
		List<File> files = Stream.of("settings", "messages", "users").map(name -> new File("target/test-classes/fresh", name + ".json")).toList();
		files.forEach(File::delete);
		StreamingDrops fresh = enable("fresh", "streamer9");
		assertTrue(files.stream().allMatch(File::exists));
		fresh.onDisable();
		await(() -> listening("streamer9") == 0);
	}

	@Test
	void chatShowsInGameAndOnlyTheBroadcasterTypingTheKeyActivates() {
		// Saved inactive so the key line below can switch it on.
		register("streamer2").setActive(false);
		service.getTwitchRegisterService().save();
		twitch.chat("streamer2", "Viewer1", "#FF0000", "key-streamer2");
		twitch.chat("streamer2", "Streamer2", null, "hi"); // lines are handled in turn
		// Because lines are handled in order, seeing hi means Viewer1's key line was already
		// processed; a null color shows as #b9a3e3.
		await(() -> server.log.contains(shown("#b9a3e3", "Streamer2", "hi")));
		assertTrue(server.log.contains(shown("#FF0000", "Viewer1", "key-streamer2")));
		assertFalse(register("streamer2").isActive());
		twitch.chat("streamer2", "Streamer2", null, "key-streamer2");
		twitch.chat("streamer2", "Streamer2", null, "gg");
		await(() -> server.log.contains(shown("#b9a3e3", "Streamer2", "gg")));
		// A new service reads streamers.json from disk, proving the activation was saved.
		assertTrue(new TwitchRegisterService(plugin.getDataFolder()).getStreamerRegister("streamer2").isActive());
	}

	@Test
	void redeemedRewardRunsItsCommandsAndAnUnconfiguredOneNone() {
		settings.setRewardCommands(Map.of("Diamond", List.of("give %streamer% diamond 1", "say %user%: %input%")));
		// Unknown has no commands, so the last two log lines come from Diamond, in list order.
		twitch.redeem("streamer1", "Viewer1", "Unknown", "");
		twitch.redeem("streamer1", "Viewer1", "Diamond", "please");
		await(() -> server.log.contains("[Console] ran /say viewer1: please"));
		assertEquals("[Console] ran /give Steve diamond 1", server.log.get(server.log.size() - 2));
	}

	@Test
	void raidRunsARaidDrop() {
		settings.setRaidDrops(List.of("give %streamer% cake %viewers% %raider%"));
		// The raider is credited by login, hence raider1 from Raider1.
		twitch.raid("streamer1", "Raider1", 42);
		await(() -> server.log.contains("[Console] ran /give Steve cake 42 raider1"));
	}

	@Test
	void twitchchatPostsWhenActiveElseTellsTheStreamerTheKey() {
		register("streamer1").setActive(true);
		register("streamer2").setActive(false);
		server.plugins.add("PlaceholderAPI");
		// The first word names the streamer; streamer2 is inactive, so Notch is told its key
		// instead of a post.
		for (String args : List.of("streamer1 \u00a7chello %streamer% %server_online%", "streamer1 /announce drops", "streamer2 secret"))
			plugin.onCommand(server.getConsoleSender(), new Command("twitchchat"), "twitchchat", args.split(" "));
		// The § code is stripped, %streamer% becomes the streamer's name and %server_online% 3;
		// /announce goes to the announcements endpoint.
		await(() -> server.log.containsAll(List.of("[Twitch] #streamer1: hello streamer1 3", "[Twitch] #streamer1 (announcement): drops",
				"[to Notch] \u00a7cType \u00a7ekey-streamer2 \u00a7cin your Twitch chat to let the bot post there.")));
		assertFalse(server.log.contains("[Twitch] #streamer2: secret"));
		server.plugins.clear();
		// With PlaceholderAPI off, its placeholder stays literal.
		service.getStreamingDropsBot("streamer1").sendTwitchMessage("streamer1 still %server_online%".split(" "));
		await(() -> server.log.contains("[Twitch] #streamer1: still %server_online%"));
	}

	@Test
	void isOnlineWhileLive() {
		twitch.live("streamer1", "Building");
		assertTrue(twitchService.isOnline("streamer1"));
		twitch.command("offline", "streamer1");
		assertFalse(twitchService.isOnline("streamer1"));
	}

	@Test
	void hasGlobalTagByTitleOrCustomTagOrTheStreamsTwitchTags() {
		// The title match on #StreamingDrops ignores case; the custom tag #drops matches in the
		// title and, without its #, as a Twitch tag.
		twitch.live("streamer1", "Drops for all #StreamingDrops");
		assertTrue(twitchService.hasGlobalTag("streamer1"));
		twitch.live("streamer1", "Drops #drops");
		assertTrue(twitchService.hasGlobalTag("streamer1"));
		twitch.live("streamer1", "Building", "English", "StreamingDrops");
		assertTrue(twitchService.hasGlobalTag("streamer1"));
		twitch.live("streamer1", "Building", "Drops");
		assertTrue(twitchService.hasGlobalTag("streamer1"));
		twitch.live("streamer1", "Building", "English");
		assertFalse(twitchService.hasGlobalTag("streamer1"));
	}

	@Test
	void isFollowingIsTrueWhenOffOrForTheStreamerElseChecksTheFollow() {
		// With dropsForFollower off every viewer counts; once on, the streamer counts without
		// following and viewer3 only after follow.
		assertTrue(twitchService.isFollowing("streamer1", "viewer3"));
		settings.setDropsForFollower(true);
		assertTrue(twitchService.isFollowing("streamer1", "Streamer1"));
		assertFalse(twitchService.isFollowing("streamer1", "viewer3"));
		twitch.command("follow", "streamer1", "viewer3");
		assertTrue(twitchService.isFollowing("streamer1", "viewer3"));
	}

	@Test
	void getAllViewerListsTheChattersOfLiveStreamersWithTheirPlayerOnline() {
		twitch.live("streamer2", "Building");
		assertEquals(Map.of("streamer2", List.of("viewer1"), "global", List.of("viewer1")), viewers("streamer2"));
		List<String> given = List.of("someone");
		// A given list replaces the fetched chatters, and the same instance is used for every
		// ViewerList.
		assertTrue(twitchService.getAllViewer(List.of("streamer2"), given).stream().allMatch(list -> list.getViewer() == given));
		// Without streamer2's linked player online, or with the stream offline, streamer2 drops
		// out and global stays, empty.
		server.players.remove("notch");
		assertEquals(Map.of("global", List.of()), viewers("streamer2"));
		server.players.put("notch", new org.bukkit.entity.Player("Notch"));
		twitch.command("offline", "streamer2");
		assertEquals(Map.of("global", List.of()), viewers("streamer2"));
		settings.setEnabled(false);
		assertEquals(Map.of(), viewers("streamer2"));
	}

	@Test
	void getAllViewerFiltersAndCreditsAViewerOnceUnlessMultiStreams() {
		twitch.live("streamer1", "Building");
		twitch.live("streamer2", "Building");
		// viewer1 watches both, yet is credited only to streamer1 unless multiStreams allows a
		// second credit.
		assertEquals(Map.of("streamer1", chatters, "streamer2", List.of(), "global", chatters), viewers("streamer1", "streamer2"));
		settings.setMultiStreams(true);
		assertEquals(List.of("viewer1", "viewer2", "viewer3", "viewer1"), viewers("streamer1", "streamer2").get("global"));
		// Map.of iterates in no fixed order, so each case resets the settings first; only viewer1
		// and viewer2 are expected as linked, only viewer1 online and verified, and the blacklist
		// ignores case.
		Map.<Runnable, List<String>>of(() -> settings.setDropsOnlyForMinecaftPlayer(true), List.of("viewer1", "viewer2"),
				() -> settings.setOnlyOnlinePlayers(true), List.of("viewer1"), () -> settings.setTwitchBlacklist(List.of("VIEWER2")),
				List.of("viewer1", "viewer3"), () -> settings.setVerifyAccount(true), List.of("viewer1")).forEach((filter, expected) -> {
					defaultSettings();
					filter.run();
					assertEquals(expected, viewers("streamer1").get("streamer1"));
				});
	}

	@Test
	void packageVersion() {
		// Pins the jackson-datatype-jsr310 build on the test class path.
		assertEquals("2.15.0-rc3", new PackageVersion().version().toString());
	}
}
