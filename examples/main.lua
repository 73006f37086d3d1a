-- A game's main.lua: requires the five plugins, prints their events and calls a few functions.
local nativeutils = require "plugin.bubadu.nativeutils"
local admob = require "plugin.bubadu.lib_ads.admob"
local kidoz = require "plugin.bubadu.lib_ads.kidoz"
local mytarget = require "plugin.bubadu.lib_ads.mytarget"
local unityads = require "plugin.bubadu.lib_ads.unityads"

local function printEvent(event)
    local fields = {}
    for key, value in pairs(event) do
        fields[#fields + 1] = key .. "=" .. tostring(value)
    end
    table.sort(fields)
    print(table.concat(fields, " "))
end

for _, name in ipairs{"AdvertisingIdEvent", "AdmobEvent", "KidozEvent", "MyTargetEvent", "UnityAdsEvent"} do
    Runtime:addEventListener(name, printEvent)
end

print("advertising id: " .. nativeutils.getAdvertisingId())
print("random UUID: " .. nativeutils.get_random_UUID())
nativeutils.requestAdvertisingId_async()

admob.init("ca-app-pub-3940256099942544~3347511713", false, true)
admob.load_banner("ca-app-pub-3940256099942544/6300978111", true, false, false, "bottom")
admob.load_interstitial("ca-app-pub-3940256099942544/1033173712")

kidoz.init("5", "i0tnrdwdtq0dm36cqcpg6uyuwupkj76s")
kidoz.load_panel("top", "center")
kidoz.load_interstitial()

mytarget.init(true, true)
mytarget.load_banner("794557", "top")
mytarget.load_video("45101")

unityads.init("1234567", true, true, true)
unityads.load_video("rewardedVideo")
unityads.show_video("rewardedVideo")
