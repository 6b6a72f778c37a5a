#!/usr/bin/env bash
# Android's build steps that Maven lacks: unpack each AAR (classes.jar onto the class path, res/ to aapt),
# then run Debian's aapt to write R for the app and library packages and pack the resources that Robolectric loads.
# Usage: tools/android-res.sh <basedir> <target dir>
set -euo pipefail
base=$1; target=$2
aars=$target/aar; classes=$target/classes; gen=$target/generated-sources/r
mkdir -p "$aars" "$classes" "$gen" "$classes/com/android/tools"
res_args=(); packages=com.meltario.freeway.core:com.meltario.freeway.common:com.meltario.freeway.base:com.meltario.freeway.lib:com.meltario.freeway.res:com.meltario.freeway.ui
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar); dir=$aars/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # AndroidX parts come in only through Play services: their classes serve, their res would clash with the support library's
  case $pkg in androidx.*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages=$packages:$pkg
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.meltario.freeway.app
PROPS
