#!/bin/bash
# The start: runs the game from MainActivity (under Robolectric, its host here) against the game
# server's stand-in, which it starts on 127.0.0.1:$PORT (default 18443) unless one answers there.
# The server keeps running, so a later start finds the same accounts.
# Usage: bash start.sh "tap 301;tap 1009;wait"     or     bash start.sh -f steps.txt
cd "$(dirname "$0")"
port=${PORT:-18443}
mkdir -p target
if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
    nohup java stubs/GameServer.java "$port" > target/server.log 2>&1 &
    for i in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 1; done
fi
if [ "$1" = "-f" ]; then steps=(-Dscript="$(realpath "$2")"); else steps=("-Dsteps=$1"); fi
mvn -B -ntp -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false \
    -Dserver.host=127.0.0.1:$port "${steps[@]}" | grep -v 'Robolectric\] WARN'
