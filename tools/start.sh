#!/usr/bin/env bash
# The start command: builds the app, then runs it under Robolectric (stubs/host) with the API stand-in
# (stubs/server) answering for the app's servers on this machine, and reads typed commands from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.conscryptMode=OFF -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin \
    -Djavax.net.ssl.trustStoreType=PKCS12 \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" standin.host.AppShell
