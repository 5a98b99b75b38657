#!/bin/bash
# Starts the program: the stand-ins in stubs/, then the app from its launcher under Robolectric, printing
# what the first screen shows (the login screen; home when an account is given: ./start.sh 13800000001 secret1).
set -euo pipefail
cd "$(dirname "$0")"
stubs/start
mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false ${1:+-Dlife.user=$1} ${2:+-Dlife.password=$2}
