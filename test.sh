#!/bin/bash
# Builds the app and runs its tests against the stand-ins in stubs/ (started here when present, stopped after).
set -euo pipefail
cd "$(dirname "$0")"
if [ -x stubs/start ]; then
  stubs/start
  trap 'stubs/stop || true' EXIT
fi
mvn -B test
