/*
 * Stand-in for Corona's CoronaRuntime: owns the Lua state and makes require "plugin.NAME" create
 * plugin.NAME.LuaLoader and invoke it with the module name at index 1.
 */
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime
{
	private final LuaState luaState;

	CoronaRuntime(LuaState L)
	{
		luaState = L;
		L.load("local loader = ...\n"
				+ "table.insert(package.searchers, 2, function(name)\n"
				+ "  if name:find('^plugin%.') then return loader end\n"
				+ "end)", "=corona");
		L.pushJavaFunction(state -> {
			try {
				Class<?> loader = Class.forName(state.toString(1) + ".LuaLoader");
				return ((JavaFunction) loader.getDeclaredConstructor().newInstance()).invoke(state);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e.toString());
			}
		});
		L.call(1, 0);
	}

	public LuaState getLuaState()
	{
		return luaState;
	}
}
