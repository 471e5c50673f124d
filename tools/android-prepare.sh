#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied (target/aar/{main,test}) into a plain JVM build:
#   1. each AAR's classes.jar (and libs/*.jar) unpacked into target/classes or target/test-classes
#   2. Debian's aapt links src/main/res and the AARs' res into target/iris-res.apk and writes the
#      libraries' R.java (de.bellevan.iris keeps its own R.java, its ids pinned by public.xml)
#   3. javac compiles those R.java into target/classes
#   4. test_config.properties tells Robolectric the manifest, resource APK and package
set -euo pipefail
base=$(pwd)
T=$base/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "apt-get install -y aapt android-framework-res" >&2; exit 1; }

X=$T/aar/exploded
G=$T/generated-sources/aapt
rm -rf "$X" "$G"
mkdir -p "$X" "$G" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
pkgs=()
for kind in main test; do
  out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
  for aar in "$T"/aar/$kind/*.aar; do
    d=$X/$kind/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then res_args+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done

# aapt v1 does not know aapt2's <id name="x"/>.
find "$X" -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
# android:lStar (API 31) is unknown to the API-29 framework-res.apk: drop it from androidx.core.
sed -i '/<attr name="android:lStar"\/>/d' "$X"/main/core-*/res/values/values.xml

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$base/src/main/res" "${res_args[@]}" -J "$G" \
  --custom-package "${pkgs[0]}" --extra-packages "$(IFS=:; echo "${pkgs[*]:1}")" \
  -F "$T/iris-res.apk"

# androidx.core's code reads R.styleable.ColorStateListItem_android_lStar: alias it to its own lStar.
sed -i -E 's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
  "$G/androidx/core/R.java"
find "$G" -name R.java > "$T/aapt-r.list"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/aapt-r.list"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$T/iris-res.apk
android_custom_package=de.bellevan.iris
PROPS
