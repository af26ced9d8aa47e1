#!/usr/bin/env bash
# The start: builds what is needed, then runs the app (LaunchActivity) under Robolectric on the
# simulated phone, against the stub backend, reading typed commands from standard input (README.md).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt \
  < /dev/null > target-build.log 2>&1 || { cat target-build.log; exit 1; }
rm -f target-build.log
# the phone's ping is the stand-in in stubs/ping
export PATH="$PWD/stubs/ping:$PATH"
# the app's own log and stack traces go to target/start.log, the screen to standard output
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=stubs/stub.p12 -Djavax.net.ssl.trustStorePassword=stubstub \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" org.junit.runner.JUnitCore stubs.host.Start 2> target/start.log
