#!/bin/sh
# Resource build: compiles src/main/res with the libraries' resources into target/res.apk (for
# Robolectric) and the libraries' R classes into target/resgen. The app's own R.java is committed:
# src/main/res/values/public.xml keeps its ids, and the generated copy is dropped.
set -e
cd "$(dirname "$0")/.."
T=target
# every library with resources, and its package for --extra-packages
LIBS=$(cd $T/aar/main && for d in */; do [ -z "$(ls ${d}res 2>/dev/null)" ] || echo ${d%/}; done)
PKGS=$(for l in $LIBS; do sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/main/$l/AndroidManifest.xml | head -1; done | paste -sd:)
python3 build/fixres.py $T/aar/main $T/fixed $LIBS > /dev/null
mkdir -p $T/flat
R=""
for l in $LIBS; do
  [ -f $T/flat/$l.zip ] || aapt2 compile --dir $T/fixed/$l/res -o $T/flat/$l.zip
  R="$R -R $T/flat/$l.zip"
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
rm -rf $T/resgen $T/res.apk
aapt2 link -o $T/res.apk -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --java $T/resgen --auto-add-overlay --extra-packages $PKGS $R -R $T/flat/app.zip 2>&1 | grep -v 'generated id' || true
[ -f $T/res.apk ]
rm $T/resgen/com/garlevan/android/freevpn/R.java
# API 29's framework has no android:lStar, so fixres drops it from the styleables; the libraries'
# code still reads ColorStateListItem_android_lStar: point it at the library's own lStar.
find $T/resgen -name R.java | xargs sed -i 's/^\( *public static final int ColorStateListItem_lStar=\([0-9]*\);\)$/\1 public static final int ColorStateListItem_android_lStar=\2;/'
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.garlevan.android.freevpn\n' \
  "$PWD/$T/res.apk" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
