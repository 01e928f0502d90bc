#!/usr/bin/env bash
# Starts what the app talks to on this machine, unless it already runs: the panel stand-in
# (stubs/panel, port 8080, the app's panel_url setting) and Debian's mosquitto MQTT broker
# (port 1883, the app's push_broker setting). Both keep running in the background.
cd "$(dirname "$0")/.."
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
mkdir -p target
up 8080 || nohup java stubs/panel/PanelServer.java 8080 stubs/panel/data.json > target/panel.log 2>&1 &
up 1883 || mosquitto -d -p 1883
for _ in $(seq 50); do up 8080 && up 1883 && exit 0; sleep 0.2; done
echo "panel or broker did not start; see target/panel.log" >&2
exit 1
