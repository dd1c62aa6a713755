/*
 * Checks the gamestick plugin from the Lua side under Robolectric. start() builds a Corona
 * activity, requires the plugin as the global g and defines Lua helpers. Each test runs a chunk
 * through lua(), which calls it and then waits in ExampleGame.runTasks until posted work stops
 * arriving, and reads Lua values back with eval(). Events reach the global events table in arrival
 * order, so assertions index it by step number. Expected scores, items and achievements follow
 * from DatabaseInterfaceService's fixed catalogue and from what each test saves itself.
 */
package plugin.gamestick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.playjam.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each test runs Lua that requires the plugin in the Corona stand-in and checks the events its callbacks got. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest
{
	/**
	 * Both are rebuilt in start() for every test; L is the runtime's Lua state, and every chunk
	 * and eval runs on it.
	 */
	private ActivityController<CoronaActivity> controller;
	private LuaState L;

	@Before
	public void start() throws Exception
	{
		// The activity has to exist before require, because the plugin's loader fails without one,
		// as the first test shows.
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		// In the helpers below, each step is a {functionName, argumentTable} pair, and nextStep
		// calls g[name](arguments, nextStep) for the next one. A DownloadProgress event is
		// recorded but does not advance, so a download moves on only with its final event.
		// column(rows, field) joins tostring of that field over the rows with commas, so rows
		// scoring 9, 7 and 5 give "9,7,5".
		L = controller.get().getRuntime().getLuaState();
		// run(...) makes each call from the previous call's callback and keeps every event.
		lua("""
				g = require "plugin.gamestick"
				events = {}
				function run(...)
				  local steps, i = {...}, 0
				  local function nextStep(e)
				    if e then events[#events + 1] = e end
				    if e and e.name == "DownloadProgress" then return end
				    i = i + 1
				    if steps[i] then g[steps[i][1]](steps[i][2], nextStep) end
				  end
				  nextStep()
				end
				function column(rows, field)
				  local t = {}
				  for i, row in ipairs(rows) do t[i] = tostring(row[field]) end
				  return table.concat(t, ",")
				end""");
	}

	@After
	public void stop()
	{
		// A test that destroyed the activity itself leaves getCoronaActivity null, and this check
		// keeps the activity from being destroyed a second time.
		if (CoronaEnvironment.getCoronaActivity() != null)
			controller.destroy();
	}

	private void lua(String chunk) throws InterruptedException
	{
		// The "=" prefix makes Lua error messages use "test" as the chunk name exactly as written.
		L.load(chunk, "=test");
		L.call(0, 0);
		// Posted callbacks run on the main looper inside runTasks, so the test reads events only
		// after they stop arriving.
		ExampleGame.runTasks();
	}

	private String eval(String expression)
	{
		// Wrapping the expression in tostring turns nil, booleans and numbers into strings, so
		// toString(-1) gets text. The pop leaves the stack as it was before the call.
		L.load("return tostring(" + expression + ")", "=eval");
		L.call(0, 1);
		String value = L.toString(-1);
		L.pop(1);
		return value;
	}

	@Test
	public void requireGivesTheFunctionsAndNeedsAnActivity() throws Exception
	{
		// Counting the keys of the module table checks that require returned 18 functions.
		assertEquals("18", eval("(function() local n = 0 for _ in pairs(g) do n = n + 1 end return n end)()"));
		controller.destroy();
		// Clearing package.loaded makes require run the loader again. With the activity destroyed,
		// the loader fails and pcall keeps its message.
		lua("package.loaded['plugin.gamestick'] = nil; ok, err = pcall(require, 'plugin.gamestick')");
		assertEquals("false", eval("ok"));
		assertTrue(eval("err").contains("Activity cannot be null."));
	}

	@Test
	public void initKeepsTheListenerUntilTheRuntimeExits() throws Exception
	{
		lua("g.init(function() end)");
		// The first reference taken in this Lua state gets registry key 1, and init is the only
		// call here, so key 1 holds its listener. After destroy, the test expects the runtime's
		// exit to have cleared that key.
		L.rawGet(LuaState.REGISTRYINDEX, 1);
		assertEquals(LuaType.FUNCTION, L.type(-1));
		controller.destroy();
		L.rawGet(LuaState.REGISTRYINDEX, 1);
		assertEquals(LuaType.NIL, L.type(-1));
	}

	@Test
	public void savedScoresComeBackBestFirst() throws Exception
	{
		// Scores 5, 9 and 7 are saved, then the top list is read. Ranking is best first, so it
		// gives 9,7,5 at positions 1,2,3, all under the single player name "Player". events[2] is
		// the second save, which carries requestID 2.
		lua("""
				run({"LBSaveScore", {score = 5, requestID = 1}}, {"LBSaveScore", {score = 9, requestID = 2}},
				    {"LBSaveScore", {score = 7, requestID = 3}}, {"LBGetTop50", {requestID = 4}})""");
		assertEquals("LBSaveScore 2", eval("events[2].name .. ' ' .. events[2].id"));
		assertEquals("LBGetTop50 4", eval("events[4].name .. ' ' .. events[4].id"));
		assertEquals("9,7,5", eval("column(events[4].data, 'score')"));
		assertEquals("1,2,3", eval("column(events[4].data, 'position')"));
		assertEquals("Player", eval("events[4].data[1].name"));
	}

	@Test
	public void savedStateLoadsBack() throws Exception
	{
		// The state goes in as the string 'level=3' and comes back in the LoadState event's input
		// field.
		lua("run({'SaveState', {data = 'level=3', requestID = 1}}, {'LoadState', {requestID = 2}})");
		assertEquals("SaveState 1", eval("events[1].name .. ' ' .. events[1].id"));
		assertEquals("LoadState level=3 2", eval("events[2].name .. ' ' .. events[2].input .. ' ' .. events[2].id"));
	}

	@Test
	public void loadStateAnswersWhenNothingOrNothingMuchIsSaved() throws Exception
	{
		// With nothing saved, the load answers with an error event naming Game_LoadState. After an
		// empty string is saved, the load answers with an empty input and no error. events[2] is
		// the save in between.
		lua("run({'LoadState', {requestID = 4}}, {'SaveState', {data = '', requestID = 5}}, {'LoadState', {requestID = 6}})");
		assertEquals("true Game_LoadState No state found 4",
				eval("tostring(events[1].isError) .. ' ' .. events[1].name .. ' ' .. events[1].message .. ' ' .. events[1].id"));
		assertEquals("LoadState [] 6", eval("events[3].name .. ' [' .. events[3].input .. '] ' .. events[3].id"));
	}

	@Test
	public void achievementSetCompleteShowsCompleted() throws Exception
	{
		// Marking achievement 2 complete in the three-item catalogue leaves ids 1,2,3 with only
		// the second one completed.
		lua("run({'SetAchievementComplete', {achievementID = 2, requestID = 1}}, {'GetAllAchievements', {requestID = 2}})");
		assertEquals("SetAchievementComplete 1", eval("events[1].name .. ' ' .. events[1].id"));
		assertEquals("GetAllAchievements 2 3", eval("events[2].name .. ' ' .. events[2].id .. ' ' .. events[2].count"));
		assertEquals("1,2,3", eval("column(events[2].data, 'id')"));
		assertEquals("false,true,false", eval("column(events[2].data, 'completed')"));
	}

	@Test
	public void purchaseAnswersUnpaid() throws Exception
	{
		// Two items are for sale, at 0.99 and 2.99. A purchase of a known item answers false, so
		// the purchased list stays empty.
		lua("""
				run({"IAPGetItemsForPurchase", {requestID = 1}}, {"IAPPurchaseItem", {itemID = 1, requestID = 2}},
				    {"IAPGetPurchasedItems", {requestID = 3}})""");
		assertEquals("IAPGetItemsForPurchase 1", eval("events[1].name .. ' ' .. events[1].id"));
		assertEquals("1,2", eval("column(events[1].data, 'id')"));
		assertEquals("0.99,2.99", eval("column(events[1].data, 'cost')"));
		assertEquals("IAPPurchaseItem false 2", eval("events[2].name .. ' ' .. tostring(events[2].response) .. ' ' .. events[2].id"));
		assertEquals("IAPGetPurchasedItems 3 0", eval("events[3].name .. ' ' .. events[3].id .. ' ' .. #events[3].data"));
	}

	@Test
	public void purchasedItemIsListedWithItsURL() throws Exception
	{
		// markPurchased records item 2 in the app's shared preferences before the plugin asks, so
		// the item is listed and its URL ends in /items/2.
		DatabaseInterfaceService.markPurchased(controller.get(), "2");
		lua("run({'IAPGetPurchasedItems', {requestID = 1}}, {'IAPGetPurchasedItemURL', {itemID = 2, requestID = 2}})");
		assertEquals("2", eval("column(events[1].data, 'id')"));
		assertEquals("IAPGetPurchasedItemURL 2", eval("events[2].name .. ' ' .. events[2].id"));
		assertTrue(eval("events[2].url").endsWith("/items/2"));
	}

	@Test
	public void wrongArgumentsCallNoService() throws Exception
	{
		// The first call has no callback and the second has a non-numeric requestID, and neither
		// adds an event. The string "7" is accepted and comes back as id 7, and LBGetTop50 answers
		// without a requestID. Only the score 6 is listed, so the two bad calls saved nothing.
		lua("""
				g.LBSaveScore(5)
				g.LBSaveScore({score = 8, requestID = "x"}, function(e) events[#events + 1] = e end)
				run({"LBSaveScore", {score = 6, requestID = "7"}}, {"LBGetTop50", {}})""");
		assertEquals("2", eval("#events"));
		assertEquals("LBSaveScore 7", eval("events[1].name .. ' ' .. events[1].id"));
		assertEquals("6", eval("column(events[2].data, 'score')"));
	}

	@Test
	public void rangeGivesThosePositions() throws Exception
	{
		// Scores 5, 9, 7 and 3 rank as 9,7,5,3. A start of 2 with a count of 2 asks for positions
		// 2 and 3, which hold 7 and 5.
		lua("""
				run({"LBSaveScore", {score = 5}}, {"LBSaveScore", {score = 9}}, {"LBSaveScore", {score = 7}},
				    {"LBSaveScore", {score = 3}}, {"LBGetRange", {start = 2, count = 2, requestID = 8}})""");
		assertEquals("LBGetRange 8", eval("events[5].name .. ' ' .. events[5].id"));
		assertEquals("7,5", eval("column(events[5].data, 'score')"));
		assertEquals("2,3", eval("column(events[5].data, 'position')"));
	}

	@Test
	public void nearestSurroundsTheLatestScore() throws Exception
	{
		// The first LBGetNearest comes before any save and fails. Among 60,50,40,35,30,20,10, the
		// score 35 is saved last and ranks 4th, so positions 2 to 6 give 50,40,35,30,20.
		lua("""
				run({"LBGetNearest", {requestID = 1}}, {"LBSaveScore", {score = 60}}, {"LBSaveScore", {score = 50}},
				    {"LBSaveScore", {score = 40}}, {"LBSaveScore", {score = 30}}, {"LBSaveScore", {score = 20}},
				    {"LBSaveScore", {score = 10}}, {"LBSaveScore", {score = 35}}, {"LBGetNearest", {requestID = 2}})""");
		assertEquals("true LeaderBoard_GetNearest 1", eval("tostring(events[1].isError) .. ' ' .. events[1].name .. ' ' .. events[1].id"));
		assertEquals("LBGetNearest 2", eval("events[9].name .. ' ' .. events[9].id"));
		assertEquals("50,40,35,30,20", eval("column(events[9].data, 'score')"));
		assertEquals("2,3,4,5,6", eval("column(events[9].data, 'position')"));
	}

	@Test
	public void analyticsTakesNamedEvents() throws Exception
	{
		// The empty event name is refused with an error event naming Analytics_GameEvent.
		lua("run({'AnalyticsGameEvent', {event = 'level_up', requestID = 5}}, {'AnalyticsGameEvent', {event = '', requestID = 6}})");
		assertEquals("AnalyticsGameEvent 5", eval("events[1].name .. ' ' .. events[1].id"));
		assertEquals("true Analytics_GameEvent 6", eval("tostring(events[2].isError) .. ' ' .. events[2].name .. ' ' .. events[2].id"));
	}

	@Test
	public void downloadResourceWritesTheDestination() throws Exception
	{
		// The source is a temp file reached through a file: URL. The event reports the destination
		// as a path inside the activity's files directory.
		File source = File.createTempFile("source", ".txt");
		Files.write(source.toPath(), "saved level".getBytes());
		lua("run({'DownloadResource', {url = '" + source.toURI() + "', destination = 'level.txt'}})");
		File target = new File(controller.get().getFilesDir(), "level.txt");
		assertEquals("DownloadSuccess " + source.toURI() + " " + target.getAbsolutePath(),
				eval("events[1].name .. ' ' .. events[1].url .. ' ' .. events[1].destination"));
		assertEquals("saved level", new String(Files.readAllBytes(target.toPath())));
	}

	@Test
	public void downloadPackageReportsProgressThenSuccess() throws Exception
	{
		// The body is 100000 bytes from a seeded Random, so every run sends the same bytes. The
		// test expects at least one DownloadProgress event before the final DownloadSuccess.
		byte[] body = new byte[100000];
		new Random(1).nextBytes(body);
		// Port 0 lets the system choose a free loopback port, and the URL reads that port back
		// from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/packages/level2.pak", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			lua("run({'DownloadPackage', {url = 'http://127.0.0.1:" + server.getAddress().getPort() + "/packages/level2.pak'}})");
		} finally {
			// lua() returns only after runTasks goes quiet, so the download should be finished
			// before the server stops.
			server.stop(0);
		}
		assertEquals("DownloadSuccess", eval("events[#events].name"));
		assertTrue(Integer.parseInt(eval("#events")) > 1);
		assertEquals("DownloadProgress", eval("events[#events - 1].name"));
		// The last progress value is below 100. With no destination given, the file is named after
		// the URL's last segment.
		assertTrue(Integer.parseInt(eval("events[#events - 1].progress")) < 100);
		File target = new File(controller.get().getFilesDir(), "level2.pak");
		assertEquals(target.getAbsolutePath(), eval("events[#events].destination"));
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void unreadableURLFailsTheDownload() throws Exception
	{
		// Opening a missing file fails the download, and the message carries the
		// FileNotFoundException text.
		lua("run({'DownloadResource', {url = 'file:///no/such/file', destination = 'x'}})");
		assertEquals("DownloadFailed file:///no/such/file", eval("events[1].name .. ' ' .. events[1].url"));
		assertTrue(eval("events[1].message").contains("FileNotFoundException"));
	}

	@Test
	public void cancelStopsTheDownloadAndTellsItsCallback() throws Exception
	{
		// Reading /dev/zero never ends, so the download runs until CancelDownload stops it. The
		// download's own callback gets no event, while the cancel callback gets DownloadFailed
		// with "Download cancelled", and no partial file named zero is left behind.
		lua("""
				g.DownloadPackage({url = "file:///dev/zero"}, function(e) events[#events + 1] = e end)
				g.CancelDownload({url = "file:///dev/zero"}, function(e) cancelled = e end)""");
		assertEquals("0", eval("#events"));
		assertEquals("DownloadFailed file:///dev/zero Download cancelled",
				eval("cancelled.name .. ' ' .. cancelled.url .. ' ' .. cancelled.message"));
		assertFalse(new File(controller.get().getFilesDir(), "zero").exists());
	}
}
