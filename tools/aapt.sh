#!/bin/sh
# Unpacks the AndroidX AARs that Maven copied under target/aar and runs Debian's aapt over the
# app's resources and theirs: R.java into $1, the resource APK that Robolectric loads into
# target/resources.ap_.
set -e
gen=$1
t=target
rm -rf "$gen"
mkdir -p "$gen" $t/aar/x $t/classes $t/test-classes
res=""
pkgs=""
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  case $aar in
    */test/*) [ -e $t/aar/main/$name.aar ] && continue; classes=$t/test-classes ;;
    *) classes=$t/classes ;;
  esac
  d=$t/aar/x/$name
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  [ $classes = $t/classes ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name="..."/> shorthand.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F $t/resources.ap_ \
  -S src/main/res $res --extra-packages "$pkgs"
