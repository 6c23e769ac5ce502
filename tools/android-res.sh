#!/usr/bin/env bash
# generate-sources step of the Maven build (pom.xml):
#  1. unpacks each AAR that maven-dependency-plugin copied to target/aar-files/{compile,provided,test}: its classes.jar
#     and libs/*.jar go straight into target/classes (test AARs into target/test-classes), its res/ is read by aapt;
#  2. Debian's aapt v1 links src/main/res with the AARs' res against the framework-res.apk into target/resources.ap_
#     and writes one R class per package (the app's and every AAR's; com.garderel.shared's R.java is hand-written);
#  3. tells Robolectric where the manifest, resources and assets are (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)"; exit 1; }
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"
res_args=() packages=()
for scope in compile provided test; do
  [ -d "$T/aar-files/$scope" ] || continue
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T/aar-files/$scope"/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    rm -f "$out/module-info.class"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$d/res" ]; then
      # aapt v1 can't read some aapt2-era resources: patch these copies only
      rm -rf "$d"/res/values-v3[1-9]* "$d"/res/values-*-v3[1-9]*
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
      find "$d/res" -name '*.xml' -exec sed -i -e 's# android:lStar="[^"]*"##g' {} +
      res_args+=(-S "$d/res")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.garderel.shared' | sort -u | paste -sd: -)
# framework-res.apk is API 29, which has no "microphone" service type (API 30): aapt reads a copy without it;
# Robolectric reads the manifest itself.
mkdir -p "$T/aapt-manifest"
sed 's/"microphone|dataSync"/"dataSync"/' src/main/AndroidManifest.xml > "$T/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/aapt-manifest/AndroidManifest.xml" \
  -S src/main/res "${res_args[@]}" -I "$FW" -J "$T/gen" --extra-packages "$extra" -F "$T/resources.ap_"
rm -f "$T/gen/com/garderel/shared/R.java"
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/gen/sources.txt"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.garderel.android
EOF
