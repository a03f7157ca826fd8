#!/usr/bin/env bash
# Starts the SDK as its host app would (stubs/hostapp/start.properties, or the file named by START_FILE), under
# Robolectric with the payment host and VM30 reader stand-ins, and prints each screen and the result.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/setup.sh
mkdir -p target
mvn -B test -Dtest=HostAppRun -Dsurefire.failIfNoSpecifiedTests=false > target/start.log 2>&1 \
  || { tail -60 target/start.log; exit 1; }
grep -E '^\[(host|reader|scanner|screen|step|toast|broadcast|listener|result)\]' target/start.log
