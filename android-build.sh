#!/bin/bash
# Android build steps Maven lacks (called by maven-antrun-plugin):
#   main: unpack the AARs' classes into target/classes, compile the resources with aapt
#         (R classes for the app and every AAR with resources, target/resources.ap_ for Robolectric)
#   test: unpack the test-only AARs into target/test-classes and point Robolectric at resources.ap_
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
unpack() { # $1 = aar dir, $2 = classes dir
  mkdir -p "$2" "$T/aar"
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar); dir="$T/aar/$name"
    [ -d "$dir" ] && continue
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class'; fi
    done
  done
}
if [ "$1" = main ]; then
  unpack "$T/aars/main" "$T/classes"
  res=(); pkgs=()
  for aar in "$T"/aars/main/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 rejects <id name=…/> and the API 31 attribute android:lStar
      find "$dir/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g; s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g; s/android:lStar/android_lStar/g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  rm -rf "$T/gen-r"; mkdir -p "$T/gen-r"
  extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$FW" -J "$T/gen-r" -F "$T/resources.ap_" --extra-packages "$extra"
  javac --release 8 -nowarn -d "$T/classes" $(find "$T/gen-r" -name '*.java')
else
  unpack "$T/aars/test" "$T/test-classes"
  mkdir -p "$T/test-classes/com/android/tools"
  echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
fi
