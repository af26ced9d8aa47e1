#!/usr/bin/env bash
# Android resources and AAR classes for the Maven/Robolectric build (run by exec-maven-plugin
# in generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}).
#  1. unpack each AAR to target/aar/x/<file>/
#  2. AAR classes.jar (+ libs/*.jar): main -> target/classes, test -> target/test-classes
#  3. Debian aapt: app res + every main AAR's res -> target/android/resources.ap_ and
#     R.java for the app package and for every AAR package (--extra-packages)
# usage: android-resources.sh <basedir> <build-directory> <app-package>
set -euo pipefail
basedir=$1; target=$2; apppkg=$3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }

x=$target/aar/x
rm -rf "$x" "$target/generated-sources/r" "$target/android"
mkdir -p "$x" "$target/generated-sources/r" "$target/android" "$target/classes" "$target/test-classes"

res_args=(); pkgs=()
for scope in main test; do
  [ -d "$target/aar/$scope" ] || continue
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # the test copy holds every AAR of the test class path: keep only those not in main
    [ $scope = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
    d=$x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    rm -f "$out/module-info.class" "$out/META-INF/MANIFEST.MF"
    # aapt (v1) does not know the aapt2 shorthand <id name="x"/>: rewrite it as <item type="id">
    if [ -d "$d/res" ]; then
      { grep -rlE '<id[[:space:]]' "$d/res" --include='*.xml' || true; } | xargs -r sed -i -E 's#<id([[:space:]]+name="[^"]*")[[:space:]]*/>#<item type="id"\1/>#g'
    fi
    if [ $scope = main ]; then
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$basedir/src/main/assets" ] && assets=(-A "$basedir/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -S "$basedir/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I "$fw" \
  --custom-package "$apppkg" --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/android/resources.ap_"
# aapt also writes a Manifest.java (the manifest's <permission>s) into every package: drop
# them, the app's sources carry their own Manifest class
find "$target/generated-sources/r" -name Manifest.java -delete
echo "aapt: R for $apppkg and ${#pkgs[@]} library packages; $(du -h "$target/android/resources.ap_" | cut -f1) resource apk"
