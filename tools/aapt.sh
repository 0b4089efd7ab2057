#!/bin/sh
# exec-maven-plugin runs this in generate-sources:  aapt.sh <basedir> <builddir> <framework-res.apk>
# 1. unzips each AAR that maven-dependency-plugin copied to <builddir>/aar; its classes.jar goes into
#    <builddir>/classes (Maven puts no AAR on a class path; target/classes is on the compile and test path)
# 2. makes AAR res readable by Debian's aapt (v1, API 29) and runs aapt once: R.java for the app and
#    every AAR package (same ids), and resources.ap_ for Robolectric
# 3. writes com/android/tools/test_config.properties, which Robolectric reads to find the resources
set -eu
base=$1; out=$2; fw=$3
[ -f "$fw" ] && command -v aapt >/dev/null || { echo "aapt.sh: aapt or $fw missing: .ci/run installs them (apt: aapt android-framework-res)" >&2; exit 1; }
manifest=$base/src/main/AndroidManifest.xml
pkgof() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
res="-S $base/src/main/res"; pkgs=""
for aar in "$out"/aar/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true)
  [ -f "$d/classes.jar" ] && (cd "$out/classes" && unzip -qo "$d/classes.jar")
  [ -d "$d/res" ] || continue
  perl "$base/tools/aarfix.pl" "$d/res"
  res="$res -S $d/res"
  pkgs="$pkgs${pkgs:+:}$(pkgof "$d/AndroidManifest.xml")"
done
assets=""; [ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" $res $assets \
  -I "$fw" ${pkgs:+--extra-packages "$pkgs"} \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$(pkgof "$manifest")
P
