#!/usr/bin/env bash
# Installs PostgreSQL and RabbitMQ from Debian's packages where they are missing, starts them,
# creates the databases cms (the service's) and cms_test (the tests') and loads the schema.
set -euo pipefail
cd "$(dirname "$0")/.."

missing=()
ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || missing+=(postgresql)
command -v rabbitmq-server >/dev/null || missing+=(rabbitmq-server)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main >/dev/null
# A cluster counts as up when its socket answers: a machine restored from an image can keep a stale
# postmaster.pid whose number another process now holds, which `pg_ctlcluster status` takes as running.
for _ in $(seq 30); do
  pg_lsclusters -h | grep -q "^$version main [0-9]* online" && break
  pg_ctlcluster "$version" main start || sleep 1
done

rabbitmqctl -q status >/dev/null 2>&1 || rabbitmq-server -detached
for _ in $(seq 60); do rabbitmqctl -q await_startup >/dev/null 2>&1 && break; sleep 1; done
rabbitmqctl -q await_startup

as_postgres() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
[ "$(as_postgres -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'cms'")" = 1 ] ||
  as_postgres -c "CREATE ROLE cms LOGIN PASSWORD 'cms'"
for db in cms cms_test; do
  [ "$(as_postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$db'")" = 1 ] ||
    as_postgres -c "CREATE DATABASE $db OWNER cms"
  PGPASSWORD=cms PGOPTIONS='-c client_min_messages=warning' psql -q -v ON_ERROR_STOP=1 -h localhost -U cms -d "$db" -f src/main/resources/schema.sql
done
echo "PostgreSQL and RabbitMQ are up; databases cms and cms_test are ready."
