#!/bin/bash
# Run by Maven at generate-sources: unpacks the support library's AARs onto the class path, makes R
# with aapt, tells Robolectric where the compiled resources are, and builds the native stand-ins (stubs/).
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r $T/native $T/test-classes/com/android/tools
RES=""
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar-x/$n
  [ -d $d ] || unzip -qo $a -d $d
  out=$T/classes; case $n in androidx.test*) out=$T/test-classes;; esac
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $out; fi
  if [ -d $d/res ]; then RES="$RES -S $d/res"; fi
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --auto-add-overlay --extra-packages android.support.v7.appcompat:android.support.compat \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solvalix.StrelkaGPS
android_merged_assets=$PWD/src/main/assets
P
J=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in stubs/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -I$J/include -I$J/include/linux -o $T/native/lib$(basename $c .c).so $c
done
