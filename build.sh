#!/usr/bin/env bash
# Run by Maven at generate-sources, after it copied the AARs to target/aar: unpacks their
# classes into target/classes (those that only the tests bring into target/test-classes),
# links all resources with Debian's aapt into target/resources.ap_ and writes the libraries'
# R classes. The R classes of src/main/java stay the ones that are compiled.
set -eu
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
gen=target/generated-sources/r
rm -rf target/aar/x "$gen" target/assets
mkdir -p target/aar/x "$gen" target/assets target/classes target/test-classes/com/android/tools
res=() pkgs=com.getcapacitor.android
for aar in target/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  out=target/classes
  [ -e "target/aar/main/$name.aar" ] || out=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -e "$jar" ] || unzip -qo "$jar" -d "$out"
  done
  if [ "$out" = target/classes ] && [ -d "$dir/res" ]; then
    # aapt v1 takes ids declared as <item type="id">, not as <id>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
cp -r src/main/assets/. "$cap/assets/." target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -A target/assets -I target/android-14.jar --extra-packages "$pkgs" -J "$gen" -F target/resources.ap_
(cd src/main/java && find . -name R.java) | (cd "$gen" && xargs rm -f)
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=uz.ecounion.app
END
