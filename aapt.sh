#!/bin/bash
# Unzips AAR classes into target/classes (test-only AARs into target/test-classes) and builds R.java + resources.ap_ with aapt.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=(); pk=()
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename $a .aar); d=$T/aar/$n; mkdir -p $d; (cd $d && unzip -qo $a)
  out=$T/classes; case $a in $T/test-aars/*) out=$T/test-classes;; esac
  [ -f $d/classes.jar ] && (cd $out && unzip -qo $d/classes.jar -x 'META-INF/*' && { [ $out != $T/classes ] || unzip -qo $d/classes.jar 'META-INF/*.kotlin_module' 2>/dev/null || true; })
  case $n in com.android.support.*) continue;; esac
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && [ $out = $T/classes ]; then res+=(-S $d/res); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"); fi
done

pk+=(com.privenix.teacher.domain com.privenix.teacher.eval com.privenix.teacher.kit com.privenix.teacher.task com.privenix.teacher.user hx.infrastructure)
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_ --non-constant-id
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.cyvetor
P
