#!/usr/bin/env bash
# The start command: starts the broker and the stub backend (stubs/Backend.java), then runs the app
# under Robolectric on the drive in stubs/drive.txt (src/test/java/.../Drive.java). Arguments go to
# Maven, e.g. -Dlimit=70 -Ddrive=my-drive.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/broker.sh
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/backend.classpath -Dmdep.includeArtifactIds=amqp-client,slf4j-api
java -cp "$(cat target/backend.classpath)" stubs/Backend.java > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend' EXIT
until grep -q waiting target/backend.log; do kill -0 $backend; sleep 0.5; done
mvn -B -q test -Dtest=Drive -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 | grep -v "Matching wrappers"
echo "== Stub backend's log"
cat target/backend.log
