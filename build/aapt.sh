#!/usr/bin/env bash
# Build step run by pom.xml: unpacks the AARs, puts the classes of the unpacked AARs on the class path (the test-scope
# ones on the tests' alone), compiles the app's resources with the AARs' into R (for the app and for
# each library package whose classes read their own R) and into the resource APK, and writes the
# test config through which Robolectric finds that APK and the manifest.
set -euo pipefail
base=$1 target=$2
res=(-S "$base/src/main/res") pkgs=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done
for d in "$target"/aars/*/; do
  for jar in "$d"classes.jar "$d"libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
  [ -d "$d"res ] && res+=(-S "$d"res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)
  [ -f "$d"classes.jar ] && grep -aq "${p//.//}/R\\$" <(unzip -p "$d"classes.jar) && pkgs+=("$p")
done
for d in "$target"/test-aars/*/; do
  [ -f "$d"classes.jar ] && unzip -qo "$d"classes.jar -d "$target/test-aar-classes"
done
mkdir -p "$target/generated-sources/r" "$target/test-aar-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$target/test-aar-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pribelio.schoolbus
CONFIG
