-- Example game: runs the plugin's jobs one after another, each from the previous call's callback
-- (a game has one request outstanding at a time), and prints every event it gets.
local gamestick = require "plugin.gamestick"

gamestick.init(function(event) end)

local function fields(t)
  local list = {}
  for k, v in pairs(t) do
    if k ~= "data" then list[#list + 1] = k .. "=" .. tostring(v) end
  end
  table.sort(list)
  return table.concat(list, " ")
end

local function show(event)
  print("  event: " .. fields(event))
  for i, row in ipairs(event.data or {}) do
    print("    data[" .. i .. "]: " .. fields(row))
  end
end

local steps = {
  {"LBSaveScore", {score = 120, requestID = 1}},
  {"LBSaveScore", {score = 300, requestID = 2}},
  {"LBSaveScore", {score = 210, requestID = 3}},
  {"LBSaveScore", {score = 250, requestID = 4}},
  {"LBGetTop50", {requestID = 5}},
  {"LBGetRange", {start = 2, count = 2, requestID = 6}},
  {"LBGetNearest", {requestID = 7}},
  {"SaveState", {data = "level=4;lives=2", requestID = 8}},
  {"LoadState", {requestID = 9}},
  {"SetAchievementComplete", {achievementID = 1, requestID = 10}},
  {"GetAllAchievements", {requestID = 11}},
  {"AnalyticsGameEvent", {event = "level_complete", requestID = 12}},
  {"IAPGetItemsForPurchase", {requestID = 13}},
  {"IAPPurchaseItem", {itemID = "1", requestID = 14}},
  {"IAPGetPurchasedItems", {requestID = 15}},
  {"IAPGetPurchasedItemURL", {itemID = "1", requestID = 16}},
  {"DownloadResource", {url = "file:README.md", destination = "readme-copy.md"}},
  {"DownloadPackage", {url = "file:src/main/java/plugin/gamestick/LuaLoader.java"}},
}

local function contents(path)
  local file = assert(io.open(path, "rb"))
  local text = file:read("*a")
  file:close()
  return text
end

local i = 0
local function nextStep(event)
  if event then show(event) end
  if event and event.name == "DownloadSuccess" then
    print("  same bytes as the source: " .. tostring(contents(event.destination) == contents(event.url:sub(6))))
  end
  if event and event.name == "DownloadProgress" then return end
  i = i + 1
  local step = steps[i]
  if step then
    print(step[1] .. " " .. fields(step[2]))
    gamestick[step[1]](step[2], nextStep)
  else
    -- A download that never ends, cancelled at once: the cancel's callback hears of it.
    print("DownloadPackage url=file:///dev/zero, then CancelDownload url=file:///dev/zero")
    gamestick.DownloadPackage({url = "file:///dev/zero"}, show)
    gamestick.CancelDownload({url = "file:///dev/zero"}, show)
  end
end
nextStep()
