#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies
# has put the .aar files into $T/aars/{main,test}.
#  1. unpacks every AAR; its classes.jar (+ libs/*.jar) goes into $T/classes (test AARs: $T/test-classes)
#  2. normalises aapt2-only syntax in the AARs' res so that aapt v1 accepts it
#  3. runs aapt v1 (the resource apk for Robolectric, R.txt), then build/r-classes.py: the R classes
set -euo pipefail
BASE=$1; T=$2; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
APK_DIR="$T/aapt"
rm -rf "$APK_DIR"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$APK_DIR"

unpack() { # $1 = aar, $2 = class output dir; skipped when already unpacked from this very file
  local d="$T/aar/$(basename "$1" .aar)"
  [ -f "$d/.stamp" ] && [ "$d/.stamp" -nt "$1" ] && return 0
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$1" -d "$d" -x 'jni/*' 'assets/*' '*.so' '*javadoc*' 2>/dev/null || true
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -s "$j" ] && { unzip -qo "$j" -d "$2" || [ $? -eq 1 ]; }   # 1: warnings only (an empty jar)
  done
  python3 "$BASE/build/aar-res-fix.py" "$d"
  touch "$d/.stamp"
}
for f in "$T"/aars/main/*.aar; do [ -f "$f" ] && unpack "$f" "$T/classes"; done
for f in "$T"/aars/test/*.aar; do [ -f "$f" ] && unpack "$f" "$T/test-classes"; done

# aapt v1 has no navigation type: the graphs are staged as xml resources, and R.navigation names them
APP_RES="$T/res-app"; rm -rf "$APP_RES"; cp -r "$BASE/src/main/res" "$APP_RES"
NAV=""
if [ -d "$APP_RES/navigation" ]; then
  NAV=$(cd "$APP_RES/navigation" && ls | sed 's/\.xml$//' | tr '\n' ',')
  mkdir -p "$APP_RES/xml"; mv "$APP_RES"/navigation/* "$APP_RES/xml/"; rmdir "$APP_RES/navigation"
  sed -i '/type="navigation"/d' "$APP_RES/values/public.xml"
fi
RES=(-S "$APP_RES")          # first -S wins: the app overrides its libraries
LIBS=()
for f in "$T"/aars/main/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && LIBS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)=$d/R.txt")
done
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$APK_DIR" --output-text-symbols "$APK_DIR" \
  -F "$APK_DIR/resources.ap_"
# R classes for the app, its sub-packages (build/r-packages.txt) and every library, compiled into $T/classes
NAV="$NAV" python3 "$BASE/build/r-classes.py" "$APK_DIR/R.txt" "$T/r" "$T/classes" com.torrator.qingyan "$BASE/build/r-packages.txt" "${LIBS[@]}"
