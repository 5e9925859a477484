#!/bin/sh
# Run by the build in target/: merges each AAR's classes into classes/ as an APK would, then links
# the app's and the AARs' resources with aapt, writing R for every package into r/ and the resource
# package app.apk, which Robolectric loads through test_config.properties.
set -e
rm -rf aar r && mkdir -p r classes test-classes/com/android/tools
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../$f")
  [ ! -f "$d/classes.jar" ] || (cd classes && jar xf "../$d/classes.jar")
done
# Material's resources need appcompat's, which the build leaves out; no job reads them.
rm -rf aar/material/res
# aapt 1 takes an id only in the form <item type="id" name="x"/>, and its framework (API 29) has no
# android:lStar.
sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' aar/*/res/values*/*.xml
main=$(cd .. && pwd)/src/main
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$main/AndroidManifest.xml" -S "$main/res" $(for d in aar/*/res; do echo -S "$d"; done) \
  --extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)" \
  -J r -F app.apk
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/app.apk
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.bottonshark.sharktreasure
END
