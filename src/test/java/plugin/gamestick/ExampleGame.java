/*
 * Runs a Lua game script under Robolectric: the test builds the Corona activity, loads the script
 * file as a chunk on its runtime's Lua state and calls it, drains the main looper with runTasks,
 * then destroys the activity; LuaLoaderTest reuses runTasks for the same wait.
 */
package plugin.gamestick;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of the example: starts the Corona activity, runs the Lua file named by -Dmain
 * (default example/main.lua), runs the tasks dispatched to the Lua thread until no more come, then
 * destroys the activity. Run it with mvn -B test -Dtest=ExampleGame -Dmain=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame
{
	/** Runs what reaches the Lua thread until nothing more has come for a second (30 s at most). */
	static void runTasks() throws InterruptedException
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long quietSince = System.currentTimeMillis(), bound = quietSince + 30000;
		while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < bound) {
			// Each drain of pending main-looper work restarts the one-second quiet window, so
			// callbacks that post more work keep the loop going; the short sleep gives other
			// threads time to post.
			if (!looper.isIdle()) {
				looper.idle();
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(5);
		}
	}

	@Test
	public void run() throws Exception
	{
		String main = System.getProperty("main", "example/main.lua");
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		LuaState L = controller.get().getRuntime().getLuaState();
		// The "@" prefix makes Lua error messages show the chunk name as a file name.
		L.load(new String(Files.readAllBytes(Paths.get(main)), StandardCharsets.UTF_8), "@" + main);
		L.call(0, 0);
		runTasks();
		controller.destroy();
	}
}
