#!/bin/sh
# Resource build: compiles src/main/res with the libraries' resources into target/res.apk (for
# Robolectric) and the libraries' R classes into target/resgen. The app's own R.java is committed:
# src/main/res/values/public.xml keeps its ids, and the generated copy is dropped.
set -e
cd "$(dirname "$0")/.."
T=target
LIBS="com.google.android.material.material-1.12.0 androidx.navigation.navigation-ui-2.7.5
 com.journeyapps.zxing-android-embedded-4.3.0 androidx.biometric.biometric-1.1.0 androidx.appcompat.appcompat-1.6.1
 androidx.appcompat.appcompat-resources-1.6.1 androidx.constraintlayout.constraintlayout-2.1.4
 androidx.coordinatorlayout.coordinatorlayout-1.2.0 androidx.swiperefreshlayout.swiperefreshlayout-1.1.0
 androidx.recyclerview.recyclerview-1.3.2 androidx.cardview.cardview-1.0.0 androidx.drawerlayout.drawerlayout-1.1.1
 androidx.viewpager2.viewpager2-1.0.0 androidx.transition.transition-1.5.0 androidx.fragment.fragment-1.6.2
 androidx.core.core-1.12.0 androidx.work.work-runtime-2.9.1 com.google.android.gms.play-services-base-17.0.0
 com.google.android.gms.play-services-basement-17.0.0 androidx.activity.activity-1.8.0
 androidx.databinding.databinding-adapters-9.0.0 androidx.databinding.databinding-runtime-9.0.0
 androidx.lifecycle.lifecycle-runtime-2.6.2 androidx.lifecycle.lifecycle-viewmodel-2.6.2
 androidx.navigation.navigation-common-2.7.5 androidx.navigation.navigation-fragment-2.7.5
 androidx.navigation.navigation-runtime-2.7.5 androidx.savedstate.savedstate-1.2.1 androidx.startup.startup-runtime-1.1.1"
PKGS=com.google.android.material:androidx.navigation.ui:com.google.zxing.client.android:androidx.biometric:androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.swiperefreshlayout:androidx.recyclerview:androidx.cardview:androidx.drawerlayout:androidx.viewpager2:androidx.transition:androidx.fragment:androidx.core:androidx.work:com.google.android.gms.base:com.google.android.gms.common:androidx.activity:androidx.databinding.library.baseAdapters:androidx.databinding.library:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.navigation.common:androidx.navigation.fragment:androidx.navigation:androidx.savedstate:androidx.startup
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
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.garlevan.android.freevpn\n' \
  "$PWD/$T/res.apk" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
