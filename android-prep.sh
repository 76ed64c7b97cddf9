#!/bin/bash
# What the Android Gradle plugin would do, for plain Maven. Run by exec-maven-plugin at generate-sources,
# after maven-dependency-plugin has copied the AARs to target/aar/compile and target/aar/test.
#  1. unzip each AAR's classes.jar (+ libs/*.jar) into target/classes or target/test-classes (= class path)
#  2. aapt 1 (Debian): ONE resource table, target/resources.ap_, for the app and every AAR, plus an R class
#     for the app package and every AAR package (--extra-packages), all with the same ids; javac compiles them
#  3. target/test-classes/com/android/tools/test_config.properties tells Robolectric where both are
set -euo pipefail
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
W=target/android
trap 'rm -rf target/aar' EXIT  # copy-dependencies adds but never removes: start from an empty dir each build
if [ -f $W/done ] && [ -z "$(find pom.xml android-prep.sh src/main/AndroidManifest.xml src/main/res -newer $W/done 2>/dev/null)" ]; then
  exit 0  # nothing changed since the last run
fi
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
rm -rf $W target/classes target/test-classes && mkdir -p $W/aar $W/gen $W/fwx/res/values target/classes target/test-classes/com/android/tools
pkgs=() res=()
for aar in target/aar/*/*.aar; do
  d=$W/aar/$(basename $aar .aar) out=target/classes
  [[ $aar == target/aar/test/* ]] && out=target/test-classes
  unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -x META-INF/MANIFEST.MF -d $out; done
  pkgs+=($(pkg $d/AndroidManifest.xml))
  [ -d $d/res ] && res+=(-S $d/res)
done
# aapt 1 does not know aapt2's <id name=".."/> in values files
grep -rlZ '<id ' $W/aar --include='*.xml' | xargs -0 -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' || true
# framework attributes newer than Debian's framework-res.apk (API 29), with their real ids from android-all
# (javap -constants -cp android-all-*.jar 'android.R$attr'): a tiny package "android", passed as the first -I
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $W/fwx/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $W/fwx/res/values/attrs.xml
aapt package -f -x -M $W/fwx/AndroidManifest.xml -S $W/fwx/res -F $W/fwx.apk
APP=$(pkg src/main/AndroidManifest.xml)
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $W/fwx.apk -I $FW -J $W/gen \
  --extra-packages $(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP" | sort -u | paste -sd:) -F target/resources.ap_ \
  2> $W/aapt.log || { grep -v 'ResourceType W' $W/aapt.log >&2; exit 1; }  # "W ... beyond type entryCount": harmless
javac -nowarn -d target/classes $(find $W/gen -name R.java)
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=$APP
EOF
touch $W/done
echo "android-prep: $(ls target/aar/*/*.aar | wc -l) AARs, $(find $W/gen -name R.java | wc -l) R classes, target/resources.ap_"
