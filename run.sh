#!/usr/bin/env bash
# Starts a program of this project against the stand-ins in stubs/ (see README.md):
#   ./run.sh [MAIN_CLASS] [ARGS...]   MAIN_CLASS defaults to ui.AramLite
# The working folder is $WORKDIR (default ./work), seeded from workdir/ on first use.
set -e
root=$(cd "$(dirname "$0")" && pwd)
cd "$root"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
cp=$(cat target/cp.txt)
fx=$(tr ':' '\n' < target/cp.txt | grep '/org/openjfx/' | paste -sd:)
main=${1:-ui.AramLite}; shift || true
work=${WORKDIR:-$root/work}
mkdir -p "$work" && cp -rn workdir/. "$work/"
cd "$work"
PATH="$root/stubs/bin:$PATH" XDG_DATA_DIRS="$root/stubs/desktop:${XDG_DATA_DIRS:-/usr/local/share:/usr/share}" exec java --module-path "$fx" --add-modules javafx.controls,javafx.fxml,javafx.swing \
  --add-exports javafx.graphics/com.sun.glass.ui=ALL-UNNAMED --add-exports javafx.graphics/com.sun.javafx.tk=ALL-UNNAMED \
  -cp "$root/target/classes:$cp" -Ddevice.host=127.0.0.2 -Djdk.net.hosts.file="$root/stubs/vendor/hosts" \
  -Dupload.url=http://127.0.0.1:7010/api/saveData.do $JAVA_OPTS "$main" "$@"
