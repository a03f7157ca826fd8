#!/usr/bin/env bash
# Builds on a clean checkout and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/setup.sh
mvn -B test "$@"
