#!/bin/bash
# Android resource + AAR step for a Maven build (no Gradle, no SDK).
# Usage: android-res.sh <project dir> <build dir>
# Needs <build dir>/aars-main.txt and aars-all.txt, the ':'-separated AAR paths that
# maven-dependency-plugin:build-classpath (includeTypes=aar) wrote for scope runtime / test.
#  1. unzips every AAR to <build dir>/aar/<name>/ and its classes.jar (+ libs/*.jar) into
#     <build dir>/classes (compile/runtime AARs) or <build dir>/test-classes (test-only AARs);
#  2. runs Debian's aapt (v1) over src/main/res + every AAR's res/, writing R.java for the app
#     and every library package that has resources, and the resource package resources.ap_;
#  3. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
set -euo pipefail
base=$(cd "$1" && pwd); out=$(mkdir -p "$2" && cd "$2" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK=${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "android-res: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }
manifest=$base/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
app_pkg=$(pkg_of "$manifest")

main_aars=$(tr ':' '\n' < "$out/aars-main.txt")
all_aars=$(tr ':' '\n' < "$out/aars-all.txt")
rm -rf "$out/aar" "$out/merged-assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/merged-assets" "$out/generated-sources/r" "$out/classes" \
  "$out/test-classes/com/android/tools"

res_dirs=(-S "$base/src/main/res")
pkgs=()
n=0
for aar in $all_aars; do
  n=$((n + 1))
  dir=$out/aar/$(printf %03d $n)-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  dest=$out/test-classes
  grep -qxF "$aar" <<< "$main_aars" && dest=$out/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    # aapt2-only syntax that aapt v1 rejects: <id name=..>, <font name=..>, a format on an
    # android: attr inside declare-styleable, and "@id/x" used before the "@+id/x" defining it.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's|<font name=\([^>]*\)>\([^<]*\)</font>|<item type="font" name=\1>\2</item>|g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res_dirs+=(-S "$dir/res")
    pkgs+=("$(pkg_of "$dir/AndroidManifest.xml")")
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$out/merged-assets/"
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$out/merged-assets/"
extra=$(printf '%s\n' "${pkgs[@]}" | { grep -vxF "$app_pkg" || true; } | sort -u | paste -sd: -)

# First -S wins; later ones are overlays (app first, then libraries in Maven's order).
"$AAPT" package -f -m --auto-add-overlay \
  -M "$manifest" "${res_dirs[@]}" -A "$out/merged-assets" -I "$FRAMEWORK" \
  -J "$out/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_merged_assets=$out/merged-assets
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
EOF
echo "android-res: $(wc -w <<< "$all_aars") AARs, ${#pkgs[@]} with resources, R for $app_pkg${extra:+:$extra}"
