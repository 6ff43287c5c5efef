#!/bin/bash
# Starts the services the program needs, then the program itself, from the project root.
set -e
cd "$(dirname "$0")"
scripts/services.sh
exec mvn -q javafx:run
