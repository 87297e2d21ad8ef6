#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): Maven puts no AAR on a class path, so this
# unpacks each AAR's classes into target/classes, then links the app's resources with the AARs'
# ones through Debian's aapt, writing R for the app, the plugin and each AAR package, and the
# resource table that Robolectric reads (target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
# These packages keep the R.java files that src/main/java holds.
own_r=" androidx.cardview androidx.coordinatorlayout androidx.recyclerview "

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=com.fenbezo.tap.tapchampsplugin
IFS=: read -ra aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ]; then
    # API 29's aapt knows neither <id name=...> in values files nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -s "$dir/R.txt" ] && [[ "$own_r" != *" $pkg "* ]]; then
    packages="$packages:$pkg"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.fenbezo.tap
EOF
