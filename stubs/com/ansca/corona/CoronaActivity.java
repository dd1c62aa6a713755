/*
 * Stand-in for Corona's CoronaActivity: the engine's activity. Created, it becomes the Corona
 * activity and starts a runtime with its own Lua state; destroyed, it ends the runtime and calls
 * each runtime listener's onExiting.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaActivity extends Activity
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CoronaRuntime runtime;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		runtime = new CoronaRuntime(new LuaState());
		CoronaEnvironment.activity = this;
	}

	@Override
	protected void onDestroy()
	{
		CoronaEnvironment.activity = null;
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners)
			listener.onExiting(runtime);
		CoronaEnvironment.listeners.clear();
		super.onDestroy();
	}

	public Handler getHandler()
	{
		return handler;
	}

	/** The runtime that runs the game's Lua. */
	public CoronaRuntime getRuntime()
	{
		return runtime;
	}
}
