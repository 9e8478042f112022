#!/usr/bin/env bash
# Called by pom.xml before compiling: unzips the AARs that Maven copied to target/aars, makes the
# R classes and the resource APK with Debian's aapt (framework-res.apk as the platform), and writes
# the config Robolectric reads from the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
res=(); packages=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name=…/> shorthand nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=pl.soltevia
PROPS
