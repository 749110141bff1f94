#!/usr/bin/env bash
# Starts the app as its users run it here: the stand-in server on a local port, then Robolectric (the phone)
# launching start.MainStart with the JVM's proxy setting pointing at that server and a Bing key (bing.key) the
# stand-in accepts. Prints the screens reached.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-18204}
java stubs/server/GuideServer.java "$port" &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -B -q test -Dtest=AppLauncher -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$port" -Dbing.key="${BING_KEY:-local-stand-in}" -Dbuild.dir="${BUILD_DIR:-$PWD/target}"
