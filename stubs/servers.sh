#!/bin/bash
# Starts/stops the local stand-ins of the app's backend: PostgreSQL (+PostGIS), parse-server with the
# app's cloud code and seed data (stubs/parse-server) and the link crawler (stubs/crawler).
# Usage: stubs/servers.sh start|stop. Runs as root (postgres runs as user postgres) with no input.
# Logs, pid files, database and uploaded files live in $PEEKEASY_RUN (default /tmp/peekeasy-servers).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${PEEKEASY_RUN:-/tmp/peekeasy-servers}
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=${PEEKEASY_PG_PORT:-5433}
export PARSE_PORT=${PARSE_PORT:-1337} CRAWLER_PORT=${CRAWLER_PORT:-8090}
export DATABASE_URI=postgres://postgres@127.0.0.1:$PGPORT/peekeasy
PARSE_URL=http://localhost:$PARSE_PORT/parse
CRAWLER_URL=http://localhost:$CRAWLER_PORT/share/

pg() { if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi; }
up() { node -e 'fetch(process.argv[1]).then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))' "$1"; }
wait_up() { for _ in $(seq 120); do up "$1" && return 0; sleep 0.5; done; echo "no answer from $1, see $RUN/*.log" >&2; exit 1; }
start_node() { # name dir url
  up "$3" && return 0
  (cd "$RUN" || exit 1; nohup node "$2/index.js" </dev/null >"$RUN/$1.log" 2>&1 & echo $! >"$RUN/$1.pid")
  wait_up "$3"
}

start() {
  mkdir -p "$RUN/pg"
  if [ ! -e /usr/share/postgresql/15/extension/postgis.control ] && [ "$(id -u)" = 0 ]; then
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-15-postgis-3 >"$RUN/apt.log" 2>&1
  fi
  [ "$(id -u)" = 0 ] && chown postgres: "$RUN/pg"
  if [ ! -f "$RUN/pg/data/PG_VERSION" ]; then
    pg "$PGBIN/initdb" -D "$RUN/pg/data" -U postgres -A trust -E UTF8 >"$RUN/pg/initdb.log"
  fi
  if ! "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT"; then
    local pid; pid=$(head -1 "$RUN/pg/data/postmaster.pid" 2>/dev/null || true)  # stale after a reboot
    [ -n "$pid" ] && [ "$(cat "/proc/$pid/comm" 2>/dev/null)" != postgres ] && rm -f "$RUN/pg/data/postmaster.pid"
    pg "$PGBIN/pg_ctl" -D "$RUN/pg/data" -l "$RUN/pg/postgres.log" -w \
      -o "-p $PGPORT -k $RUN/pg -c listen_addresses=localhost" start >/dev/null
  fi
  local psql="$PGBIN/psql -h localhost -p $PGPORT -U postgres -v ON_ERROR_STOP=1 -qtA"
  [ "$($psql -c "SELECT 1 FROM pg_database WHERE datname='peekeasy'")" = 1 ] || $psql -c 'CREATE DATABASE peekeasy'
  $psql -d peekeasy -c 'SET client_min_messages=warning' -c 'CREATE EXTENSION IF NOT EXISTS postgis'
  if [ ! -d "$HERE/parse-server/node_modules" ]; then
    (cd "$HERE/parse-server" && if [ -f package-lock.json ]; then npm ci --no-audit --no-fund; else npm install --no-audit --no-fund; fi) >"$RUN/npm.log" 2>&1
  fi
  start_node parse-server "$HERE/parse-server" "http://127.0.0.1:$PARSE_PORT/parse/health"
  start_node crawler "$HERE/crawler" "http://127.0.0.1:$CRAWLER_PORT/share/"
  PARSE_URL=http://127.0.0.1:$PARSE_PORT/parse node "$HERE/parse-server/seed.js"
  cat <<EOF
Parse server:  $PARSE_URL/  appId peekeasy-local  clientKey peekeasy-local-client  masterKey peekeasy-local-master
Crawler:       $CRAWLER_URL
PostgreSQL:    $DATABASE_URI
Logs and pids: $RUN
EOF
}

stop() {
  for n in crawler parse-server; do
    local pid; pid=$(cat "$RUN/$n.pid" 2>/dev/null || true)
    if [ -n "$pid" ] && grep -qa "$n/index.js" "/proc/$pid/cmdline" 2>/dev/null; then kill "$pid"; fi
    rm -f "$RUN/$n.pid"
  done
  if [ -f "$RUN/pg/data/PG_VERSION" ] && "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT"; then
    pg "$PGBIN/pg_ctl" -D "$RUN/pg/data" -m fast -w stop >/dev/null
  fi
  echo "stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
