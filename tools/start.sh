#!/usr/bin/env bash
# Starts the panel stand-in and the MQTT broker, then the app's MainActivity under Robolectric:
# prints the texts of the first screen and saves target/start-phone.png.
cd "$(dirname "$0")/.."
bash tools/services.sh || exit 1
mvn -B -q test -Dtest='StartTest#phoneStartsAtLogin' -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v '^\[\|^WARNING'
