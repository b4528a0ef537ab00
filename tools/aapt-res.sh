#!/bin/bash
# Usage: aapt-res.sh <project basedir> <build dir>
# Unzips each AAR that maven-dependency-plugin copied, puts its classes.jar (and libs/*.jar) into
# target/classes, compiles the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_, writes R.java for the app and every AAR package, and writes Robolectric's
# com/android/tools/test_config.properties onto the class path.
set -euo pipefail
BASE=$1; T=$2
AARS=$T/aars; GEN=$T/generated-sources/r; CLS=$T/classes
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$AARS" "$GEN" "$CLS/com/android/tools"
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
RES=(-S "$BASE/src/main/res")
PKGS=()
for a in "$T"/aar-files/*.aar; do
  d=$AARS/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    # aapt 1 does not know the <id name="x"/> values tag: rewrite it to <item type="id">
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  pkg=$(manifest_pkg "$d/AndroidManifest.xml")
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$CLS"; fi
  done
done
APP_PKG=$(manifest_pkg "$BASE/src/main/AndroidManifest.xml")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES[@]}" -A "$BASE/src/main/assets" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
cat > "$CLS/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
