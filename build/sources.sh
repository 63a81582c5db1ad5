#!/usr/bin/env bash
# Called by Maven (phase generate-sources): copies src/main/java into $2, less the files that
# build/kept-out/*.txt list (one path under src/main/java a line, then "# reason"), so that neither
# kotlinc nor javac (through -sourcepath) sees them.
set -euo pipefail
BASE=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
cd "$BASE/src/main/java"
# $SOURCES_ALSO may name a file of paths to build although listed (to try files before the list changes)
ALSO=${SOURCES_ALSO:-/dev/null}
cat "$BASE"/build/kept-out/*.txt 2>/dev/null | sed -e 's/#.*//' -e 's/[[:space:]]*$//' | grep -v '^$' | sort -u \
  | comm -23 - <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$ALSO" | grep -v '^$' | sort -u) > "$OUT.kept" || true
find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##' | sort | comm -23 - "$OUT.kept" > "$OUT.list"
tar -cf - -T "$OUT.list" | tar -xf - -C "$OUT"
echo "sources: $(wc -l < "$OUT.list") in the build, $(wc -l < "$OUT.kept") kept out"
