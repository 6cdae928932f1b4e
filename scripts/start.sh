#!/usr/bin/env bash
# Starts PostgreSQL and RabbitMQ (scripts/services.sh), builds the service and runs it in the
# foreground. With the argument "stand-ins", runs the stand-ins of the outside services instead.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath
export CMS_DIRECTORY="${CMS_DIRECTORY:-$PWD/files/cms}" MAIL_DIRECTORY="${MAIL_DIRECTORY:-$PWD/files/outbox}"
export MODELS_DIRECTORY="${MODELS_DIRECTORY:-$PWD/src/main/resources/models}"
# The stand-ins' HTTP server (help center and social network) and what they accept.
export AQUA6BO_URL="${AQUA6BO_URL:-http://localhost:8099}" APPLICATION_TOKEN="${APPLICATION_TOKEN:-local-application-token}"
export WORDPRESS_USERNAME="${WORDPRESS_USERNAME:-helpdesk}" WORDPRESS_PASSWORD="${WORDPRESS_PASSWORD:-local-password}"
main=controllers.Main
[ "${1:-}" = stand-ins ] && main=standins.StandIns
exec java -cp "target/classes:$(cat target/classpath)" "$main"
