#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks each AAR that maven-dependency-plugin copied, puts the
# classes of the app's AARs into target/classes and those of the tests' into target/test-classes,
# then makes R and the resource APK (Robolectric's binary resources) with Debian's aapt.
set -euo pipefail
target=$1
gen=$target/generated-sources/r
for scope in main test; do
  classes=$target/classes
  [ $scope = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  done
done
libs=$target/aars/main
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$libs/appcompat/res" -S "$libs/coordinatorlayout/res" -S "$libs/core/res" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages androidx.appcompat:androidx.fragment:androidx.coordinatorlayout \
  -F "$target/resources.apk"
# The first commit's androidx/core/R.java is that library's R class.
rm -f "$gen/androidx/core/R.java"
# Test APKs (unsigned, built from the manifests under src/test/apks/<name>/) for the APK install tests.
mkdir -p "$target/test-apks"
for m in src/test/apks/*/AndroidManifest.xml; do
  name=$(basename "$(dirname "$m")")
  aapt package -f -M "$m" -I /usr/share/android-framework-res/framework-res.apk -F "$target/test-apks/$name.apk"
done
