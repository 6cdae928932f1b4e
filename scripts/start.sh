#!/usr/bin/env bash
# Starts PostgreSQL and RabbitMQ (scripts/services.sh), builds the service and runs it in the
# foreground. Other arguments go to controllers.Main.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath
exec java -cp "target/classes:$(cat target/classpath)" controllers.Main "$@"
