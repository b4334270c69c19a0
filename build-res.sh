#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs copied into target/deps onto the class path, makes R and
# target/resources.ap_ with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/classes"
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r" "$T/lstar/res/values" "$T/test-classes/com/android/tools"
res=()
for f in "$T"/deps/*.jar; do unzip -qo "$f" -d "$T/classes"; done
for f in "$T"/deps/*.aar; do
  a="$T/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$a"
  for j in "$a"/classes.jar "$a"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$a/res" ]; then
    # aapt 1 does not know aapt2's <id name="x"/>
    sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$a"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$a/res")
  fi
done
# The packages whose R classes the libraries' bytecode uses
pkgs=$(grep -raoh '[a-z][A-Za-z0-9_/]*/R\$[a-z]*' "$T/classes" | sed 's#/R\$.*##' | grep -v '^android$\|^com/allevio' | sort -u | tr / . | paste -sd:)
# android:lStar (API 31) is missing from the API 29 framework-res: a tiny apk declares it under its real id
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/lstar/lstar.apk" \
  -S src/main/res "${res[@]}" -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.ap_" 2> "$T/aapt.log" \
  || { cat "$T/aapt.log"; exit 1; }
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.allevio.clientportal
PROPS
