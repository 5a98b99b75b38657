-- Stands in for the maker's XMPP server: Debian's prosody, started by stubs/start.
-- Everything it writes (accounts, rosters, scenes, log) goes to stubs/run/.
local here = debug.getinfo(1, "S").source:match("^@?(.*)/[^/]*$")
local run = here .. "/../run"   -- stubs/run, made by stubs/start

run_as_root = true               -- CI runs everything as root, without systemd
prosody_user = "root"            -- so do not switch user either
data_path = run .. "/prosody"
plugin_paths = { here }          -- finds mod_life.lua
certificates = here
log = { info = "*console" }     -- stubs/start sends it to stubs/run/prosody.log
interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
http_ports = { 5280 }            -- mod_life's admin API for the cloud stand-in
http_interfaces = { "127.0.0.1" }
https_ports = {}
http_default_host = "localhost"

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "vcard", "private", "register", "life" }
modules_disabled = { "s2s" }

authentication = "internal_hashed" -- SCRAM-SHA-1 and PLAIN (the app unregisters DIGEST-MD5)
storage = "internal"
c2s_require_encryption = true
allow_registration = false        -- accounts come from the cloud stand-in; XEP-0077 password change stays
ssl = { certificate = here .. "/../../src/main/assets/kingsun.cer", key = here .. "/localhost.key" }

VirtualHost "localhost"
