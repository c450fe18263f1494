#!/bin/bash
# The app's start here (README "Start"): its launcher, SplashActivity, under Robolectric with the stand-in
# server up, through the splash countdown, the agreement dialog and the guide to the main screen. Each
# screen it passes is written as NN-<Activity>-<step>.png and .txt (the visible texts) into the folder given.
#   bash start.sh [folder (target/screens)] [more Maven options]
set -euo pipefail
cd "$(dirname "$0")"
SCREENS=$(realpath -m "${1:-target/screens}"); shift || true
# The stand-in server, started as .ci/run starts it: its lines from LOG= to the end of the wait loop.
SERVER=$(sed -n '/^LOG=/,/^done$/p' .ci/run)
[ -n "$SERVER" ] || { echo "no server start found in .ci/run"; exit 1; }
eval "$SERVER"
mkdir -p "$SCREENS"
echo "building and starting the app (Maven output: $SCREENS.log)"
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dscreens="$SCREENS" "$@" > "$SCREENS.log" 2>&1 \
  || { grep -E "ERROR|Exception|at start\." "$SCREENS.log" | head -40; echo "the start failed: see $SCREENS.log"; exit 1; }
for f in "$SCREENS"/*.txt; do echo "== $(basename "$f" .txt)"; sed 's/^/   /' "$f"; done
echo "screens (text and PNG): $SCREENS"
