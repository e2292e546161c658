#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR on the class paths,
# makes R with Debian's aapt, compiles it, and writes the test config that tells Robolectric where
# the compiled resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/classes" "$T/test-classes" "$T/aar"
pkgs=() ; resdirs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # aapt of Debian does not take <id name=".."/> in values: write it as an item.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    dest="$T/test-classes"; [ -f "$T/aars/main/$name.aar" ] && dest="$T/classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] && pkgs+=("$pkg")
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done

# framework-res of Debian is API 29: androidx.core uses android:lStar (API 31) and the manifest the
# specialUse service type (API 34); this small package gives both at their public ids.
L=$T/lstar; mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
cat > "$L/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType"><flag name="mediaPlayback" value="0x02"/><flag name="specialUse" value="0x40000000"/></attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk"

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$L/lstar.apk" -I "$FRAMEWORK" \
  -S src/main/res "${resdirs[@]}" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ir.ixleza.merchant
CFG
