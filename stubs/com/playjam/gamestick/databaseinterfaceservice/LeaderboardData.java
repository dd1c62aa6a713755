/* Stand-in for the platform's LeaderboardData: leaderboard entries as the game server answers them. */
package com.playjam.gamestick.databaseinterfaceservice;

import java.util.List;

public class LeaderboardData
{
	public static class Entry
	{
		private final int avatarID, score, position;
		private final String name;

		Entry(int avatarID, String name, int score, int position)
		{
			this.avatarID = avatarID;
			this.name = name;
			this.score = score;
			this.position = position;
		}

		public int AvatarID() { return avatarID; }
		public String Name() { return name; }
		public int Score() { return score; }
		public int Position() { return position; }
	}

	private final List<Entry> entries;

	LeaderboardData(List<Entry> entries)
	{
		this.entries = entries;
	}

	public List<Entry> GetEntries()
	{
		return entries;
	}
}
