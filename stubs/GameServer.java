/*
 * A stand-in for the game's server, for running and testing here; not the real server. It answers
 * POST /s2_main.php over HTTPS on 127.0.0.1 for every request type (1 to 22) that
 * com.seldedor.game.ServerProtocol sends, in the formats its parse methods read, and keeps each
 * player's state in memory only (a restart forgets every account).
 *
 * Run:  java stubs/GameServer.java PORT [KEYSTORE] [PASSWORD]
 * PORT 0 takes a free port. KEYSTORE defaults to gameserver-keystore.p12 in java.io.tmpdir and
 * PASSWORD to "changeit". A missing keystore is made with keytool (self-signed, CN=localhost, SAN
 * localhost and 127.0.0.1) and its certificate is exported as PEM next to it (.p12 -> .pem) for the
 * client side to trust. Point the game at it with -Dserver.host=127.0.0.1:PORT.
 *
 * Errors answer the '%' statuses the client knows: %not_found (unknown id/uid pair or code),
 * %invalid (missing or bad fields, not enough gems or energy, nothing to do), %update (version
 * below 10), %no_opponent, %tournament_time (requests 7 and 8 outside the tournament's hours),
 * %invalid_purchase (unknown sku), %consume (token already credited).
 * A battle report is a win when the last hit on a leader was the player's (see battle()).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
	static final long MINUTE = 60000L, HALF_DAY = 43200000L, DAY = 86400000L;
	// Header block: feature flags (1 rating, 4 tournament, 8 ninth store card), price factor, gem factor.
	static final int FEATURES = 13, PRICE_FACTOR = 10, GEM_FACTOR = 5, MAX_ENERGY = 10;
	// Tournament prizes for ranks 1 to 8 (screen 7): PRIZE_FACTOR times these gems and 20 times as many coins.
	static final int PRIZE_FACTOR = 1;
	static final int[] PRIZES = {100, 75, 50, 30, 20, 10, 6, 3};
	// Accessory ids (a_types) in the order of the five accessory fields: hero main, offhand,
	// accessory, queen main, accessory.
	static final List<Integer> ACCESSORIES = List.of(2, 1, 3, 17, 18);
	// Gem price of accessory levels 1 to 5 (EquipmentRenderer.getPrice, shown on the cards and checked by
	// ScreenDrawer.equipmentCost): hero weapon, armor and queen weapon, then the two belts.
	static final int[] ACCESSORY_PRICE = {400, 1000, 2000, 4000, 8000}, BELT_PRICE = {600, 1500, 3000, 6000, 12000};
	// Troop ids (Unit.getTroopId): a new account has the first five, request 5 unlocks the others.
	static final List<Integer> TROOPS = List.of(1, 9, 2, 18, 19, 3, 4, 5, 6, 7, 8, 10, 11, 14, 15, 16);
	// Unit.getPrice by troop id, for levels 2 and up.
	static final int[] PRICE_A = {90, 150, 250, 400, 600, 800, 1100, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 11000, 13000, 15000, 18000};
	static final int[] PRICE_B = {60, 90, 150, 250, 400, 600, 800, 1100, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 11000, 13000, 15000};
	static final int[] PRICE_C = {120, 200, 400, 800, 1400, 2000, 3000, 4000, 5000};
	static final int[] PRICE_D = {150, 250, 400, 600, 800, 1100, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 11000, 13000, 15000, 18000, 20000};
	// Daily rewards for days 1 to 10 (screen 19); coin packs 1 to 3 (gems paid, coins given).
	static final int[] DAILY_COINS = {200, 300, 400, 0, 0, 0, 1000, 0, 0, 3000}, DAILY_GEMS = {0, 0, 0, 60, 70, 80, 0, 120, 150, 300};
	static final int[] PACK_GEMS = {100, 500, 2000}, PACK_COINS = {2000, 12000, 56000};
	// Store skus (request 22): gems are GEM_FACTOR times these; the offers also give 20 times as many coins.
	static final List<String> SKUS = List.of("s2_gem01", "s2_gem02", "s2_gem03", "s2_gem04", "s2_gem05", "s2_offer1", "s2_offer2", "s2_offer_starter");
	static final int[] SKU_GEMS = {50, 120, 250, 650, 1400, 120, 120, 120};
	// By troop id: the unit's health at level 1 (LevelStats.setLevel; 10% more a level) and the coins a
	// kill gives for each of its levels (Unit.die).
	static final int[] HEALTH = {0, 7000, 700, 400, 1000, 800, 300, 2500, 600, 3000, 3200, 9000};
	static final int[] KILL_COINS = {0, 5, 2, 2, 4, 3, 1, 4, 4, 5, 4, 5};
	// Coins for the gear a troop is trained with in battle (ScreenDrawer.equipmentCost, EquipmentRenderer.getPrice):
	// by troop id, the prices of levels 1 to 5 of its weapon (paid from level 2), armor and belt.
	static final int[] GEAR_A = {30, 100, 300, 800, 2000}, GEAR_B = {60, 200, 600, 1500, 4000}, GEAR_C = {50, 150, 500, 1200, 3000},
			GEAR_D = {100, 300, 1000, 2500, 6000}, GEAR_E = {100, 300, 1000, 2500, 5000}, GEAR_F = {150, 400, 1200, 3000, 6000};
	static final Map<Integer, int[][]> GEAR = Map.of(2, new int[][] {GEAR_A, GEAR_A, GEAR_B}, 3, new int[][] {GEAR_A, null, GEAR_B},
			4, new int[][] {GEAR_C, GEAR_C, GEAR_D}, 6, new int[][] {null, null, GEAR_D}, 8, new int[][] {GEAR_E, null, GEAR_F});

	static final class Troop {
		int id, level = 1, state = 1; // state 1 idle, 2 upgrading until end
		long start, end;
	}

	static final class Player {
		int id, coins = 500, gems = 300, level = 1, xp, story = 1, flags, notes, dailyDay = 1;
		int rating, trnPoints, prevPoints, lastRank, lastReward, storyLevel, opponent;
		int[] accessories = {1, 1, 0, 1, 0};
		long energyTime, lastDay, trnPeriod, prevPeriod = -1, offerTime;
		float energy = MAX_ENERGY;
		boolean inLeagueBattle;
		String uid, name, message; // message: type#text#link# for screen 22, sent once
		List<Troop> troops = new ArrayList<>();
		Map<String, int[]> units = new HashMap<>(); // the battle's units by id, as battle() replays them
	}

	static final class Status extends RuntimeException {
		Status(String status) {
			super(status, null, false, false);
		}
	}

	final Map<Integer, Player> players = new LinkedHashMap<>();
	final Set<String> tokens = new HashSet<>();
	final Random random = new Random();
	int nextId = 1001;
	// For tests only: the last server started, and a shift of its clock in ms.
	static GameServer last;
	public static long clockOffset;

	/** For tests only: the account with this id on the last server started, whose fields a test may set. */
	public static Object account(int id) {
		return last.players.get(id);
	}

	public static void main(String[] args) throws Exception {
		String keystore = args.length > 1 ? args[1] : new File(System.getProperty("java.io.tmpdir"), "gameserver-keystore.p12").getPath();
		HttpsServer server = start(Integer.parseInt(args[0]), keystore, args.length > 2 ? args[2] : "changeit");
		System.out.println("GameServer: https://127.0.0.1:" + server.getAddress().getPort() + "/s2_main.php, certificate " + certificate(keystore));
	}

	/** Starts a server with no accounts; the keystore and its certificate are made first if missing. */
	public static HttpsServer start(int port, String keystore, String password) throws Exception {
		if (!new File(keystore).exists())
			keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keystore", keystore, "-storepass", password, "-keypass", password,
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650");
		if (!new File(certificate(keystore)).exists())
			keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", keystore, "-storepass", password, "-file", certificate(keystore));
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		last = new GameServer();
		server.createContext("/", last::handle);
		server.start();
		return server;
	}

	/** The PEM certificate file next to the keystore. */
	public static String certificate(String keystore) {
		return keystore.replaceAll("\\.p12$", "") + ".pem";
	}

	static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0)
			throw new IOException("keytool failed: " + output);
	}

	// The default executor runs one exchange at a time, so the state needs no locking.
	void handle(HttpExchange exchange) throws IOException {
		String answer = "not found";
		boolean found = "/s2_main.php".equals(exchange.getRequestURI().getPath()) && "POST".equals(exchange.getRequestMethod());
		if (found) {
			Map<String, String> fields = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
				if (pair.indexOf('=') > 0)
					fields.putIfAbsent(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
			try {
				answer = answer(fields);
			} catch (Status status) {
				answer = status.getMessage();
			} catch (RuntimeException e) {
				answer = "%invalid";
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(found ? 200 : 404, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String need(Map<String, String> fields, String key) {
		if (fields.get(key) == null)
			throw new Status("%invalid");
		return fields.get(key);
	}

	static int needInt(Map<String, String> fields, String key) {
		return Integer.parseInt(need(fields, key));
	}

	String answer(Map<String, String> q) {
		need(q, "s2_code");
		int type = needInt(q, "req_type");
		if (needInt(q, "version") < 10)
			return "%update";
		long now = System.currentTimeMillis() + clockOffset;
		if (type == 20)
			return now + "#";
		if (type == 1)
			return sync(create(now), now, true);
		String uid = need(q, "uid");
		Player p = type == 19 ? players.values().stream().filter(o -> o.uid.equals(uid)).findFirst().orElse(null) : players.get(needInt(q, "id"));
		if (p == null || !p.uid.equals(uid))
			throw new Status("%not_found");
		update(p, now, type);
		switch (type) {
			case 2: case 9:
				return sync(p, now, false);
			case 19:
				return p.uid + "#" + sync(p, now, false);
			case 8: // a tournament battle takes one of two tickets (flag 1, then flag 2)
				if (now % DAY >= HALF_DAY)
					throw new Status("%tournament_time");
				if ((p.flags & 2) != 0)
					throw new Status("%invalid");
				p.flags |= (p.flags & 1) != 0 ? 2 : 1;
				return sync(p, now, false);
			case 13:
				if (!players.containsKey(p.opponent))
					throw new Status("%no_opponent");
				p.inLeagueBattle = true;
				return sync(p, now, false);
			case 16: // a story battle costs Battle.tierOf(level) energy
				int level = needInt(q, "s_level");
				if (level < 1 || level > p.story || p.energy < tier(level))
					throw new Status("%invalid");
				p.energy -= tier(level);
				p.storyLevel = level;
				return sync(p, now, false);
			case 3: case 4: case 5:
				int id = needInt(q, "c_type");
				troopRequest(p, type, id, now);
				return now + "#" + id + "#" + flags(p) + "#" + stats(p) + troops(p);
			case 6:
				accessories(p, need(q, "a_types").split("#"), need(q, "a_levels").split("#"));
				return now + "#" + flags(p) + "#" + stats(p) + troops(p);
			case 17:
				pay(p, 100);
				p.energy = MAX_ENERGY;
				return now + "#" + flags(p) + "#" + stats(p) + troops(p);
			case 21:
				int pack = needInt(q, "package") - 1;
				pay(p, PACK_GEMS[pack]);
				p.coins += PACK_COINS[pack];
				return now + "#" + flags(p) + "#" + stats(p) + troops(p);
			case 7: case 11: case 14:
				if (type == 7 && now % DAY >= HALF_DAY)
					throw new Status("%tournament_time");
				return battle(p, type, need(q, "reports")) + "#";
			case 10: case 15:
				return leaderboard(p, type == 10);
			case 12:
				return opponent(p);
			case 18:
				return rename(p, need(q, "new_name"));
			case 22:
				return purchase(p, q, now);
			default:
				throw new Status("%invalid");
		}
	}

	Player create(long now) {
		Player p = new Player();
		p.id = nextId++;
		do {
			p.uid = String.format(Locale.ROOT, "s1%06d%06d%c%c", random.nextInt(1000000), random.nextInt(1000000), 'a' + random.nextInt(26), 'a' + random.nextInt(26));
		} while (players.values().stream().anyMatch(o -> o.uid.equals(p.uid)));
		p.name = "Player" + p.id;
		p.energyTime = now; // offerTime 0: the offer (store card 31) has not been bought yet
		p.lastDay = now / DAY;
		p.trnPeriod = now / DAY;
		for (int id : TROOPS.subList(0, 5)) {
			Troop t = new Troop();
			t.id = id;
			p.troops.add(t);
		}
		players.put(p.id, p);
		return p;
	}

	/** Brings the player up to now: energy (1 per 6 min), timers, daily reward, tournament end, league battle left. */
	void update(Player p, long now, int type) {
		p.energy = Math.min(MAX_ENERGY, Math.max(p.energy, p.energy + (now - p.energyTime) / (6f * MINUTE)));
		p.energyTime = now;
		for (Troop t : p.troops)
			if (t.state == 2 && t.end <= now) {
				t.level++;
				t.state = 1;
			}
		if (p.lastDay != now / DAY) {
			p.lastDay = now / DAY;
			p.dailyDay = p.dailyDay % 10 + 1;
			p.coins += DAILY_COINS[p.dailyDay - 1];
			p.gems += DAILY_GEMS[p.dailyDay - 1];
			p.notes |= 1024;
		}
		// A tournament runs the first 12 hours of each day (the client moves its start a day on once
		// it is over). Its result (flag 4, see flags) comes once it is over; the tickets (flags 1, 2)
		// and the result go when the next day starts.
		if (p.trnPeriod != now / DAY || now % DAY >= HALF_DAY && p.prevPeriod != p.trnPeriod) {
			boolean result = p.trnPoints > 0 && p.prevPeriod != p.trnPeriod;
			if (result) {
				p.lastRank = 1 + (int) players.values().stream().filter(o -> tournamentPoints(o, p.trnPeriod) > p.trnPoints).count();
				p.lastReward = p.lastRank <= PRIZES.length ? PRIZES[p.lastRank - 1] * PRIZE_FACTOR : 0;
				p.gems += p.lastReward;
				p.coins += p.lastReward * 20;
			}
			p.prevPoints = p.trnPoints;
			p.prevPeriod = p.trnPeriod;
			if (p.trnPeriod != now / DAY) {
				p.trnPoints = 0;
				p.trnPeriod = now / DAY;
				p.flags &= ~15;
			}
			if (result)
				p.flags = p.flags & ~8 | 4;
		}
		if (p.inLeagueBattle && type != 13 && type != 14) {
			leagueResult(p, false);
			p.notes |= 256;
		}
	}

	static int tournamentPoints(Player p, long period) {
		return p.trnPeriod == period ? p.trnPoints : p.prevPeriod == period ? p.prevPoints : 0;
	}

	/** Request 1 (header, time, id#uid#, ...) and the standard sync (header, time, id#name#, ..., message block). */
	String sync(Player p, long now, boolean created) {
		int flags = flags(p) | p.notes; // the one-shot flags 256, 512 and 1024 are sent once
		String s = FEATURES + "#" + PRICE_FACTOR + "#" + GEM_FACTOR + "#" + now + "#" + p.id + "#" + (created ? p.uid : p.name) + "#"
				+ flags + "#" + (now - now % DAY) + "#" + PRIZE_FACTOR + "#" + ((flags & 4) != 0 ? p.lastRank + "#" + p.lastReward + "#" : "");
		p.notes = 0;
		s += created ? "" : p.message == null ? "0#" : p.message;
		p.message = null;
		return s + stats(p) + troops(p);
	}

	/** The flags a response carries; once one carried flag 4 (a tournament result), 8 goes with it (screen 10 shows once). */
	static int flags(Player p) {
		int flags = p.flags;
		p.flags |= (flags & 4) << 1;
		return flags;
	}

	/** The 23 profile fields. */
	static String stats(Player p) {
		return p.level + "#" + p.rating + "#" + p.trnPoints + "#" + p.gems + "#" + p.coins + "#" + p.xp + "#0#" + p.story + "#"
				+ Math.round(p.energy * 100) / 100f + "#0#0#0#0#0#" + p.dailyDay + "#" + p.offerTime + "#0#0#0#0#0#0#0#";
	}

	/** The five accessory levels, then id#level#state#startMs#endMs per troop. */
	static String troops(Player p) {
		StringBuilder s = new StringBuilder();
		for (int level : p.accessories)
			s.append(level).append('#');
		for (Troop t : p.troops)
			s.append(t.id).append('#').append(t.level).append('#').append(t.state).append('#').append(t.start).append('#').append(t.end).append('#');
		return s.toString();
	}

	static void pay(Player p, int gems) {
		if (p.gems < gems)
			throw new Status("%invalid");
		p.gems -= gems;
	}

	static int tier(int level) {
		return level < 1 || level > 32 ? 0 : level / 8 + 2;
	}

	static void troopRequest(Player p, int type, int id, long now) {
		Troop troop = p.troops.stream().filter(t -> t.id == id).findFirst().orElse(null);
		if (type == 5) { // unlock, priced as Unit.getUpgradeCost from the level Unit.getUnlockLevel asks for
			if (troop != null || !TROOPS.contains(id))
				throw new Status("%invalid");
			int gap = (id == 3 ? 2 : id == 4 ? 15 : id == 6 ? 10 : id == 8 ? 25 : id == 14 ? 5 : id == 15 ? 20 : id == 16 ? 7 : 1) - p.level;
			pay(p, gap <= 0 ? 0 : Math.min(3000, (gap + 1) * gap / 2 * 10 + 100));
			troop = new Troop();
			troop.id = id;
			p.troops.add(troop);
		} else if (type == 3) { // upgrade: Unit.getPrice for the next level, 10 minutes per current level
			int[] prices = List.of(1, 9, 4, 6, 8).contains(id) ? PRICE_A : List.of(2, 3, 14, 18).contains(id) ? PRICE_B
					: id == 15 || id == 16 ? PRICE_C : id == 19 ? PRICE_D : new int[0];
			if (troop == null || troop.state != 1 || troop.level - 1 >= prices.length)
				throw new Status("%invalid");
			pay(p, prices[troop.level - 1]);
			troop.state = 2;
			troop.start = now;
			troop.end = now + troop.level * 10 * MINUTE;
		} else { // finish now, priced as Battle.speedUpCost
			if (troop == null || troop.state != 2)
				throw new Status("%invalid");
			long left = troop.end - now;
			pay(p, left < 10 ? 0 : (int) (left > 60 * MINUTE ? (left - 60 * MINUTE) / 90000 + 60 : left / MINUTE) + 1);
			troop.level++;
			troop.state = 1;
			troop.end = now;
		}
	}

	/** Request 6: each listed accessory goes to its level (0 = unchanged, at most 5) for that level's card price. */
	static void accessories(Player p, String[] types, String[] levels) {
		if (types.length != levels.length)
			throw new Status("%invalid");
		int[] next = p.accessories.clone();
		int cost = 0;
		for (int i = 0; i < types.length; i++) {
			int slot = ACCESSORIES.indexOf(Integer.parseInt(types[i])), level = Integer.parseInt(levels[i]);
			if (slot < 0 || level > 5 || (level != 0 && level <= next[slot]))
				throw new Status("%invalid");
			if (level != 0)
				cost += (slot == 2 || slot == 4 ? BELT_PRICE : ACCESSORY_PRICE)[level - 1];
			next[slot] = level == 0 ? next[slot] : level;
		}
		pay(p, cost);
		p.accessories = next;
	}

	/**
	 * Requests 7 (tournament), 11 (story), 14 (league) with the queued report commands: 1#mode#level
	 * (mode 2 story), 3#unit#troop#level#main#offhand#accessory#enemy#energy, 4#source#target#amount#rate#flags
	 * (flag 4: an enemy's hit), 5 (boost, 50 gems), 6#rate#90#1600#144#energy# and ten unit costs (the enemy's
	 * status every 15 s). Answers the gems given; a tournament report answers its points.
	 */
	int battle(Player p, int type, String reports) {
		// The hits are replayed on the units' health as the game counts it: the battle is won when the
		// last hit on a leader (hero 1, the enemy's leaders 10 and 11) was the player's, and each enemy
		// killed while the player's hero lives gives its coins; the gear of the troops trained costs coins.
		// A tournament sends its report in parts, so the units are kept from the part that starts the
		// battle (command 1).
		int level = p.storyLevel, hits = 0, boosts = 0, coins = 0;
		boolean won = false;
		String[] f = reports.isEmpty() ? new String[0] : reports.split("#");
		for (int i = 0, length; i < f.length; i += length) {
			int command = Integer.parseInt(f[i]);
			length = command == 1 ? 3 : command == 3 ? 9 : command == 4 ? 6 : command == 5 ? 1 : command == 6 ? 16 : 0;
			if (length == 0 || i + length > f.length)
				throw new Status("%invalid");
			if (command == 1 && f[i + 1].equals("2"))
				level = Integer.parseInt(f[i + 2]);
			if (command == 1)
				p.units.clear();
			int troop = command == 3 ? Integer.parseInt(f[i + 2]) : 0;
			if (troop > 0 && troop < HEALTH.length) { // troop, level, enemy (1), health left, health
				int[] unit = {troop, Integer.parseInt(f[i + 3]), Integer.parseInt(f[i + 7]), HEALTH[troop], 0};
				for (int l = 1; l < unit[1]; l++)
					unit[3] = unit[3] * 110 / 100;
				unit[4] = unit[3];
				p.units.put(f[i + 1], unit);
				for (int g = 0; unit[2] == 0 && GEAR.containsKey(troop) && g < 3; g++) {
					int gear = Integer.parseInt(f[i + 4 + g]);
					coins -= GEAR.get(troop)[g] != null && gear > (g == 0 ? 1 : 0) ? GEAR.get(troop)[g][gear - 1] : 0;
				}
			}
			int[] target = command == 4 ? p.units.get(f[i + 2]) : null;
			boolean enemys = command == 4 && (Integer.parseInt(f[i + 5]) & 4) != 0;
			hits += command == 4 && !enemys ? 1 : 0;
			if (target != null && target[3] > 0 && (target[2] == 1) == enemys) { // a heal
				target[3] = Math.min(target[4], target[3] + Integer.parseInt(f[i + 3]));
			} else if (target != null && target[3] > 0) {
				target[3] -= Integer.parseInt(f[i + 3]);
				won = target[0] == 1 || target[0] == 10 || target[0] == 11 ? !enemys : won;
				if (target[3] < 1 && target[2] == 1 && p.units.values().stream().anyMatch(u -> u[0] == 1 && u[2] == 0 && u[3] > 0))
					coins += KILL_COINS[target[0]] * target[1];
			}
			boosts += command == 5 ? 1 : 0;
		}
		if (type == 14 && !players.containsKey(p.opponent) || type == 11 && tier(level) == 0)
			throw new Status("%invalid");
		p.gems -= Math.min(p.gems, boosts * 50);
		p.coins = Math.max(0, p.coins + coins);
		if (type == 7) {
			p.trnPoints += hits;
			return hits;
		}
		if (type == 14)
			return leagueResult(p, won);
		int reward = won ? tier(level) * 5 * (level == p.story ? 4 : 1) : 0; // Battle.rewardFor
		if (won) {
			addXp(p, level == p.story ? 5 : 1);
			p.story = level == p.story ? Math.min(32, p.story + 1) : p.story;
			p.gems += reward;
		}
		return reward;
	}

	/** Ends a league battle: rating change as Battle.ratingChange; a win gives 10 gems and 1 XP. */
	int leagueResult(Player p, boolean won) {
		Player opponent = players.get(p.opponent);
		int difference = (opponent == null ? p.rating : opponent.rating) - p.rating;
		int change = won ? Math.max(0, Math.min(20, (difference + 130) / 20)) : p.rating < 50 ? 0 : Math.max(-20, Math.min(0, (difference - 130) / 20));
		change /= won && p.rating > 3500 ? (p.rating > 4500 ? 6 : p.rating > 4000 ? 4 : 2) : 1;
		p.rating = Math.max(0, p.rating + change);
		p.inLeagueBattle = false;
		p.opponent = 0;
		if (!won)
			return 0;
		addXp(p, 1);
		p.gems += 10;
		return 10;
	}

	static void addXp(Player p, int xp) {
		for (p.xp += xp; p.xp >= p.level * 10; p.level++) {
			p.xp -= p.level * 10;
			p.notes |= 512;
			p.gems += ((p.level + 1) / 5 + 1) * 10; // screen 4's reward for the new level (SaveProfile.levelBonus)
			p.coins += ((p.level + 1) / 5 + 1) * 200;
		}
	}

	/** Requests 10 and 15: N#, the top N (at most 50) as rank#id#name#level#points#, then ranks around the player. */
	String leaderboard(Player p, boolean tournament) {
		List<Player> ranked = new ArrayList<>();
		for (Player o : players.values())
			if (!tournament || tournamentPoints(o, p.trnPeriod) > 0)
				ranked.add(o);
		ranked.sort(Comparator.comparingInt(o -> -(tournament ? tournamentPoints(o, p.trnPeriod) : o.rating)));
		int top = Math.min(50, ranked.size()), me = ranked.indexOf(p);
		StringBuilder s = new StringBuilder().append(top).append('#');
		for (int i = 0; i < top; i++)
			entry(s, ranked.get(i), i, tournament ? tournamentPoints(ranked.get(i), p.trnPeriod) : ranked.get(i).rating);
		for (int i = Math.max(0, me - 10); me >= 0 && i < Math.min(ranked.size(), me + 11); i++)
			entry(s, ranked.get(i), i, tournament ? tournamentPoints(ranked.get(i), p.trnPeriod) : ranked.get(i).rating);
		return s.toString();
	}

	static void entry(StringBuilder s, Player p, int index, int points) {
		s.append(index + 1).append('#').append(p.id).append('#').append(p.name).append('#').append(p.level).append('#').append(points).append('#');
	}

	/**
	 * Request 12, for 1 energy: the known player nearest in rating (another than the last one if there is one) as
	 * energy#name#level#rating#coins#refills#5 accessory levels#, then id#level#state# per troop.
	 */
	String opponent(Player p) {
		Player best = null;
		for (Player o : players.values())
			if (o != p && (best == null || best.id == p.opponent || o.id != p.opponent && Math.abs(o.rating - p.rating) < Math.abs(best.rating - p.rating)))
				best = o;
		if (best == null)
			throw new Status("%no_opponent");
		if (p.energy < 1)
			throw new Status("%invalid");
		p.energy -= 1;
		p.opponent = best.id;
		StringBuilder s = new StringBuilder(Math.round(p.energy * 100) / 100f + "#" + best.name + "#" + best.level + "#" + best.rating + "#"
				+ best.coins + "#" + (best.level / 5 + 1) + "#");
		for (int level : best.accessories)
			s.append(level).append('#');
		for (Troop t : best.troops)
			s.append(t.id).append('#').append(t.level).append('#').append(t.state).append('#');
		return s.toString();
	}

	/** Request 18: flags#name (no closing '#'). The first name sets flag 16, the one rename after it flag 32. */
	static String rename(Player p, String name) {
		if (name.length() < 3 || name.length() > 20 || name.matches("(?s).*[#&%\"\\r\\n].*") || (p.flags & 48) == 48)
			throw new Status("%invalid");
		p.flags |= (p.flags & 16) == 0 ? 16 : 32;
		p.name = name;
		return flags(p) + "#" + name;
	}

	/** Request 22: credits a store purchase once per token; answers gems#coins#offerTimeMs#. */
	String purchase(Player p, Map<String, String> q, long now) {
		for (String key : List.of("signature", "data", "sku", "token", "store"))
			if (need(q, key).isEmpty())
				throw new Status("%invalid");
		int sku = SKUS.indexOf(q.get("sku"));
		if (sku < 0)
			throw new Status("%invalid_purchase");
		if (!tokens.add(q.get("token")))
			throw new Status("%consume");
		p.gems += GEM_FACTOR * SKU_GEMS[sku];
		if (sku >= 5) {
			p.coins += GEM_FACTOR * SKU_GEMS[sku] * 20;
			p.offerTime = now;
		}
		return p.gems + "#" + p.coins + "#" + p.offerTime + "#";
	}
}
