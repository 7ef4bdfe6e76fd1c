#!/usr/bin/env bash
# Étape du build (exec-maven-plugin) : déballe les AAR copiés dans target/aar et target/aar-test
# (classes vers target/classes, target/test-classes), puis compile avec aapt le manifeste, les
# ressources, les assets et les res/ des AAR : target/resources.ap_ pour Robolectric et les R des
# bibliothèques dans target/generated-sources/aapt. Le R de l'app reste src/main/java.
set -euo pipefail
T=target
rm -rf $T/aar-x $T/generated-sources/aapt
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/lstar/res/values
res=(); pkgs=()
unpack() { # $1 : .aar ou .jar, $2 : dossier des classes
  case $1 in *.jar) unzip -qo "$1" -d "$2"; return;; esac
  local d=$T/aar-x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  # aapt ne connaît pas <id name="x"/>
  [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  return 0
}
for a in $T/aar/*; do unpack "$a" $T/classes; done
for a in $T/aar-test/*; do unpack "$a" $T/test-classes; done
# framework-res de Debian (API 29) n'a pas android:attr/lStar : un paquet "android" d'un seul attribut.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar/lstar.apk -F $T/resources.ap_ \
  -m -J $T/generated-sources/aapt --extra-packages "$(IFS=:; echo "${pkgs[*]}")"  2>&1 | { grep -v "^ResourceType W" || true; }
rm $T/generated-sources/aapt/com/dalnorel/mobile/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalnorel.mobile\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
