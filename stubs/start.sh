#!/usr/bin/env bash
# The start: brings up the stub server on 127.0.0.1:80, then the app in Robolectric from its
# manifest's launcher (stubs/host/com/fennono/stub/Start.java), and stops the server after.
set -e
cd "$(dirname "$0")/.."
java stubs/server/com/fennono/stub/StubServer.java 80 stubs/server/data target/feedback.log &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 1 100); do (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.2; done
mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
