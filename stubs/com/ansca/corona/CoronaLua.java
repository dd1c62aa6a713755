/* Stand-in for Corona's CoronaLua helpers: listeners and registry references. */
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua
{
	private CoronaLua()
	{
	}

	/** A function, or a table with a method named after the event, is a listener. */
	public static boolean isListener(LuaState L, int index, String eventName)
	{
		if (L.type(index) == LuaType.FUNCTION)
			return true;
		if (L.type(index) != LuaType.TABLE)
			return false;
		L.getField(index, eventName);
		boolean method = L.type(-1) == LuaType.FUNCTION;
		L.pop(1);
		return method;
	}

	public static int newRef(LuaState L, int index)
	{
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref)
	{
		L.unref(LuaState.REGISTRYINDEX, ref);
	}
}
