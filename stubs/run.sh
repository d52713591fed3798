#!/bin/sh
# Runs the client in MicroEmulator's window against the game server stand-in (stubs/java).
# The lobby request (Lobby-URL names 203.0.113.10) goes through the JVM's HTTP proxy setting to the
# stand-in on loopback; nothing else is called. Usage: stubs/run.sh [gamePort [httpPort]]
set -e
cd "$(dirname "$0")/.."
GAME=${1:-7077} HTTP=${2:-7078}
mvn -B -ntp -q -DskipTests package  # also compiles the tests, with the stand-in
REPO=${M2_REPO:-$HOME/.m2/repository}
EMU=$REPO/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
ZLIB=$REPO/com/jcraft/jzlib/1.1.3/jzlib-1.1.3.jar
java -cp target/test-classes standin.StandInServer "$GAME" "$HTTP" &
SERVER=$!
trap 'kill $SERVER' EXIT
if [ -z "$DISPLAY" ]; then
    Xvfb :9 -screen 0 1024x768x24 & XVFB=$!
    trap 'kill $SERVER $XVFB' EXIT
    export DISPLAY=:9
    sleep 1
fi
# Without a sound card Java finds no audio line: ALSA's null device stands in as the default.
[ -e /dev/snd ] || export ALSA_CONFIG_PATH="$PWD/stubs/asound.conf"
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$HTTP" -cp "$EMU:$ZLIB:target/classes" \
    org.microemu.app.Main --propertiesjad aoho.jad briradex.aohoc.bridge.platform.j2me.AOHOMidlet
