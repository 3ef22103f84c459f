#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, then has aapt (v1) link the app's resources with
# theirs: R.java for the app and each library package, and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar gen=target/generated-sources/r out=target/test-classes/com/android/tools
mkdir -p "$gen" "$out"
res=() pkgs=()
for f in "$aars"/*.aar; do
  d="${f%.aar}"
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    # aapt v1 does not know the <id> tag that newer AARs use in values.xml
    [ -f "$d/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^androidx.cardview$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
# androidx.cardview keeps the R.java of src/main/java
rm -rf "$gen/androidx/cardview"
cat > "$out/test_config.properties" <<EOF
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.raltelin.app
EOF
