#!/bin/bash
# Takes each unpacked AAR's classes into the class path and builds R with aapt
# from the app's res and the AARs' res folders.
set -e
T="$1"
B="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
PKGS=()
for a in "$T"/aar/*.aar; do
  name=$(basename "$a" .aar)
  d="$T/aar/$name/"
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  dest="$T/classes"
  [[ "$name" == *.monitor-* ]] && dest="$T/test-classes"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest" -x "META-INF/*" || [ $? = 11 ]; fi
  done
  if [[ "$name" != *.monitor-* ]] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m -J "$T/generated-sources/r" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${RES[@]}" --auto-add-overlay --extra-packages "$EXTRA" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_resource_apk=$T/app.ap_
android_custom_package=com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup
P
