#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path and makes R, with
# Debian's aapt, for both app packages and every AAR's package.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes/com/android/tools
res="" pkgs="es.lorlavio.packto21"
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  if [ -d "$dir/res" ]; then
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res="$res -S $dir/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -J gen -F resources.apk
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/../src/main/AndroidManifest.xml" \
  "$PWD/resources.apk" > classes/com/android/tools/test_config.properties
