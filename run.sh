#!/bin/sh
# Starts the app under Robolectric and plays a script of user steps (see README):
#   ./run.sh steps.txt [--device DIR]
set -eu
steps=$(realpath "$1"); shift
device=""
if [ "${1:-}" = "--device" ]; then device=$(realpath -m "$2"); fi
cwd=$PWD
cd "$(dirname "$0")"
exec mvn -B -q -ntp test -Dtest=ScriptRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dsteps="$steps" -Ddevice="$device" -Dcwd="$cwd"
