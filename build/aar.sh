#!/bin/bash
# Maven puts no aar on a classpath: unpack the aars that copy-dependencies left in target/aar,
# their classes into target/classes, and compile their resources (mended for Debian's aapt)
# with the app's into target/app.apk, writing the libraries' R classes to generated-sources/r.
set -e
cd target/aar
res=() pkgs=()
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d ../classes -x 'META-INF/*' 2> /dev/null
  done
  if [ -d "$dir/res" ]; then
    rm -rf "$dir"/res/*-v3[0-9]*
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && pkgs+=($(sed -nE 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml"))
done
extra=${pkgs[*]:1}
mkdir -p ../generated-sources/r
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F ../app.apk -J ../generated-sources/r \
  --custom-package "${pkgs[0]}" --extra-packages "${extra// /:}"
