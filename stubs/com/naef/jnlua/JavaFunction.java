/* Stand-in for JNLua's JavaFunction (Corona's Lua bridge is not served): a Java function that Lua can call. */
package com.naef.jnlua;

public interface JavaFunction
{
	/** Runs with its own stack, arguments at 1..n; returns how many values on top are its results. */
	int invoke(LuaState L);
}
