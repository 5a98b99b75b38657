-- Stands in for the maker's server-side XMPP services (a prosody module, loaded by prosody.cfg.lua):
-- device info (urn:xmpp:client:version:1), device allow (urn:xmpp:device:allow), device sharing
-- (urn:xmpp:device:relationship), firmware (urn:xmpp:iot:firmware), scenes (urn:xmpp:iot:tigger) and the
-- password reset of a user who is not logged in (urn:xmpp:account:reset); element shapes as in the app's
-- core/ClientVersion, DeviceAllow, DeviceFriend, AccountReset and iot/Firmwares, DeviceTigger.
-- Devices report what they are, at login and after an upgrade, with <iq type='set'><query
-- xmlns='urn:xmpp:iot:firmware'><item jid='<own bare jid>'><model/><type/><curVersion/><os/>[<manufacturer/>]
-- [<sn/>]</item></query></iq>; the newest firmware per model is in firmware.txt beside this file.
-- A device's owner is the first user who puts it in his roster; he loses it when he removes it.
-- HTTP admin API on 127.0.0.1:5280 through which the cloud stand-in manages accounts:
--   POST /life/user/<name>  body = password: creates the account (201), 409 if it exists;
--   PUT  /life/user/<name>  body = password: creates it or sets its password (200);
--   GET  /life/roster/<name>: the contacts the user is subscribed to, a line each: jid, tab, the user's name for it.
local st = require "util.stanza";
local jid = require "util.jid";
local um = require "core.usermanager";
local rm = require "core.rostermanager";
local nodeprep = require "util.encodings".stringprep.nodeprep;
local urldecode = require "util.http".urldecode;
local now = require "util.time".now;
local uuid = require "util.uuid".generate;
local host = module.host;

local owners = module:open_store("life_owners"); -- device node -> { owner = bare jid, allow = bool }
local infos = module:open_store("life_infos");   -- device node -> what it reported: { model, type, version, ... }
local scenes = module:open_store("life_scenes"); -- user node -> { [uuid] = serialized <item> }

-- A client IQ without 'to' fires the /self event, one to the domain the /host event.
local function hook(iq_type, xmlns, f)
	module:hook("iq-"..iq_type.."/self/"..xmlns..":query", f);
	module:hook("iq-"..iq_type.."/host/"..xmlns..":query", f);
end

local function reply(event, payload)
	event.origin.send(payload or st.reply(event.stanza));
	return true;
end

local function fail(event, err_type, condition, text)
	return reply(event, st.error_reply(event.stanza, err_type, condition, text));
end

-- HTTP admin API for the cloud stand-in
module:depends("http");
local function put_user(event, name, create_only)
	local user = nodeprep(urldecode(name));
	local password = event.request.body;
	if not user or not password or password == "" then return 400; end
	if um.user_exists(user, host) then
		if create_only then return 409; end
		return um.set_password(user, password, host) and 200 or 500;
	end
	return um.create_user(user, password, host) and (create_only and 201 or 200) or 500;
end
module:provides("http", { route = {
	["POST /user/*"] = function(event, name) return put_user(event, name, true); end;
	["PUT /user/*"] = function(event, name) return put_user(event, name, false); end;
	["GET /roster/*"] = function(event, name)
		local user = nodeprep(urldecode(name));
		if not user or not um.user_exists(user, host) then return 404; end
		local lines = {};
		for contact, item in pairs(rm.load_roster(user, host)) do
			if contact and (item.subscription == "to" or item.subscription == "both") then
				lines[#lines + 1] = contact.."\t"..(item.name or "");
			end
		end
		return table.concat(lines, "\n");
	end;
} });

-- Scenes: stored per user, every change pushed to all the user's resources
local TIGGER = "urn:xmpp:iot:tigger";

hook("get", TIGGER, function(event)
	local list = {};
	for _, item in pairs(scenes:get(event.origin.username) or {}) do
		list[#list + 1] = st.deserialize(item);
	end
	table.sort(list, function(a, b) return tonumber(a.attr.createTime) < tonumber(b.attr.createTime); end);
	local result = st.reply(event.stanza):tag("query", { xmlns = TIGGER });
	for _, item in ipairs(list) do result:add_child(item); end
	return reply(event, result);
end);

hook("set", TIGGER, function(event)
	local user = event.origin.username;
	local stored = scenes:get(user) or {};
	local push = st.iq({ type = "set", id = uuid() }):tag("query", { xmlns = TIGGER });
	for item in event.stanza.tags[1]:childtags("item") do
		local id, kind = item.attr.uuid, item.attr.tiggerType;
		if not id or (kind ~= "event" and kind ~= "timer") then
			return fail(event, "modify", "bad-request", "item needs uuid and tiggerType event|timer");
		end
		item = st.clone(item);
		if item.attr.type == "remove" then
			stored[id] = nil;
		else
			local old = stored[id] and stored[id].attr.createTime;
			item.attr.type, item.attr.createTime = nil, old or tostring(math.floor(now() * 1000));
			stored[id] = st.preserialize(item);
		end
		push:add_child(item);
	end
	scenes:set(user, stored);
	reply(event);
	for _, session in pairs((prosody.bare_sessions[user.."@"..host] or { sessions = {} }).sessions) do
		push.attr.to = session.full_jid;
		session.send(push);
	end
	return true;
end);

-- Firmware: what each device reported, against the newest firmware per model in firmware.txt
local FIRMWARE = "urn:xmpp:iot:firmware";
local INFO = { "model", "type", "version", "manufacturer", "sn", "os" };
local latest = {}; -- model -> { version, url }
for line in io.lines(module:get_directory().."/firmware.txt") do
	local model, version, url = line:match("^([^#]%S*)%s+(%S+)%s+(%S+)");
	if model then latest[model] = { version = version, url = url }; end
end

hook("set", FIRMWARE, function(event)
	local item, info = event.stanza.tags[1]:get_child("item"), {};
	if not item or not item:get_child_text("curVersion") then return fail(event, "modify", "bad-request"); end
	for _, name in ipairs(INFO) do info[name] = item:get_child_text(name == "version" and "curVersion" or name); end
	infos:set(event.origin.username, info);
	return reply(event);
end);

hook("get", FIRMWARE, function(event)
	local result = st.reply(event.stanza):tag("query", { xmlns = FIRMWARE });
	for item in event.stanza.tags[1]:childtags("item") do
		local bare = jid.bare(item.attr.jid or "");
		local info = bare and infos:get(jid.node(bare));
		if info and info.version then -- a device that never reported is left out
			local new = latest[info.model] or { version = info.version, url = "" };
			result:tag("item", { jid = bare })
				:text_tag("model", info.model):text_tag("type", info.type)
				:text_tag("curVersion", info.version):text_tag("lastVersion", new.version)
				:text_tag("canUpgrade", tostring(info.version < new.version))
				:text_tag("url", new.url):text_tag("os", info.os):up();
		end
	end
	return reply(event, result);
end);

-- Device info as the device reported it, with its owner
local VERSION = "urn:xmpp:client:version:1";

hook("get", VERSION, function(event)
	local device = jid.bare(event.stanza.tags[1].attr.jid or "");
	if not device then return fail(event, "modify", "bad-request"); end
	local result = infos:get(jid.node(device)) or {};
	result.xmlns, result.jid, result.owner = VERSION, device, (owners:get(jid.node(device)) or {}).owner;
	return reply(event, st.reply(event.stanza):tag("query", result));
end);

-- Ownership (see top); recorded before mod_roster pushes the new item
module:hook("iq/self/jabber:iq:roster:query", function(event)
	local item = event.stanza.tags[1]:get_child("item");
	local node, domain = jid.split(item and item.attr.subscription ~= "remove" and item.attr.jid or "");
	if node and domain == host and not owners:get(node) and um.user_exists(node, host)
			and node ~= event.origin.username and event.stanza.attr.type == "set" then
		owners:set(node, { owner = event.origin.username.."@"..host, allow = false });
	end
end, 1);

module:hook("roster-item-removed", function(event)
	local node = jid.node(event.jid);
	local record = node and owners:get(node);
	if record and record.owner == event.username.."@"..host then owners:set(node, nil); end
end);

-- May users add the device (get): it has no owner, or its owner lets others add it (set); the owner's
-- device screen shows that switch
local ALLOW = "urn:xmpp:device:allow";

local function device_of(event) -- the device node and its ownership record
	local node = jid.node(event.stanza.tags[1].attr.jid or "");
	return node, node and owners:get(node) or {};
end

hook("get", ALLOW, function(event)
	local node, record = device_of(event);
	if not node then return fail(event, "modify", "bad-request"); end
	local allow = not record.owner or record.allow;
	return reply(event, st.reply(event.stanza):tag("query", { xmlns = ALLOW, jid = node.."@"..host, allow = tostring(allow) }));
end);

hook("set", ALLOW, function(event)
	local node, record = device_of(event);
	if not node or record.owner ~= jid.bare(event.stanza.attr.from) then return fail(event, "auth", "forbidden"); end
	record.allow = event.stanza.tags[1].attr.allow == "true";
	owners:set(node, record);
	return reply(event, st.reply(event.stanza):tag("query", { xmlns = ALLOW, jid = node.."@"..host, allow = tostring(record.allow) }));
end);

-- Sharing: the users subscribed to the device's presence besides its owner; the owner removes some (set)
local FRIEND = "urn:xmpp:device:relationship";

local function unlink(user, contact) -- drops contact from user's roster and tells user's resources
	local roster = rm.load_roster(user, host);
	if roster[contact] then
		roster[contact] = nil;
		rm.save_roster(user, host, roster, contact);
		rm.roster_push(user, host, contact);
	end
end

hook("get", FRIEND, function(event)
	local node, record = device_of(event);
	if not node then return fail(event, "modify", "bad-request"); end
	local result = st.reply(event.stanza):tag("query", { xmlns = FRIEND, jid = node.."@"..host, owner = record.owner });
	for user, item in pairs(rm.load_roster(node, host)) do
		if user and user ~= record.owner and (item.subscription == "from" or item.subscription == "both") then
			result:tag("item", { jid = user }):up();
		end
	end
	return reply(event, result);
end);

hook("set", FRIEND, function(event)
	local node, record = device_of(event);
	if not node or record.owner ~= jid.bare(event.stanza.attr.from) then return fail(event, "auth", "forbidden"); end
	for item in event.stanza.tags[1]:childtags("item") do
		local user = jid.node(item.attr.jid or "");
		if user and user.."@"..host ~= record.owner then
			unlink(user, node.."@"..host);
			unlink(node, user.."@"..host);
		end
	end
	return reply(event);
end);

-- Password reset, sent by a client that is not logged in (so no iq-set/... event: prosody fires this one)
module:hook("stanza/iq/urn:xmpp:account:reset:query", function(event)
	local query = event.stanza.tags[1];
	local user = nodeprep(query.attr.username or "");
	if event.stanza.attr.type ~= "set" or not user or not query.attr.password then
		return fail(event, "modify", "bad-request");
	end
	if not um.user_exists(user, host) then return fail(event, "cancel", "item-not-found"); end
	um.set_password(user, query.attr.password, host);
	module:log("info", "password of %s reset", user);
	return reply(event);
end);

-- A user who never saved a vCard gets an empty one (the app edits its profile from what it loads); a device's
-- says what it reported: MAN, SN, MODEL (the app learns EZVIZ cameras from these, videogo/VideogoProvider).
local vcards = module:open_store("vcard");
module:hook("iq/bare/vcard-temp:vCard", function(event)
	local stanza = event.stanza;
	local node = jid.split(stanza.attr.to or stanza.attr.from);
	if stanza.attr.type == "get" and not vcards:get(node) then
		local card, info = st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }), infos:get(node) or {};
		if info.sn then card:text_tag("MAN", info.manufacturer):text_tag("SN", info.sn):text_tag("MODEL", info.model); end
		return reply(event, card);
	end
end, 1);

-- EZVIZ (videogo) cameras, element shapes as in the app's videogo/VideogoToken and VideogoRegister: the access token
-- of the EZVIZ cloud account (the SDK stand-in takes any), and a camera bound by serial and the verify code on its
-- label; its XMPP identity is <model>-<serial> in lower case (videogo/Videogo.getUDID), password = udid.
local VIDEOGO = "urn:xmpp:iot:videogo";
local videogo_codes = { C10000001 = "QWERTY", C10000002 = "ASDFGH" };
for _, to in ipairs({ "self", "host" }) do
	module:hook("iq-get/"..to.."/"..VIDEOGO..":token", function(event)
		return reply(event, st.reply(event.stanza):text_tag("token", "at."..uuid(), { xmlns = VIDEOGO }));
	end);
	module:hook("iq-set/"..to.."/"..VIDEOGO..":register", function(event)
		local f = {};
		for s in event.stanza.tags[1]:childtags("str") do f[s.attr.name] = s.attr.value; end
		if not f.MODEL or not videogo_codes[f.SN or ""] or videogo_codes[f.SN] ~= f.KEY then
			return fail(event, "auth", "not-authorized", "wrong verify code");
		end
		local udid = (f.MODEL.."-"..f.SN):lower();
		if not um.user_exists(udid, host) then um.create_user(udid, udid, host); end
		return reply(event);
	end);
end
