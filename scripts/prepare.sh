#!/usr/bin/env bash
# Runs before the compilers (Maven's generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars (their classes go to the class path, their res/ to aapt), makes R with Debian's aapt and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
overlays=()
for a in "$T"/aars/*.aar "$T"/aars-test/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  out=$T/classes
  if [ "$(basename "$(dirname "$a")")" = aars-test ]; then
    [ -f "$T/aars/$n.aar" ] && continue
    out=$T/test-classes
  fi
  if [ ! -f "$out/.aar-$n" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x "META-INF/*" || [ $? = 11 ]; fi
    touch "$out/.aar-$n"
  fi
  case "$n" in androidx.core.*|androidx.lifecycle.*|androidx.arch.*|androidx.versionedparcelable.*) continue ;; esac
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then overlays+=(-S "$d/res"); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${overlays[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.telvorio.api:android.support.v7.appcompat:android.support.compat:androidx.browser \
  -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.telvorio.candidate.generic
PROPS
