#!/usr/bin/env bash
# The start: builds the app, starts the servers and runs a fresh install of the app from its
# launcher activity on the Robolectric host (stubs/host/.../AppStart.java). Each screen's texts are
# printed; its picture goes to target/screenshots/.
#   usage: bash stubs/start.sh [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/servers.sh
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dhin2n.run.seconds="${1:-10}" \
  2>&1 | grep -v -e '^caution: excluded filename' -e 'requires Java 21'
