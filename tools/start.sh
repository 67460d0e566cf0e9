#!/usr/bin/env bash
# The start command: runs the app under Robolectric (tools StartHarness), launches MainActivity as the launcher does,
# or the activity named first, presses the keys given, and after each step prints the text on screen and writes
# target/start/step-N.png.   usage: tools/start.sh [SomeActivity] [KEY|hold:KEY[:ms]|text:abc|wait:ms ...]
set -euo pipefail
cd "$(dirname "$0")/.."
activity=""
if [[ ${1:-} == *Activity ]]; then activity=$1; shift; fi
mvn -B -q test -Dtest=StartHarness -Dsurefire.failIfNoSpecifiedTests=false -Dtest.jvm= \
  -Dstart.activity="$activity" -Dstart.keys="$*" || { cat target/surefire-reports/*StartHarness-output.txt 2>/dev/null | tail -40; exit 1; }
cat target/start/screen.txt
echo "screens: $(ls target/start/*.png | tr '\n' ' ')"
