/* Stand-in for the platform's Achievements: the game's achievements and whether the player has each. */
package com.playjam.gamestick.databaseinterfaceservice;

import java.util.List;

public class Achievements
{
	public static class Item
	{
		private final int id, xpValue;
		private final String name, description, type, fileName, fileURL;
		boolean completed;

		Item(int id, String name, String description, String type, String fileName, String fileURL, int xpValue)
		{
			this.id = id;
			this.name = name;
			this.description = description;
			this.type = type;
			this.fileName = fileName;
			this.fileURL = fileURL;
			this.xpValue = xpValue;
		}

		public int ID() { return id; }
		public String Name() { return name; }
		public String Description() { return description; }
		public String Type() { return type; }
		public String FileName() { return fileName; }
		public String FileURL() { return fileURL; }
		public boolean isCurrentUserOwner() { return completed; }
		public int XPValue() { return xpValue; }
	}

	private final List<Item> items;

	Achievements(List<Item> items)
	{
		this.items = items;
	}

	public List<Item> GetItems()
	{
		return items;
	}
}
