#!/bin/bash
# Starts what the program needs on this machine and prepares its settings. Run as root; safe to
# run again (what exists already is left as it is).
#   - TLS certificates in var/certs/ (CA, server for localhost, client)
#   - Mosquitto on 127.0.0.1:8883, TLS only, client certificate required
#   - PostgreSQL: role fp (password fp), database $DB_NAME with schema.sql and seed.sql
#   - $WORKDIR/encfg.ini pointing at both, encrypted as ConfigLoader reads it
#   - $WORKDIR/TemplateForm76.xls, the monthly reports' template
# Settings: WORKDIR (default: the project root), DB_NAME (default: fpmanagement).
set -e

ROOT="$(cd "$(dirname "$0")/.." && pwd)"
WORKDIR="${WORKDIR:-$ROOT}"
DB_NAME="${DB_NAME:-fpmanagement}"
VAR="$ROOT/var"
CERTS="$VAR/certs"
MQTT_PORT=8883
CONFIG_KEY="notify@corp.test"

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

# ---------- certificates ----------
mkdir -p "$CERTS"
chmod 755 "$VAR" "$CERTS"
made_certs=no
if [ ! -f "$CERTS/ca.crt" ] || [ ! -f "$CERTS/server.crt" ] || [ ! -f "$CERTS/server.key" ] \
        || [ ! -f "$CERTS/client.crt" ] || [ ! -f "$CERTS/client.key" ]; then
    (
        cd "$CERTS"
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Local test CA" \
            -keyout ca.key -out ca.crt 2>/dev/null
        openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" \
            -keyout server.key -out server.csr 2>/dev/null
        openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 \
            -extfile <(printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\n') -out server.crt 2>/dev/null
        openssl req -newkey rsa:2048 -nodes -subj "/CN=client" \
            -keyout client.key -out client.csr 2>/dev/null
        openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 \
            -out client.crt 2>/dev/null
        rm -f server.csr client.csr ca.srl
        chmod 644 ca.crt server.crt client.crt client.key
        chmod 600 ca.key
        chgrp mosquitto server.key
        chmod 640 server.key
    )
    made_certs=yes
    echo "certs: made CA, server (localhost) and client certificates in var/certs"
else
    echo "certs: present in var/certs"
fi

# ---------- mosquitto ----------
mkdir -p "$VAR/mosquitto"
chown mosquitto "$VAR/mosquitto"
cat > "$VAR/mosquitto.conf" <<EOF
listener $MQTT_PORT 127.0.0.1
cafile $CERTS/ca.crt
certfile $CERTS/server.crt
keyfile $CERTS/server.key
require_certificate true
allow_anonymous true
persistence false
pid_file $VAR/mosquitto/mosquitto.pid
log_dest file $VAR/mosquitto/mosquitto.log
EOF
if [ "$made_certs" = yes ] && port_open $MQTT_PORT && [ -f "$VAR/mosquitto/mosquitto.pid" ]; then
    # ours runs with certificates that are gone: restart it with the new ones
    kill "$(cat "$VAR/mosquitto/mosquitto.pid")" 2>/dev/null || true
    for i in $(seq 50); do port_open $MQTT_PORT || break; sleep 0.1; done
fi
if port_open $MQTT_PORT; then
    echo "mosquitto: already listening on 127.0.0.1:$MQTT_PORT"
else
    mosquitto -c "$VAR/mosquitto.conf" -d
    for i in $(seq 50); do port_open $MQTT_PORT && break; sleep 0.1; done
    if ! port_open $MQTT_PORT; then
        echo "mosquitto: failed to start, see var/mosquitto/mosquitto.log" >&2
        exit 1
    fi
    echo "mosquitto: started on 127.0.0.1:$MQTT_PORT (TLS, client certificate required)"
fi

# ---------- postgresql ----------
read -r PG_VERSION PG_CLUSTER PG_PORT PG_STATUS _ < <(pg_lsclusters -h | head -n 1) || true
if [ -z "$PG_VERSION" ]; then
    PG_VERSION=15
    PG_CLUSTER=main
    pg_createcluster "$PG_VERSION" "$PG_CLUSTER" >/dev/null
    read -r PG_VERSION PG_CLUSTER PG_PORT PG_STATUS _ < <(pg_lsclusters -h | head -n 1)
fi
if [ "$PG_STATUS" = online ]; then
    pg_state="running"
else
    pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start
    pg_state="started"
fi
for i in $(seq 50); do port_open "$PG_PORT" && break; sleep 0.2; done

as_postgres() {
    runuser -u postgres -- psql -p "$PG_PORT" -v ON_ERROR_STOP=1 -q -X "$@"
}
if [ -z "$(as_postgres -tA -c "SELECT 1 FROM pg_roles WHERE rolname = 'fp'")" ]; then
    as_postgres -c "CREATE ROLE fp LOGIN PASSWORD 'fp'"
    pg_state="$pg_state, role fp created"
fi
if [ -z "$(as_postgres -tA -c "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" ]; then
    as_postgres -c "CREATE DATABASE \"$DB_NAME\" OWNER fp"
    pg_state="$pg_state, database $DB_NAME created"
fi
if [ -z "$(as_postgres -d "$DB_NAME" -tA -c "SELECT to_regclass('public.administrators')")" ]; then
    as_postgres -d "$DB_NAME" -c "CREATE EXTENSION IF NOT EXISTS pgcrypto"
    # the tables belong to fp, which must be able to replace the view and truncate tables
    PGPASSWORD=fp psql -h localhost -p "$PG_PORT" -U fp -d "$DB_NAME" -v ON_ERROR_STOP=1 -q -X -1 \
        -c "SET client_min_messages = warning" \
        -f "$ROOT/src/main/resources/schema.sql" -f "$ROOT/src/main/resources/seed.sql"
    pg_state="$pg_state, schema and seed loaded"
else
    pg_state="$pg_state, schema present"
fi
echo "postgresql: $PG_VERSION/$PG_CLUSTER on localhost:$PG_PORT $pg_state (database $DB_NAME, user fp)"

# ---------- encfg.ini ----------
mkdir -p "$WORKDIR"
if [ -f "$WORKDIR/encfg.ini" ]; then
    echo "encfg.ini: present in $WORKDIR, left as it is"
else
    key_hex="$(printf '%s' "$CONFIG_KEY" | od -An -tx1 | tr -d ' \n')"
    cat <<EOF | openssl enc -aes-128-ecb -K "$key_hex" -out "$WORKDIR/encfg.ini"
SHORT_LANG=bg
COMPANY=Soltera
DB_LOCATION=//localhost:$PG_PORT/$DB_NAME
DB_USER=fp
DB_PASS=fp
MQTT_CLIENT=fpmanagement
MQTT_SECURE_BROKER=localhost
MQTT_SECURE_PORT=$MQTT_PORT
MQTT_CA_FILE=$CERTS/ca.crt
MQTT_CCRT_FILE=$CERTS/client.crt
MQTT_CKEY_FILE=$CERTS/client.key
TLS=TLSv1.2
HOTEL=false
TECHNO=false
USB_ENROLL=false
SHIFTS=false
GROUPS=false
STRICT_PASSWORD=false
CARD=false
AUTOSAP=true
ADMIN_MAIL=true
ENERGY=false
MASHINES=false
RELAYS=false
DEBUG=false
ANTIPASS_GROUPS=false
MAX_FINGERS=5000
WINBET=false
CARD_SCANNER=false
IMPORT=false
SENSOR=SM25
SLOT_ZERO=false
EOF
    echo "encfg.ini: written to $WORKDIR (database $DB_NAME, broker localhost:$MQTT_PORT)"
fi

# ---------- report template ----------
# the monthly reports copy ./TemplateForm76.xls from the working folder
if [ ! -f "$WORKDIR/TemplateForm76.xls" ]; then
    cp "$ROOT/src/main/resources/TemplateForm76.xls" "$WORKDIR/TemplateForm76.xls"
    echo "TemplateForm76.xls: copied to $WORKDIR"
fi
