#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class paths and makes R and the resource package with aapt.
# main: compile/runtime AARs into target/classes, then aapt; test: test AARs into target/test-classes
# and the config Robolectric reads to find the manifest and the resource package.
set -euo pipefail
target=$PWD/target
unpack() { # $1: folder of AARs, $2: class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir" "$2"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; fi
    done
  done
}
if [ "$1" = main ]; then
  res=() packages=()
  for scope in compile runtime; do
    [ -d "$target/aars/$scope" ] || continue
    unpack "$target/aars/$scope" "$target/classes"
    for aar in "$target/aars/$scope"/*.aar; do
      dir=$target/aar/$(basename "$aar" .aar)
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
  done
  mkdir -p "$target/generated-sources/aapt"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/aapt" -F "$target/app.ap_"
else
  unpack "$target/aars/test" "$target/test-classes"
  mkdir -p "$target/test-classes/com/android/tools"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.mivorio.dev770802.app863016
PROPS
fi
