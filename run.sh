#!/usr/bin/env bash
# Starts the app as a user would, with Robolectric as the device: ./run.sh [link | code]
# Starts the stand-in interview server (its log: target/server.log), then the host runner (AppHost), which
# prints each screen and reads commands (tap, type, back, wait, clip, png, quit) from standard input.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/test-classes/com/telvorio/candidate/AppHost.class ] || mvn -q -B test-compile
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
CP=target/test-classes:target/classes:$(cat target/classpath.txt)
STORE=${STORE:-target/server-store}
mkdir -p "$STORE"
java -cp "$CP" server.InterviewServer --data stubs/server/data --store "$STORE" >target/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 100); do [ -f "$STORE/truststore.jks" ] && grep -q "http on" target/server.log && break; sleep 0.2; done
java -cp "$CP" -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=scripts/hosts \
  -Djavax.net.ssl.trustStore="$STORE/truststore.jks" -Dapphost.qualifiers="${QUALIFIERS:-}" com.telvorio.candidate.AppHost "$@"
