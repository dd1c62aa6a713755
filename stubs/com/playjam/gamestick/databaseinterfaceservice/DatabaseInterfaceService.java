/*
 * Stand-in for the platform's DatabaseInterfaceService: a plain in-memory game server and billing
 * service for one signed-in player. Each saved score is an entry of that player; saved state is
 * kept and loaded back; a small catalogue of achievements and of items for sale. Purchases always
 * answer unpaid: only markPurchased, which nothing but a test calls, makes an item purchased.
 * Each request is answered through the response interface before the call returns.
 */
package com.playjam.gamestick.databaseinterfaceservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatabaseInterfaceService
{
	public enum Request
	{
		LeaderBoard_GetTop50, LeaderBoard_GetRange, LeaderBoard_GetNearest, LeaderBoard_SaveScore,
		Game_SaveState, Game_LoadState, Achievement_GetAllAchievements, Achievement_SetAchievementComplete,
		Analytics_GameEvent, InAppPurchase_GetPurchasedItems, InAppPurchase_GetItemsForPurchase,
		InAppPurchase_PurchaseItem, InAppPurchase_GetPurchasedItemURL
	}

	public interface IJavaDatabaseInterfaceResponse
	{
		void Achievement_GetAllAchievements_Response(Achievements achievements, int ID);
		void Achievement_SetAchievementComplete_Response(int ID);
		void Analytics_GameEvent_Response(int ID);
		void Game_LoadState_Response(InputStream input, int ID);
		void Game_SaveState_Response(int ID);
		void InAppPurchase_GetItemsForPurchase_Response(AppItems items, int ID);
		void InAppPurchase_GetPurchasedItemURL_Response(String url, int ID);
		void InAppPurchase_GetPurchasedItems_Response(AppItems items, int ID);
		void InAppPurchase_PurchaseItem_Response(boolean response, int ID);
		void LeaderBoard_GetNearest_Response(LeaderboardData data, int ID);
		void LeaderBoard_GetRange_Response(LeaderboardData data, int ID);
		void LeaderBoard_GetTop50_Response(LeaderboardData data, int ID);
		void LeaderBoard_SaveScore_Response(int ID);
		void DatabaseRequestFailed(Request request, String message, String extra, int ID);
	}

	private static final String PLAYER = "Player";
	private static final int PLAYER_AVATAR = 1;
	private static final String PURCHASES = "gamestick_purchases";

	private final Context context;
	private final IJavaDatabaseInterfaceResponse response;
	private final List<Integer> scores = new ArrayList<Integer>();
	private final List<String> gameEvents = new ArrayList<String>();
	private byte[] state;
	private final List<Achievements.Item> achievements = Arrays.asList(
			new Achievements.Item(1, "First Steps", "Finish the first level", "bronze", "first.png", "achievements/first.png", 10),
			new Achievements.Item(2, "High Flyer", "Score 1000 points", "silver", "flyer.png", "achievements/flyer.png", 25),
			new Achievements.Item(3, "Completist", "Finish every level", "gold", "all.png", "achievements/all.png", 50));
	private final List<AppItems.AppItem> forSale = Arrays.asList(
			new AppItems.AppItem("1", "Extra Lives", "Five more lives", "0.99", "USD"),
			new AppItems.AppItem("2", "Level Pack", "Ten new levels", "2.99", "USD"));

	public DatabaseInterfaceService(Context context, IJavaDatabaseInterfaceResponse response)
	{
		this.context = context;
		this.response = response;
	}

	/** Marks an item purchased for the app; nothing but a test calls it. */
	public static void markPurchased(Context context, String itemID)
	{
		SharedPreferences prefs = context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE);
		Set<String> ids = new HashSet<String>(prefs.getStringSet(PURCHASES, new HashSet<String>()));
		ids.add(itemID);
		prefs.edit().putStringSet(PURCHASES, ids).commit();
	}

	private Set<String> purchased()
	{
		return context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).getStringSet(PURCHASES, new HashSet<String>());
	}

	/** Save indices, best score first; saves of equal scores keep their order. */
	private List<Integer> ranking()
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < scores.size(); i++)
			order.add(i);
		order.sort((a, b) -> scores.get(b) - scores.get(a));
		return order;
	}

	/** The entries at positions first..last that exist. */
	private LeaderboardData positions(int first, int last)
	{
		List<Integer> order = ranking();
		List<LeaderboardData.Entry> entries = new ArrayList<LeaderboardData.Entry>();
		for (int p = Math.max(first, 1); p <= Math.min(last, order.size()); p++)
			entries.add(new LeaderboardData.Entry(PLAYER_AVATAR, PLAYER, scores.get(order.get(p - 1)), p));
		return new LeaderboardData(entries);
	}

	public void LeaderBoard_SaveScore(int score, int requestID)
	{
		scores.add(score);
		response.LeaderBoard_SaveScore_Response(requestID);
	}

	public void LeaderBoard_GetTop50(int requestID)
	{
		response.LeaderBoard_GetTop50_Response(positions(1, 50), requestID);
	}

	public void LeaderBoard_GetRange(int start, int count, int requestID)
	{
		response.LeaderBoard_GetRange_Response(positions(start, start + count - 1), requestID);
	}

	/** Two positions above to two below the player's latest saved score. */
	public void LeaderBoard_GetNearest(int requestID)
	{
		if (scores.isEmpty()) {
			response.DatabaseRequestFailed(Request.LeaderBoard_GetNearest, "No score saved", "", requestID);
			return;
		}
		int position = ranking().indexOf(scores.size() - 1) + 1;
		response.LeaderBoard_GetNearest_Response(positions(position - 2, position + 2), requestID);
	}

	public void Game_SaveState(byte[] data, int requestID)
	{
		state = data.clone();
		response.Game_SaveState_Response(requestID);
	}

	/** Answers null when nothing is saved. */
	public void Game_LoadState(int requestID)
	{
		response.Game_LoadState_Response(state == null ? null : new ByteArrayInputStream(state), requestID);
	}

	public void Achievement_GetAllAchievements(int requestID)
	{
		response.Achievement_GetAllAchievements_Response(new Achievements(achievements), requestID);
	}

	public void Achievement_SetAchievementComplete(String achievementID, int requestID)
	{
		for (Achievements.Item item : achievements) {
			if (String.valueOf(item.ID()).equals(achievementID)) {
				item.completed = true;
				response.Achievement_SetAchievementComplete_Response(requestID);
				return;
			}
		}
		response.DatabaseRequestFailed(Request.Achievement_SetAchievementComplete, "Unknown achievement", achievementID, requestID);
	}

	public void Analytics_GameEvent(String event, int requestID)
	{
		if (event.isEmpty()) {
			response.DatabaseRequestFailed(Request.Analytics_GameEvent, "Empty event name", event, requestID);
			return;
		}
		gameEvents.add(event);
		response.Analytics_GameEvent_Response(requestID);
	}

	public void InAppPurchase_GetItemsForPurchase(int requestID)
	{
		response.InAppPurchase_GetItemsForPurchase_Response(new AppItems(forSale), requestID);
	}

	private AppItems.AppItem item(String itemID)
	{
		for (AppItems.AppItem item : forSale)
			if (item.ID().equals(itemID))
				return item;
		return null;
	}

	/** The billing stand-in takes no payment, so every known item answers unpaid. */
	public void InAppPurchase_PurchaseItem(String itemID, int requestID)
	{
		if (item(itemID) == null)
			response.DatabaseRequestFailed(Request.InAppPurchase_PurchaseItem, "Unknown item", itemID, requestID);
		else
			response.InAppPurchase_PurchaseItem_Response(false, requestID);
	}

	public void InAppPurchase_GetPurchasedItems(int requestID)
	{
		List<AppItems.AppItem> owned = new ArrayList<AppItems.AppItem>();
		for (AppItems.AppItem item : forSale)
			if (purchased().contains(item.ID()))
				owned.add(item);
		response.InAppPurchase_GetPurchasedItems_Response(new AppItems(owned), requestID);
	}

	public void InAppPurchase_GetPurchasedItemURL(String itemID, int requestID)
	{
		if (item(itemID) != null && purchased().contains(itemID))
			response.InAppPurchase_GetPurchasedItemURL_Response("http://localhost/items/" + itemID, requestID);
		else
			response.DatabaseRequestFailed(Request.InAppPurchase_GetPurchasedItemURL, "Item not purchased", itemID, requestID);
	}
}
