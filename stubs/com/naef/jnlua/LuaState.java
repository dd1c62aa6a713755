/*
 * Stand-in for JNLua's LuaState (Corona's Lua bridge is not served). It keeps a JNLua-style value
 * stack and hands the Lua work on to LuaJ. A Java function called from Lua gets a stack of its own
 * holding its arguments at 1..n, and its top n values are its results.
 */
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState
{
	public static final int REGISTRYINDEX = -10000;

	/**
	 * These globals come with LuaJ's standard libraries already open, while a new JNLua LuaState
	 * has none until openLibs is called.
	 */
	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private List<LuaValue> stack = new ArrayList<LuaValue>();
	private int nextRef = 1;

	private LuaValue value(int index)
	{
		if (index == REGISTRYINDEX)
			return registry;
		int i = index > 0 ? index - 1 : stack.size() + index;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private LuaValue popValue()
	{
		return stack.remove(stack.size() - 1);
	}

	private LuaValue function(final JavaFunction f)
	{
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args)
			{
				List<LuaValue> callers = stack;
				stack = new ArrayList<LuaValue>();
				for (int i = 1; i <= args.narg(); i++)
					stack.add(args.arg(i));
				try {
					int n = f.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e.getMessage());
				} finally {
					stack = callers;
				}
			}
		};
	}

	/** Compiles a chunk and pushes it as a function. */
	public void load(String chunk, String chunkName)
	{
		stack.add(globals.load(chunk, chunkName));
	}

	/** Creates a table holding the functions under their names and leaves it on the stack. */
	public void register(String moduleName, NamedJavaFunction[] functions)
	{
		// moduleName is ignored and the table is only pushed, while JNLua's register also records
		// the module under that name.
		LuaTable module = new LuaTable();
		for (NamedJavaFunction f : functions)
			module.set(f.getName(), function(f));
		stack.add(module);
	}

	public void pushJavaFunction(JavaFunction f)
	{
		stack.add(function(f));
	}

	public LuaType type(int index)
	{
		return LuaType.values()[value(index).type()];
	}

	public void checkType(int index, LuaType type)
	{
		if (type(index) != type)
			throw new LuaError("bad argument #" + index + " (" + type.displayText() + " expected, got "
					+ type(index).displayText() + ")");
	}

	public String toString(int index)
	{
		LuaValue v = value(index);
		return v.isstring() ? v.tojstring() : null;
	}

	public double toNumber(int index)
	{
		LuaValue n = value(index).tonumber();
		return n.isnil() ? 0 : n.todouble();
	}

	public boolean toBoolean(int index)
	{
		return value(index).toboolean();
	}

	public void getField(int index, String key)
	{
		stack.add(value(index).get(key));
	}

	public void setField(int index, String key)
	{
		LuaValue table = value(index);
		table.set(key, popValue());
	}

	public void rawGet(int index, int key)
	{
		stack.add(value(index).rawget(key));
	}

	public void rawSet(int index, int key)
	{
		LuaValue table = value(index);
		table.rawset(key, popValue());
	}

	/** Pops the top value into the table at index under a new integer key and returns the key. */
	public int ref(int index)
	{
		// Keys here only grow, and a nil value still gets one. This differs from luaL_ref, which
		// JNLua's ref uses: it reuses freed keys and answers a nil with LUA_REFNIL.
		LuaValue table = value(index);
		table.rawset(nextRef, popValue());
		return nextRef++;
	}

	public void unref(int index, int ref)
	{
		value(index).rawset(ref, LuaValue.NIL);
	}

	public void newTable(int arrayCount, int recordCount)
	{
		stack.add(new LuaTable(arrayCount, recordCount));
	}

	public void pushString(String s)
	{
		stack.add(LuaValue.valueOf(s));
	}

	public void pushInteger(int n)
	{
		stack.add(LuaValue.valueOf(n));
	}

	public void pushBoolean(boolean b)
	{
		stack.add(LuaValue.valueOf(b));
	}

	public void pushValue(int index)
	{
		stack.add(value(index));
	}

	public void pop(int count)
	{
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	public int getTop()
	{
		return stack.size();
	}

	/** Pops a function and its arguments, calls it and pushes its results (all when nResults is -1). */
	public void call(int nArgs, int nResults)
	{
		List<LuaValue> call = stack.subList(stack.size() - nArgs - 1, stack.size());
		LuaValue f = call.get(0);
		LuaValue[] args = call.subList(1, call.size()).toArray(new LuaValue[nArgs]);
		call.clear();
		Varargs results = f.invoke(args);
		for (int i = 1; i <= (nResults < 0 ? results.narg() : nResults); i++)
			stack.add(results.arg(i));
	}
}
