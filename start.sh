#!/usr/bin/env bash
# Starts the app on its host (see README): bash start.sh
# or the API server stand-in alone:           bash start.sh server --user EMAIL:PASSWORD [...]
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile
cp="target/test-classes:target/classes:target/aar-classes:target/robolectric:$(cat target/classpath.txt)"
if [ "${1:-}" = server ]; then
    shift
    exec java -cp "$cp" standin.ApiServerKt "$@"
fi
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -cp "$cp" org.junit.runner.JUnitCore ru.pelrira.karatopto.Start
