#!/usr/bin/env bash
# Starts the servers the app talks to, on this machine, and leaves them running:
#  - the stand-in of the service's HTTPS API (stubs/api/server.py) on 127.0.0.1:443
#  - Debian's mosquitto as the MQTT broker on 127.0.0.1:8883, TLS only, with the same certificate
# The app's host names stay as written: stubs/hosts maps them to 127.0.0.1.
#   usage: bash stubs/servers.sh [stop]
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd); RUN="$BASE/target/servers"
stop() {
  for p in "$RUN"/*.pid; do
    [ -f "$p" ] || continue
    pid=$(cat "$p"); kill "$pid" 2>/dev/null || true
    while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done   # its port is free again
    rm -f "$p"
  done
}
if [ "${1:-}" = stop ]; then stop; exit 0; fi
stop
mkdir -p "$RUN"
bash "$BASE/tools/test-fixtures.sh" "$BASE"
if [ -f "$BASE/stubs/api/server.py" ]; then
  python3 "$BASE/stubs/api/server.py" --data "$RUN/api-data.json" --cert "$BASE/.tls/server.pem" \
    --key "$BASE/.tls/server.key" > "$RUN/api.log" 2>&1 &
  echo $! > "$RUN/api.pid"
fi
# user: the key is readable by this user only, so mosquitto keeps it instead of changing to its own
printf 'listener 8883 127.0.0.1\ncertfile %s\nkeyfile %s\nallow_anonymous true\nuser %s\n' \
  "$BASE/.tls/server.pem" "$BASE/.tls/server.key" "$(id -un)" > "$RUN/mosquitto.conf"
mosquitto -c "$RUN/mosquitto.conf" > "$RUN/mosquitto.log" 2>&1 &
echo $! > "$RUN/mosquitto.pid"
for i in $(seq 1 50); do
  ok=1
  [ -f "$RUN/api.pid" ] && { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || ok=0; }
  (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null || ok=0
  [ $ok = 1 ] && exit 0
  sleep 0.2
done
echo "servers did not start; see $RUN" >&2; exit 1
