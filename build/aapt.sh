#!/bin/bash
# Links the app's and the AARs' resources (unzipped by build/android-libs) with aapt v1:
# R.java into target/generated-sources/r, resources into target/resources.ap_,
# and Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
root="$PWD"
libs=build/android-libs/target/aar
[ -d "$libs" ] || { echo "run first: mvn -q -f build/android-libs/pom.xml install" >&2; exit 1; }
args=() pkgs="com.evdarix.mlks:com.evdarix.components:com.evdarix.lib.mlkc"
for dir in "$libs"/*/; do
  if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$pkgs" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.evdarix.app
CONF
