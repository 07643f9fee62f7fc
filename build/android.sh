#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does with the AARs that pom.xml copies to target/aar:
# their classes go into the class folders, and their res, with the app's and Capacitor's, through
# Debian's aapt into target/resources.ap_ (which Robolectric reads) and an R class for each library.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for scope in main test; do
  classes=$t/classes
  [ $scope = test ] && classes=$t/test-classes
  mkdir -p $classes
  for a in $t/aar/$scope/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $classes; fi
    done
    if [ $scope = main ] && [ -d "$d/res" ]; then
      # aapt1 stops on aapt2's <id name=".."/>.
      { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g'
      res+=(-S "$d/res")
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
done
mkdir -p $t/generated-sources/r
aapt package -f --auto-add-overlay -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$cap/assets" -I $t/aar/android-all-14-robolectric-10818077.jar --extra-packages "$pkgs" -F $t/resources.ap_
# The app's own R.java, with the ids that res/values/public.xml pins, stays.
rm $t/generated-sources/r/com/melberex/jozveh/R.java
mkdir -p $t/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
