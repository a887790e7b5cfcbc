#!/bin/bash
# Unzips each AAR of target/aar into target/aar/<name>/, and its classes.jar (+ libs/*.jar)
# into target/classes. Rewrites <id name="x"/> (unknown to aapt v1) into <item type="id" name="x"/>.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes
for aar in aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes -x 'META-INF/*'; fi
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
done
