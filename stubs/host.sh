#!/bin/bash
# STAND-IN for ADempiere's installer and client (see README):
#   stubs/host.sh setup           builds, then makes a fresh database: the host's tables and dictionary
#                                 (stub.Dictionary), stubs/seed.sql, then the plug-in's own SQL
#   stubs/host.sh <action ...>    starts the host with the plug-in and performs one user action (stub.Client)
# Settings: DB_HOST, DB_PORT, DB_NAME, DB_USER, DB_PASSWORD, PGSUPERUSER (default localhost, 5432, adempiere, postgres).
set -euo pipefail
cd "$(dirname "$0")/.."
export ADEMPIERE_APPS_TYPE=standalone
H=${DB_HOST:-localhost} P=${DB_PORT:-5432} D=${DB_NAME:-adempiere} U=${DB_USER:-adempiere} W=${DB_PASSWORD:-adempiere}
if [ ! -f target/cp.txt ] || [ "${1:-}" = setup ]; then
  mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
fi
CP=target/classes:target/test-classes:$(cat target/cp.txt)
if [ "${1:-}" = setup ]; then
  psql -h "$H" -p "$P" -U "${PGSUPERUSER:-postgres}" -d postgres -q -v ON_ERROR_STOP=1 <<SQL
DROP DATABASE IF EXISTS $D;
DO \$\$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname='$U') THEN CREATE ROLE $U LOGIN PASSWORD '$W'; END IF; END\$\$;
CREATE DATABASE $D OWNER $U;
SQL
  java -cp "$CP" stub.Dictionary > target/dictionary.sql
  for f in target/dictionary.sql stubs/seed.sql src/main/resources/plugin.sql; do
    PGPASSWORD=$W psql -h "$H" -p "$P" -U "$U" -d "$D" -q -v ON_ERROR_STOP=1 -c "CREATE SCHEMA IF NOT EXISTS $U" -f "$f" >/dev/null
  done
  echo "database $D ready"
else
  exec java -Djava.awt.headless=true -cp "$CP" stub.Client "$@"
fi
