#!/usr/bin/env bash
# Starts the stand-in for the app's backend (for tests and local runs): makes a TLS keystore,
# truststore and JVM hosts file under target/standin/ when absent, compiles StandinServer with
# javac into target/standin/classes and runs it in the foreground.
#   usage: stubs/server/run.sh [PORT]          (PORT default 8787, or $STANDIN_PORT)
#   env:   STANDIN_HTTPS_PORT (default 443; "off" disables HTTPS), STANDIN_PAGE_SIZE (default 10)
# A client JVM reaches the fixed hosts with
#   -Djdk.net.hosts.file=target/standin/hosts
#   -Djavax.net.ssl.trustStore=target/standin/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
cd "$(dirname "$0")/../.."
OUT=target/standin
PORT="${1:-${STANDIN_PORT:-8787}}"
HTTPS_PORT="${STANDIN_HTTPS_PORT:-443}"
PASS=changeit
HOSTS="up.storage.example console.school-app.example upgrade.example cdn.example static.example"
mkdir -p "$OUT/classes" "$OUT/uploads"

if [ ! -f "$OUT/server.jks" ]; then
    SAN="ip:127.0.0.1"
    for h in $HOSTS; do SAN="dns:$h,$SAN"; done
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=up.storage.example, O=stand-in for tests" -ext "SAN=$SAN" \
        -storetype JKS -keystore "$OUT/server.jks" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
    keytool -exportcert -rfc -alias standin -keystore "$OUT/server.jks" -storepass "$PASS" \
        -file "$OUT/standin.crt" >/dev/null 2>&1
    rm -f "$OUT/truststore.jks"
    keytool -importcert -noprompt -alias standin -file "$OUT/standin.crt" \
        -storetype JKS -keystore "$OUT/truststore.jks" -storepass "$PASS" >/dev/null 2>&1
    echo "made $OUT/server.jks, $OUT/standin.crt and $OUT/truststore.jks (password $PASS)"
fi

: > "$OUT/hosts"
for h in $HOSTS; do echo "127.0.0.1 $h" >> "$OUT/hosts"; done

javac -encoding UTF-8 -d "$OUT/classes" stubs/server/*.java

HTTPS_ARGS=()
if [ "$HTTPS_PORT" != "off" ]; then
    HTTPS_ARGS=("keystore=$OUT/server.jks" "storepass=$PASS" "https-port=$HTTPS_PORT")
fi
exec java -Dfile.encoding=UTF-8 -Dstdout.encoding=UTF-8 -Djava.awt.headless=true -cp "$OUT/classes" StandinServer \
    "port=$PORT" "home=stubs/server" "data=$OUT" "page-size=${STANDIN_PAGE_SIZE:-10}" "${HTTPS_ARGS[@]}"
