#!/bin/sh
# Sets up the database: creates it, loads the metadata tables (src/main/sql/metadata.sql) and
# builds every data table they describe with cases.SqlTables; also makes the run-time folders.
# Usage, after the build:  ./setup.sh [database]   (default: mellevex)
set -e
cd "$(dirname "$0")"
db=${1:-mellevex}
mkdir -p var/conf var/data var/tmp var/users var/filters var/archive var/templates var/scheduler/cfg var/queue var/cd var/attachments var/admin
# the shipped lists (the worklist's @system default list), unless there are others already
cp -rn src/main/users/. var/users/
# the shipped layouts of the types that have no built-in one (the order's print layout)
cp -rn src/main/templates/. var/templates/
mysql -h127.0.0.1 -uroot -e "CREATE DATABASE IF NOT EXISTS \`$db\`"
mysql -h127.0.0.1 -uroot "$db" < src/main/sql/metadata.sql
tables=$(mysql -h127.0.0.1 -uroot -N "$db" -e "SELECT DISTINCT TABLENAME FROM Dctables")
java -DDB_NAME="$db" -cp "target/classes:target/lib/*" cases.SqlTables $tables
