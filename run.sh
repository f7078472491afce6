#!/usr/bin/env bash
# ./run.sh [steps-file]  starts the app under Robolectric and plays the steps (see
# src/test/java/com/ralrofen/run/AppRunner.kt for the step syntax and the -D settings).
# Env: BUILD_DIR (default target), JAVA_OPTS (extra JVM options, e.g. -Drun.port=8099).
set -euo pipefail
cd "$(dirname "$0")"
BUILD="$(realpath -m "${BUILD_DIR:-target}")"
MVN=(mvn -q -DbuildDir="$BUILD")
STAMP="$BUILD/run-build.stamp"
if [ ! -f "$STAMP" ] || [ -n "$(find pom.xml build src stubs -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  "${MVN[@]}" test-compile
  touch "$STAMP"
fi
CP_FILE="$BUILD/test-cp.txt"
if [ ! -s "$CP_FILE" ] || [ pom.xml -nt "$CP_FILE" ]; then
  "${MVN[@]}" dependency:build-classpath -Dmdep.includeScope=test -DincludeScope=test -DexcludeTypes=aar \
    -Dmdep.outputFile="$CP_FILE"
fi
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx4g --add-opens java.base/java.io=ALL-UNNAMED -Drun.port=8099 ${JAVA_OPTS:-} \
  -cp "$BUILD/test-classes:$BUILD/classes:$(cat "$CP_FILE")" com.ralrofen.run.AppRunnerKt "$@"
