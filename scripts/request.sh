#!/usr/bin/env bash
# Puts one request on a queue of the running service and prints the answer:
#   scripts/request.sh <queue> <json> [module] [user]
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/classpath ] || mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath
exec java -cp "target/classes:$(cat target/classpath)" controllers.Main request "$@"
