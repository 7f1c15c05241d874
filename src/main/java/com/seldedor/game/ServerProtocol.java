/*
 * Talks to the game server through one form-encoded POST endpoint and turns its '#'-separated text
 * replies into shared static state. startRequest runs on the caller: it moves queued battle
 * commands into the report buffer, or answers a leaderboard request from a one-minute cache, then
 * starts a thread that runs sendRequest. sendRequest builds the arguments for the request type,
 * posts them through postRequest and passes the reply through a chain of parse methods. Each parse
 * method reads fields off the front of the string and returns the rest, so the chain must follow
 * the server's field order exactly. Results reach the renderer only as events added to
 * GameRenderer.pendingEvents.
 */
package com.seldedor.game;

import android.os.Build;

import app.graphics.BillingHelper;
import app.graphics.Vec4Buffers;

import app.texture.Battle;
import app.texture.LabelInfo;
import app.texture.LeagueInfo;
import app.texture.SaveProfile;
import app.texture.Slot;
import app.texture.SpawnTable;
import app.texture.Unit;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Every member is static, so the request thread and the caller of startRequest share the same
 * fields.
 */
public final class ServerProtocol {
	/**
	 * Server-adjusted time of the last reply that refreshed the player's profile.
	 */
	public static long lastReceiveTime = 0;
	/**
	 * Server-adjusted time of the last tournament leaderboard reply; startRequest compares against
	 * it for its 60-second cache.
	 */
	public static long trnLeaderboardTime = 0;
	public static long leagueLeaderboardTime = 0;
	/**
	 * Filled from each reply by parseProfile and parsePlayerState.
	 */
	public static SaveProfile playerState = new SaveProfile();
	public static LeagueInfo leagueInfo = new LeagueInfo();
	/**
	 * Changed only by parseStatusMessage, and only for an error keyword it recognises.
	 */
	public static int statusCode = 1;
	/**
	 * Set before the post, so it names the request that failed when the post fails.
	 */
	public static int lastRequestType;
	/**
	 * Filled by parseNotice; when the count is 0 the other notice fields keep their previous
	 * values.
	 */
	public static Vec4Buffers notice = new Vec4Buffers(1);
	public static int packageId;
	/**
	 * Sent as a troop id for request types 3 to 5, then replaced with the kind the server returns.
	 */
	public static int unitKind;
	public static int lastTournamentRank;
	public static int lastTournamentReward;
	public static int featureFlags;
	public static int retryCount;
	/**
	 * Tournament time read by parseTournamentInfo; getResetTime measures its offsets from this
	 * value.
	 */
	public static long baseTime;
	public static String attackTypes;
	public static String attackLevels;
	public static int prizeFactor;
	/**
	 * Rebuilt from scratch by parsePlayerState on every profile reply.
	 */
	public static ArrayList<Slot> heroes = new ArrayList<>();
	public static boolean requestPending;
	public static long localTimestamp;
	public static long currentLocalTime;
	public static long requestStartTime;
	/**
	 * Paired with localTimestamp in parseTimestamp so getAdjustedTime can project server time
	 * forward.
	 */
	public static long serverTimestamp;
	public static ArrayList<LabelInfo> trnTopEntries = new ArrayList<>();
	public static ArrayList<LabelInfo> trnOtherEntries = new ArrayList<>();
	public static ArrayList<LabelInfo> leagueTopEntries = new ArrayList<>();
	public static ArrayList<LabelInfo> leagueOtherEntries = new ArrayList<>();
	/**
	 * Battle commands joined with '#' by enqueueCommand, waiting for a report request.
	 */
	public static String queuedCommands = "";
	/**
	 * The commands a report request sends; startRequest fills it and sendRequest empties it once a
	 * reply arrives.
	 */
	public static String pendingReports = "";
	// The server's host[:port]; -Dserver.host=127.0.0.1:18443 points the game at stubs/GameServer.java.
	public static String host = System.getProperty("server.host", "www.game-server.example");

	/**
	 * Runs on the thread that startRequest starts and blocks on the network. It reports its
	 * outcome only through pendingEvents.
	 */
	public static void sendRequest(int type) {
		try {
			// Every request carries these base arguments; the rest depends on the type.
			String args = "s2_code=S2_CODE_PLACEHOLDER&req_type=" + type + "&version=10";
			// Types 19 and 20 have no profile id yet. Type 19 sends its own uid, taken from the
			// prompt input.
			if (type > 1 && type != 19 && type != 20)
				args += "&id=" + Battle.profile.profileId + "&uid=" + URLEncoder.encode(Battle.profile.playerName, "UTF-8");
			if (type == 3 || type == 4 || type == 5)
				args += "&c_type=" + Unit.getTroopId(unitKind);
			else if (type == 6) args += "&a_types=" + attackTypes + "&a_levels=" + attackLevels;
			else if (type == 7 || type == 11 || type == 14)
				args += "&reports=" + pendingReports;
			else if (type == 16) args += "&s_level=" + ScreenDrawer.storyLevel;
			else if (type == 19) args += "&uid=" + URLEncoder.encode(ScreenDrawer.promptInput, "UTF-8");
			else if (type == 21) args += "&package=" + packageId;
			else if (type == 22) args += buildPurchaseParams();
			else if (type == 18) args += "&new_name=" + URLEncoder.encode(ScreenDrawer.promptInput, "UTF-8");
			lastRequestType = type;
			String response = postRequest(args);
			// Cleared only after postRequest has returned a reply, even if the reply is an error.
			// If the post throws, the reports stay, and startRequest sends them again on the next
			// report request.
			if (type == 7 || type == 11 || type == 14) {
				pendingReports = "";
			}
			// An error reply skips all parsing and leaves retryCount unchanged.
			if (parseStatusMessage(response)) {
				GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_SITUATION);
				return;
			}
			switch (type) {
				case 1:
					// The order is server header, timestamp, id and name, flags, tournament info,
					// profile, then player state. parseTournamentInfo reads the flags bit that
					// parseFlags has just stored, so those two calls can't swap.
					parsePlayerState(parseProfile(parseTournamentInfo(parseFlags(parseHeader(parseTimestamp(parseServerHeader(response)), Battle.profile, true), Battle.profile)), playerState), playerState);
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_SAVE_PROFILE);
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_DATA_RECEIVED);
					break;
				case 2:
				case 8:
				case 9:
				case 13:
				case 16:
				case 19:
					SaveProfile pl = Battle.profile;
					int oldProfileId = pl.profileId;
					// A type 19 reply starts with the player name and a '#' before the usual
					// fields.
					if (type == 19) {
						int idx = response.indexOf(35, 0);
						pl.playerName = response.substring(0, idx);
						response = response.substring(idx + 1, response.length());
					}
					// Here the header carries only the profile id; the nickname follows as its own
					// field.
					response = parseHeader(parseTimestamp(parseServerHeader(response)), Battle.profile, false);
					pl = Battle.profile;
					int idx = response.indexOf(35, 0);
					pl.nickname = response.substring(0, idx);
					response = parseFlags(response.substring(idx + 1, response.length()), Battle.profile);
					// This call has to come after parseFlags, because it checks
					// Battle.profile.flags to decide how many fields to read.
					response = parseTournamentInfo(response);
					response = parseNotice(response);
					parsePlayerState(parseProfile(response, playerState), playerState);
					lastReceiveTime = getAdjustedTime();
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_DATA_RECEIVED);
					// A save is requested only when the server returned a different profile id,
					// for example one assigned to a new player.
					if (oldProfileId != Battle.profile.profileId)
						GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_SAVE_PROFILE);
					break;
				case 3:
				case 4:
				case 5:
					response = parseTimestamp(response);
					// The reply gives a troop id, which is turned back into a kind with
					// Unit.getKindForTroop.
					int sep = response.indexOf(35, 0);
					unitKind = Unit.getKindForTroop(Integer.parseInt(response.substring(0, sep)));
					response = parseProfile(parseFlags(response.substring(sep + 1, response.length()), Battle.profile), playerState);
					parsePlayerState(response, playerState);
					lastReceiveTime = getAdjustedTime();
					if (type == 3)
						GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_UPGRADE_RECEIVED);
					else if (type == 4)
						GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_TROOP_FINISHED);
					else if (type == 5)
						GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_TROOP_UNLOCKED);
					break;
				case 6:
					response = parseProfile(parseFlags(parseTimestamp(response), Battle.profile), playerState);
					parsePlayerState(response, playerState);
					lastReceiveTime = getAdjustedTime();
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_HERO_ACCESSORY_BOUGHT);
					break;
				case 7:
				case 11:
				case 14:
					// Only the first field, read into packageId, is used; the rest of the reply is
					// ignored.
					int idx1 = response.indexOf(35, 0);
					packageId = Integer.parseInt(response.substring(0, idx1));
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_BATTLE_RESULT);
					break;
				case 10:
					parseLeaderboard(response, trnTopEntries, trnOtherEntries);
					trnLeaderboardTime = getAdjustedTime();
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_TRN_LEADERBOARD_RECEIVED);
					break;
				case 12:
					parseLeagueOpponent(response, playerState);
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_OPPONENT_RECEIVED);
					break;
				case 15:
					parseLeaderboard(response, leagueTopEntries, leagueOtherEntries);
					leagueLeaderboardTime = getAdjustedTime();
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_LEAGUE_LEADERBOARD_RECEIVED);
					break;
				case 17:
				case 21:
					response = parseProfile(parseFlags(parseTimestamp(response), Battle.profile), playerState);
					parsePlayerState(response, playerState);
					lastReceiveTime = getAdjustedTime();
					if (type == 17)
						GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_DATA_RECEIVED);
					else
						GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_COIN_PURCHASED);
					break;
				case 18:
					SaveProfile prof = Battle.profile;
					// The reply is the flags value, a '#', and then the nickname running to the
					// end of the string.
					int idx2 = response.indexOf(35, 0);
					prof.flags = Integer.parseInt(response.substring(0, idx2));
					prof.nickname = response.substring(idx2 + 1, response.length());
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_NAME_CHANGED);
					break;
				case 20:
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_NETWORK_OK);
					break;
				case 22:
					parseCounters(response, Battle.profile);
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_PURCHASE_DONE);
					break;
			}
			// Reached only after the whole reply has been parsed without an exception.
			retryCount = 0;
		} catch (EOFException ex) {
			sendRequest(type);
		} catch (Exception ex) {
			GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_CONNECTION_ERROR);
		}
	}

	/**
	 * Joins commands with '#'. For example "1#2#5" followed by "4#7#9#30#1#0" gives
	 * "1#2#5#4#7#9#30#1#0".
	 */
	public static void enqueueCommand(String cmd) {
		if (queuedCommands.length() > 0)
			queuedCommands += "#" + cmd;
		else
			queuedCommands = cmd;
	}

	// Server errors start with '%'; known ones set the status code, all of them return true.
	public static boolean parseStatusMessage(String msg) {
		// 37 is the code of '%'. Only a '%' in first place counts as an error; an empty reply
		// gives -1 and is treated as data.
		if (msg.indexOf(37) != 0)
			return false;
		int status;
		// Matches the whole reply, so any text after the keyword falls through to default.
		switch (msg) {
			case "%consume":
				status = 9;
				break;
			case "%not_found":
				status = 4;
				break;
			case "%invalid":
				status = 5;
				break;
			case "%update":
				status = 2;
				break;
			case "%maintenance":
				status = 3;
				break;
			case "%banned":
				status = 6;
				break;
			case "%tournament_time":
				status = 8;
				break;
			case "%invalid_purchase":
				status = 10;
				break;
			case "%db_connect":
				status = 3;
				break;
			case "%no_opponent":
				status = 7;
				break;
			// An unrecognised '%' reply still stops parsing, but statusCode keeps its old value.
			default:
				return true;
		}
		statusCode = status;
		return true;
	}

	/**
	 * Command 3 carries the troop id, four levels, an enemy flag of 0 or 1, and the side's energy
	 * cast to int, which drops any fraction.
	 */
	public static void queueSpawnCommand(int kind, int unitId, int level, int mainLevel, int offhandLevel, int accessoryLevel, boolean isEnemy) {
		int energy = (int) (isEnemy ? SpawnTable.aiEnergy : Battle.playerEnergy);
		enqueueCommand("3#" + unitId + "#" + Unit.getTroopId(kind) + "#" + level + "#" + mainLevel + "#" + offhandLevel + "#" + accessoryLevel + "#" + (isEnemy ? 1 : 0) + "#" + energy);
	}

	/**
	 * Adds the local time elapsed since the last reply to the server timestamp. With
	 * serverTimestamp 1,000,000, localTimestamp 500,000 and currentLocalTime 560,000, the result
	 * is 1,060,000.
	 */
	public static long getAdjustedTime() {
		return currentLocalTime - localTimestamp + serverTimestamp;
	}

	public static void queueHitCommand(int sourceId, int targetId, int amount, int rate, int flags) {
		enqueueCommand("4#" + sourceId + "#" + targetId + "#" + amount + "#" + rate + "#" + flags);
	}

	/**
	 * URL-encodes each billing value in UTF-8 and appends the store argument unchanged.
	 */
	public static String buildPurchaseParams() throws UnsupportedEncodingException {
		SaveProfile pl = Battle.profile;
		return "&signature=" + URLEncoder.encode(BillingHelper.developerPayload, "UTF-8") +
				"&data=" + URLEncoder.encode(BillingHelper.purchaseData, "UTF-8") +
				"&sku=" + URLEncoder.encode(BillingHelper.productId, "UTF-8") +
				"&token=" + URLEncoder.encode(BillingHelper.purchaseToken, "UTF-8") +
				"&store=myket";
	}

	/**
	 * Id 1 returns baseTime itself. Id 2 adds 12*60*60*1000 = 43,200,000 ms, which is 12 hours.
	 * Any other id returns 0.
	 */
	public static long getResetTime(int id) {
		switch (id) {
			case 1:
				return baseTime;
			case 2:
				return baseTime + 12 * 60 * 60 * 1000;
			default:
				return 0;
		}
	}

	/**
	 * Always reads the profile id. The name is read only when useName is true; otherwise
	 * result.playerName keeps its old value.
	 */
	public static String parseHeader(String data, SaveProfile result, boolean useName) {
		int idx = data.indexOf(35, 0);
		result.profileId = Integer.parseInt(data.substring(0, idx));
		int prev = idx + 1;
		if (!useName) return data.substring(prev);
		idx = data.indexOf(35, prev);
		result.playerName = data.substring(prev, idx);
		return data.substring(idx + 1);
	}

	/**
	 * Reads five fields from pos, each ending in '#', and returns the index just after the last
	 * '#'. For example, with "3#41#ann#12#900#" at pos 0 it stores rank 3, id 41, text "ann",
	 * level 12 and points 900, and returns 16.
	 */
	public static int parseLeaderboardEntry(String data, int pos, LabelInfo entry) {
		int idx = data.indexOf(35, pos);
		entry.rank = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		entry.playerId = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		entry.text = data.substring(pos, idx);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		entry.level = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		entry.points = Integer.parseInt(data.substring(pos, idx));
		return idx + 1;
	}

	/**
	 * Both lists are cleared first, so a reply with a count of 0 leaves them empty. The first
	 * count entries go to topList and any entries after them go to otherList.
	 */
	public static void parseLeaderboard(String src, ArrayList<LabelInfo> topList, ArrayList<LabelInfo> otherList) {
		topList.clear();
		otherList.clear();
		int idx = src.indexOf(35, 0);
		int count = Integer.parseInt(src.substring(0, idx));
		if (count == 0)
			return;
		int pos = idx + 1;
		for (int i = 0; i < count; i++) {
			LabelInfo entry = new LabelInfo();
			pos = parseLeaderboardEntry(src, pos, entry);
			topList.add(entry);
		}
		// The reply ended with the top entries.
		if (pos >= src.length()) return;
		// The loop stops only when pos reaches the end of the string, so every entry, including
		// the last, must end with '#'.
		do {
			LabelInfo entry = new LabelInfo();
			pos = parseLeaderboardEntry(src, pos, entry);
			otherList.add(entry);
		} while (pos < src.length());
	}

	/**
	 * The first field sets the energy of the SaveProfile passed in; the next ten fields go to
	 * leagueInfo. The remainder is a list of hero entries without times, read until the string
	 * runs out.
	 */
	public static void parseLeagueOpponent(String data, SaveProfile pl) {
		int idx = data.indexOf(35, 0);
		pl.energy = Float.parseFloat(data.substring(0, idx));
		int pos = idx + 1;
		idx = data.indexOf(35, pos);
		leagueInfo.name = data.substring(pos, idx);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		leagueInfo.level = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		leagueInfo.rating = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		leagueInfo.gearBudget = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		leagueInfo.energyRefills = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		leagueInfo.heroMain = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		leagueInfo.heroOffhand = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		leagueInfo.heroAccessory = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		leagueInfo.companionMain = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		leagueInfo.companionAccessory = Integer.parseInt(data.substring(pos, idx));
		leagueInfo.heroes.clear();
		String rest = data.substring(idx + 1, data.length());
		while (rest.length() > 0) {
			Slot slot = new Slot();
			rest = parseHeroEntry(rest, slot, false);
			leagueInfo.heroes.add(slot);
		}
	}

	/**
	 * Reads a fixed run of '#'-terminated fields and returns everything after the last one. Some
	 * positions are passed over without being stored, so the count of fields must match the server
	 * exactly, or every later field shifts.
	 */
	public static String parseProfile(String data, SaveProfile result) {
		int idx = data.indexOf(35, 0);
		result.level = Integer.parseInt(data.substring(0, idx));
		int pos = idx + 1;
		idx = data.indexOf(35, pos);
		result.wins = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		result.losses = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		result.coins = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		result.gems = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		result.kills = Integer.parseInt(data.substring(pos, idx));
		// Passes over the field between kills and difficulty.
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		result.difficulty = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		result.energy = Float.parseFloat(data.substring(pos, idx));
		// Passes over four fields between energy and retries.
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		result.retries = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		result.playTime = Long.parseLong(data.substring(pos, idx));
		// Passes over the seven fields after playTime; the remainder starts with the player state.
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		return data.substring(idx + 1, data.length());
	}

	/**
	 * Reads coins, gems and play time. The play time must also end with '#', otherwise indexOf
	 * returns -1 and substring throws.
	 */
	public static void parseCounters(String data, SaveProfile result) {
		int idx = data.indexOf(35, 0);
		result.coins = Integer.parseInt(data.substring(0, idx));
		int pos = idx + 1;
		idx = data.indexOf(35, pos);
		result.gems = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		result.playTime = Long.parseLong(data.substring(pos, data.indexOf(35, pos)));
	}

	/**
	 * A count of 0 means no notice, and only the count field is consumed. Otherwise two more text
	 * fields follow.
	 */
	public static String parseNotice(String data) {
		int idx = data.indexOf(35, 0);
		notice.count = Integer.parseInt(data.substring(0, idx));
		int pos = idx;
		if (notice.count == 0)
			return data.substring(pos + 1, data.length());
		idx = data.indexOf(35, pos + 1);
		notice.floats = data.substring(pos + 1, idx);
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		notice.bytes = data.substring(pos, idx);
		pos = idx + 1;
		return data.substring(pos, data.length());
	}

	/**
	 * Reads three numbers: the feature flags and two billing codes kept on BillingHelper.
	 */
	public static String parseServerHeader(String data) {
		int idx = data.indexOf(35, 0);
		featureFlags = Integer.parseInt(data.substring(0, idx));
		int pos = idx + 1;
		idx = data.indexOf(35, pos);
		BillingHelper.billingRequestCode = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		idx = data.indexOf(35, pos);
		BillingHelper.purchaseRequestCode = Integer.parseInt(data.substring(pos, idx));
		pos = idx + 1;
		return data.substring(pos);
	}

	/**
	 * Stores the flags on the given profile. parseTournamentInfo depends on them when they belong
	 * to Battle.profile.
	 */
	public static String parseFlags(String data, SaveProfile result) {
		int idx = data.indexOf(35, 0);
		result.flags = Integer.parseInt(data.substring(0, idx));
		return data.substring(idx + 1, data.length());
	}

	/**
	 * Records the server time together with the local clock at the moment of reading, which
	 * getAdjustedTime uses as its pair.
	 */
	public static String parseTimestamp(String data) {
		int idx = data.indexOf(35);
		serverTimestamp = Long.parseLong(data.substring(0, idx));
		localTimestamp = System.currentTimeMillis();
		idx++;
		return data.substring(idx, data.length());
	}

	/**
	 * Always reads baseTime and prizeFactor. When bit 4 of Battle.profile.flags is set it also
	 * reads the last tournament rank and reward, so the flags must already be parsed for this
	 * reply.
	 */
	public static String parseTournamentInfo(String data) {
		int idx = data.indexOf(35);
		baseTime = Long.parseLong(data.substring(0, idx));
		int pos = idx + 1;
		idx = data.indexOf(35, pos);
		prizeFactor = Integer.parseInt(data.substring(pos, idx));
		if ((Battle.profile.flags & 4) > 0) {
			pos = idx + 1;
			idx = data.indexOf(35, pos);
			lastTournamentRank = Integer.parseInt(data.substring(pos, idx));
			pos = idx + 1;
			idx = data.indexOf(35, pos);
			lastTournamentReward = Integer.parseInt(data.substring(pos, idx));
		}
		// idx points at the '#' after the last field read, so the remainder starts just past it.
		idx++;
		return data.substring(idx);
	}

	/**
	 * Reads id, count and level, and when hasTimes is true also start and end times. The final
	 * field of the final entry may have no trailing '#': sep is then -1, the field runs to the end
	 * of the string, and "" is returned so callers stop looping. For example, "5#2#7" without
	 * times gives id 5, count 2, level 7 and returns "".
	 */
	public static String parseHeroEntry(String data, Slot hero, boolean hasTimes) {
		int start = data.indexOf(35, 0);
		hero.id = Integer.parseInt(data.substring(0, start));
		start++;
		int sep = data.indexOf(35, start);
		hero.count = Integer.parseInt(data.substring(start, sep));
		start = sep + 1;
		sep = data.indexOf(35, start);
		if (!hasTimes) {
			if (sep == -1) {
				hero.level = Integer.parseInt(data.substring(start, data.length()));
				return "";
			}
			hero.level = Integer.parseInt(data.substring(start, sep));
			return data.substring(sep + 1, data.length());
		}
		hero.level = Integer.parseInt(data.substring(start, sep));
		start = sep + 1;
		sep = data.indexOf(35, start);
		hero.startTime = Long.parseLong(data.substring(start, sep));
		start = sep + 1;
		sep = data.indexOf(35, start);
		if (sep == -1) {
			hero.endTime = Long.parseLong(data.substring(start, data.length()));
			return "";
		}
		hero.endTime = Long.parseLong(data.substring(start, sep));
		return data.substring(sep + 1, data.length());
	}

	/**
	 * Five equipment fields come first. The rest is a list of timed hero entries that replaces the
	 * static heroes list.
	 */
	public static void parsePlayerState(String data, SaveProfile result) {
		int sep = data.indexOf(35, 0);
		result.heroMain = Integer.parseInt(data.substring(0, sep));
		int start = sep + 1;
		sep = data.indexOf(35, start);
		result.heroOffhand = Integer.parseInt(data.substring(start, sep));
		start = sep + 1;
		sep = data.indexOf(35, start);
		result.heroAccessory = Integer.parseInt(data.substring(start, sep));
		start = sep + 1;
		sep = data.indexOf(35, start);
		result.companionMain = Integer.parseInt(data.substring(start, sep));
		start = sep + 1;
		sep = data.indexOf(35, start);
		result.companionAccessory = Integer.parseInt(data.substring(start, sep));
		heroes.clear();
		String rest = data.substring(sep + 1, data.length());
		// Ends when parseHeroEntry returns an empty remainder.
		while (rest.length() > 0) {
			Slot hero = new Slot();
			rest = parseHeroEntry(rest, hero, true);
			heroes.add(hero);
		}
	}

	/**
	 * Posts the body and returns the whole reply. Both branches do the same work and differ only
	 * in the scheme.
	 */
	public static String postRequest(String body) throws IOException {
		// HTTPS on API 24 and above, plain HTTP below
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			HttpsURLConnection conn = (HttpsURLConnection) (new URL("https://" + host + "/s2_main.php").openConnection());
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// The fixed length is the body's character count, which equals its byte count only
			// while the body is ASCII.
			conn.setFixedLengthStreamingMode(body.length());
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(body);
			out.close();
			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine removes line terminators, so a reply of several lines is returned joined
			// into one string.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			String result = sb.toString();
			conn.disconnect();
			return result;
		} else {
			HttpURLConnection conn = (HttpURLConnection) (new URL("http://" + host + "/s2_main.php").openConnection());
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length());
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(body);
			out.close();
			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			String result = sb.toString();
			conn.disconnect();
			return result;
		}
	}

	/**
	 * Runs on the caller. It sets the request flags and may answer from a cache; in every other
	 * case it hands the request to a new thread.
	 */
	public static void startRequest(int type) {
		requestPending = true;
		requestStartTime = getAdjustedTime();
		switch (type) {
			case 7:
			case 11:
			case 14:
				// The queue moves into pendingReports only when no earlier reports are still
				// waiting. Otherwise the unsent reports are retried first, and new commands stay
				// queued.
				if (pendingReports.length() == 0) {
					pendingReports = queuedCommands;
					queuedCommands = "";
				}
				break;
			case 10:
				// If the last leaderboard is less than 60000 ms (one minute) old, the received
				// event is posted again with the cached lists and nothing is sent.
				if (getAdjustedTime() - trnLeaderboardTime < 60000) {
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_TRN_LEADERBOARD_RECEIVED);
					return;
				}
				break;
			case 15:
				if (getAdjustedTime() - leagueLeaderboardTime < 60000) {
					GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_LEAGUE_LEADERBOARD_RECEIVED);
					return;
				}
				break;
		}
		new Thread(() -> sendRequest(type)).start();
	}

	/**
	 * Command 1 starts a battle record with the mode code and the story level.
	 */
	public static void queueBattleStartCommand(int modeCode, int storyLevel) {
		enqueueCommand("1#" + modeCode + "#" + storyLevel);
	}
}
