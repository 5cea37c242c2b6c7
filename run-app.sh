#!/bin/bash
# Starts the app under Robolectric, the Android host here, with its stand-ins: the ranking server
# stand-in runs while the app does. Writes a screenshot of the title screen (path in $1, or
# target/title-screen.png) and prints its path.
set -euo pipefail
cd "$(dirname "$0")"
grep -q 'www.rank-server.example' /etc/hosts || echo '127.0.0.1 www.rank-server.example' >> /etc/hosts
java stubs/rankserver/RankServer.java target/rankserver.p12 &
trap 'kill $!' EXIT
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dscreenshot="$(realpath -m "${1:-target/title-screen.png}")"
