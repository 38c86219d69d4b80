// Stand-in for Twitch's servers (chat, PubSub, Helix, token check) and the title and id look-up site:
// it answers from its state, set by its methods or `twitch ...` lines, and prints to the server what bots post.
package stubs;

import com.fasterxml.jackson.databind.*;
import com.sun.net.httpserver.*;
import java.io.File;
import java.net.*;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.IntFunction;
import java.util.stream.Stream;
import javax.net.ssl.*;
import lombok.SneakyThrows;
import org.bukkit.Bukkit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.*;

public class TwitchStandIn extends WebSocketServer {
	private final ObjectMapper json = new ObjectMapper();
	private final CountDownLatch started = new CountDownLatch(1);
	private final String botLogin, botToken;
	private final List<String> logins = new ArrayList<>(); // a login's id is 1000 + its index
	private final Map<String, Map<String, Object>> live = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> chatters = new ConcurrentHashMap<>(), followers = new ConcurrentHashMap<>();

	public TwitchStandIn(String botLogin, String botToken) throws Exception {
		super(new InetSocketAddress("irc-ws.chat.twitch.tv", 443));
		this.botLogin = botLogin;
		this.botToken = botToken;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
		setReuseAddr(true);
		start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("api.twitch.tv", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::http);
		https.start();
		started.await(9, TimeUnit.SECONDS);
	}

	public synchronized String id(String login) {
		if (!logins.contains(login.toLowerCase()))
			logins.add(login.toLowerCase());
		return String.valueOf(1000 + logins.indexOf(login.toLowerCase()));
	}

	// joined to a channel ("#name") or listening on a PubSub topic
	public Stream<WebSocket> connections(String channelOrTopic) {
		return getConnections().stream().filter(conn -> conn.getAttachment() instanceof Set<?> set && set.contains(channelOrTopic));
	}

	private void push(String channelOrTopic, String message) {
		connections(channelOrTopic).forEach(conn -> conn.send(message));
	}

	public void onStart() {
		started.countDown();
	}

	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.setAttachment(ConcurrentHashMap.newKeySet());
	}

	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	public void onError(WebSocket conn, Exception e) {
		System.out.println(e);
	}

	@SneakyThrows
	public void onMessage(WebSocket conn, String text) {
		Set<String> joined = conn.getAttachment();
		if (text.startsWith("{")) { // PubSub
			JsonNode message = json.readTree(text);
			message.path("data").path("topics").forEach(topic -> joined.add(topic.asText()));
			// Any LISTEN succeeds whatever its auth token; Twitch PubSub answers ERR_BADAUTH for a
			// bad one.
			conn.send(message.path("type").asText().equals("PING") ? "{\"type\":\"PONG\"}"
					: json.writeValueAsString(Map.of("type", "RESPONSE", "nonce", message.path("nonce"), "error", "")));
		} else
			for (String line : text.split("\r?\n")) {
				String[] words = line.split(" ", 3);
				// PASS and CAP lines get no answer, so any chat token logs in and no CAP ACK
				// follows; Twitch checks the token, acknowledges capabilities and sends more
				// welcome lines than 001.
				switch (words[0].toUpperCase()) {
				case "NICK" -> conn.send(":tmi.twitch.tv 001 " + words[1] + " :Welcome");
				case "JOIN" -> {
					joined.add(words[1]);
					conn.send(":" + botLogin + "!" + botLogin + "@" + botLogin + ".tmi.twitch.tv JOIN " + words[1]);
				}
				case "PING" -> conn.send("PONG :tmi.twitch.tv");
				case "PRIVMSG" -> Bukkit.getServer().print("[Twitch] " + words[1] + ": " + words[2].substring(1));
				}
			}
	}

	private synchronized List<String> query(HttpExchange exchange, String key) {
		List<String> named = new ArrayList<>();
		for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&"))
			if (pair.startsWith(key + "="))
				named.add(key.endsWith("id") ? logins.get(Integer.parseInt(pair.substring(key.length() + 1)) - 1000)
						: pair.substring(key.length() + 1));
		return named;
	}

	private Map<String, String> user(String login) {
		return Map.of("id", id(login), "login", login, "display_name", login, "user_id", id(login), "user_login", login,
				"user_name", login);
	}

	@SneakyThrows
	private void http(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		List<String> broadcaster = query(exchange, "broadcaster_id"), user = query(exchange, "user_id");
		Object body = null;
		int status = 200;
		// Helix paths answer without checking the Authorization and Client-Id headers Twitch
		// requires, chatters ignores the required moderator_id, nothing is paged, and errors carry
		// no JSON body.
		if (path.startsWith("/twitch/title/"))
			body = live.getOrDefault(path.substring(14), Map.of()).getOrDefault("title", "");
		else if (path.startsWith("/twitch/id/"))
			body = id(path.substring(11));
		else if (path.equals("/oauth2/validate") && ("OAuth " + botToken).equals(exchange.getRequestHeaders().getFirst("Authorization")))
			body = json.writeValueAsString(Map.of("client_id", "stand-in", "login", botLogin, "user_id", id(botLogin), "scopes",
					List.of("chat:read", "chat:edit"), "expires_in", 3600));
		else if (path.equals("/helix/users"))
			body = query(exchange, "login").stream().map(this::user);
		else if (path.equals("/helix/streams"))
			body = query(exchange, "user_login").stream().filter(live::containsKey).map(live::get);
		else if (path.equals("/helix/chat/chatters"))
			body = chatters.getOrDefault(broadcaster.get(0), Set.of()).stream().map(this::user);
		else if (path.equals("/helix/channels/followers"))
			body = followers.getOrDefault(broadcaster.get(0), Set.of()).stream()
					.filter(user::contains).map(this::user);
		else if (path.equals("/helix/chat/announcements")) {
			Bukkit.getServer().print("[Twitch] #" + broadcaster.get(0) + " (announcement): " + json.readTree(exchange.getRequestBody()).path("message").asText());
			status = 204;
		} else
			status = path.startsWith("/oauth2") ? 401 : 404;
		if (body instanceof Stream<?> data)
			body = json.writeValueAsString(Map.of("data", data.toList()));
		byte[] bytes = (body == null ? "" : body.toString()).getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public void chat(String channel, String viewer, String color, String message) {
		String login = viewer.toLowerCase();
		push("#" + channel, "@" + (color == null ? "" : "color=" + color + ";") + "display-name=" + viewer + ";user-id="
				+ id(login) + " :" + login + "!" + login + "@" + login
				+ ".tmi.twitch.tv PRIVMSG #" + channel + " :" + message);
	}

	public void raid(String channel, String raider, int viewers) {
		String login = raider.toLowerCase();
		push("#" + channel, "@msg-id=raid;msg-param-login=" + login + ";msg-param-displayName=" + raider
				+ ";msg-param-viewerCount=" + viewers + ";login=" + login + ";display-name=" + raider + ";user-id="
				+ id(login) + ";room-id=" + id(channel) + " :tmi.twitch.tv USERNOTICE #" + channel);
	}

	@SneakyThrows
	public void redeem(String channel, String viewer, String title, String input) {
		String now = Instant.now().toString(), topic = "community-points-channel-v1." + id(channel);
		Map<String, Object> redemption = Map.of("id", now, "user", user(viewer), "channel_id", id(channel),
				"redeemed_at", now, "reward",
				Map.of("id", id("reward " + title), "channel_id", id(channel), "title", title, "cost", 100), "user_input",
				input, "status", "UNFULFILLED");
		String message = json.writeValueAsString(
				Map.of("type", "reward-redeemed", "data", Map.of("timestamp", now, "redemption", redemption)));
		push(topic, json.writeValueAsString(Map.of("type", "MESSAGE", "data", Map.of("topic", topic, "message", message))));
	}

	public void live(String channel, String title, String... tags) {
		Map<String, Object> stream = new HashMap<>(user(channel));
		stream.putAll(Map.of("title", title, "tags", List.of(tags), "started_at", Instant.now().toString()));
		live.put(channel, stream);
	}

	// a console line "twitch <words>" without "twitch"
	public void command(String... words) {
		IntFunction<String> from = index -> String.join(" ", Arrays.asList(words).subList(index, words.length));
		switch (words[0]) {
		case "chat" -> chat(words[1], words[2], words[3].equals("-") ? null : words[3], from.apply(4));
		case "raid" -> raid(words[1], words[2], Integer.parseInt(words[3]));
		case "redeem" -> redeem(words[1], words[2], words[3], from.apply(4));
		case "live" -> live(words[1], from.apply(3), words[2].equals("-") ? new String[0] : words[2].split(","));
		case "offline" -> live.remove(words[1]);
		case "follow" -> followers.computeIfAbsent(words[1], name -> new CopyOnWriteArraySet<>()).add(words[2]);
		case "join" -> chatters.computeIfAbsent(words[1], name -> new CopyOnWriteArraySet<>()).add(words[2]);
		}
	}
}
