#!/usr/bin/env bash
# Starts the app under Robolectric and plays its web page from standard input (see Start.java).
set -euo pipefail
cd "$(dirname "$0")"
# The trust store that JAVA_TOOL_OPTIONS may set is for the app, not for Maven's downloads.
env -u JAVA_TOOL_OPTIONS mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" ir.zallerio.app.Start
