#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (target/classes, target/test-classes) and links the app's resources with theirs through
# Debian's aapt, writing R for every package and the resource APK that Robolectric loads.
set -e
cd target
rm -rf aar && mkdir -p aar classes test-classes generated-sources/r
res="" pkgs=""
for f in aar-main/*.aar aar-test/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case "$f" in aar-test/*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ "$out" = classes ] || continue
  if [ -d "$d/res" ]; then
    # Debian's aapt 1 rejects the <id name="x"/> shorthand.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J generated-sources/r -F app.ap_
