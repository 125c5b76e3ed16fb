#!/bin/bash
# Run by Maven at generate-sources: aapt makes R.java and the resource apk that Robolectric
# reads; the classes of the AAR libraries (copied to target/aar by maven-dependency-plugin)
# are unpacked onto the class path (test-only AARs into target/aar-test-classes).
set -e
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p $t/generated-sources/r $t/classes $t/aar-test-classes $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
for a in $t/aar/*.aar; do
  case "$(basename "$a")" in *monitor-*|*espresso*) d=$t/aar-test-classes;; *) d=$t/classes;; esac
  unzip -o -q -p "$a" classes.jar > $t/aar.jar
  unzip -o -q $t/aar.jar -d "$d"
done
rm -f $t/aar.jar
# Stand-in native sound analyzer (stubs/native): JNI code in libsoundanalyzer_opensles, libjksne empty.
j=${JAVA_HOME:-$(dirname "$(readlink -f "$(which javac)")")/..}
mkdir -p $t/native
gcc -shared -fPIC -pthread -I$j/include -I$j/include/linux -o $t/native/libsoundanalyzer_opensles.so stubs/native/soundanalyzer.c
gcc -shared -fPIC -o $t/native/libjksne.so -x c /dev/null
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.renvetro.kmc\n' \
  "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
