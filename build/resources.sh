#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to target/aars (its classes.jar into target/classes, its res/
# beside it), then runs aapt: R for the app and every library package, and the resource apk that
# Robolectric reads (named in target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
aars=$target/aars
out=$target/unpacked
gen=$target/generated-sources/r
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
packages=(com.al.obdroad com.almetor.arcmenulibrary)
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" \
  -F "$target/ediag.ap_" > "$target/aapt.log" 2>&1 || { grep -v 'nothing matches overlay' "$target/aapt.log"; exit 1; }
cat > "$target/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$target/ediag.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.al.ediag
P
