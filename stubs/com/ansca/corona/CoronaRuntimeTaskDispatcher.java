/* Stand-in for Corona's CoronaRuntimeTaskDispatcher: runs tasks later on the Lua (main) thread, never inline. */
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CoronaRuntime runtime;

	/** The stand-in has one runtime, the Corona activity's, whose Lua state L is. */
	public CoronaRuntimeTaskDispatcher(LuaState L)
	{
		runtime = CoronaEnvironment.getCoronaActivity().getRuntime();
	}

	public void send(final CoronaRuntimeTask task)
	{
		handler.post(() -> task.executeUsing(runtime));
	}
}
