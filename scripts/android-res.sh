#!/usr/bin/env bash
# Unzips the AARs Maven copied (their classes into target/classes, the test ones into target/test-classes),
# runs Debian's aapt for R.java and resources.ap_ when a resource changed, and writes Robolectric's test_config.
# Usage: android-res.sh BASEDIR TARGET FRAMEWORK_RES_APK
set -e
B="$1"; T="$2"; FRAMEWORK_RES="$3"
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
unpack() { d=$T/aar/$(basename $1 .aar); [ -d $d ] && return 0; mkdir -p $d; unzip -qo $1 -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $2 -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'; done; return 0; }
for a in $T/aar-files/*.aar; do unpack $a $T/classes; done
for a in $T/aar-test-files/*.aar; do [ -f $a ] && unpack $a $T/test-classes; done
if [ ! -f $T/resources.ap_ ] || [ -n "$(find $B/src/main/res $B/src/main/AndroidManifest.xml -newer $T/resources.ap_ | head -1)" ]; then
  args=; pkgs=
  for d in $(ls -d $T/aar/*/ | sort); do
    [ -d $d/res ] && args="$args -S $d/res"
    [ -d $d/assets ] && args="$args -A $d/assets"
    [ -d $d/res/values ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  done
  aapt package -f -m --auto-add-overlay -M $B/src/main/AndroidManifest.xml -I $FRAMEWORK_RES -S $B/src/main/res $args --extra-packages ${pkgs#:} -J $T/generated-sources/r -F $T/resources.ap_
fi
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norvario.bld\n' $B/src/main/AndroidManifest.xml $T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
