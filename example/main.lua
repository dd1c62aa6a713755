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
  {"LBGetTop50", {requestID = 4}},
  {"SaveState", {data = "level=4;lives=2", requestID = 5}},
  {"LoadState", {requestID = 6}},
  {"SetAchievementComplete", {achievementID = 1, requestID = 7}},
  {"GetAllAchievements", {requestID = 8}},
  {"IAPGetItemsForPurchase", {requestID = 9}},
  {"IAPPurchaseItem", {itemID = "1", requestID = 10}},
  {"IAPGetPurchasedItems", {requestID = 11}},
  {"IAPGetPurchasedItemURL", {itemID = "1", requestID = 12}},
}

local i = 0
local function nextStep(event)
  if event then show(event) end
  if event and event.name == "DownloadProgress" then return end
  i = i + 1
  local step = steps[i]
  if step then
    print(step[1] .. " " .. fields(step[2]))
    gamestick[step[1]](step[2], nextStep)
  end
end
nextStep()
