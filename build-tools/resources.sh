#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and resources.ap_ with Debian's aapt (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aars/x && mkdir -p $t/aars/x $t/classes $t/test-classes $t/generated-sources/r
pkgs=(); resdirs=()
for aar in $t/aars/all/*.aar; do
  name=$(basename "$aar" .aar); d=$t/aars/x/$name
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  dest=$t/classes; [ -f "$t/aars/main/$name.aar" ] || dest=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
  if [ "$dest" = "$t/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ru.norvolin.medi.prod
P
