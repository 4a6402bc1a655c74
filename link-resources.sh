#!/bin/sh
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars (their classes go to
# target/classes), then links their resources, Capacitor's and the app's with Debian's aapt2 into
# target/app.ap_, the APK that Robolectric loads, and writes each library's R class.
set -e
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/res $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/res $t/assets $t/generated-sources/r $t/classes
links="" packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
    # framework-res.apk is API 29 and has no android:lStar (API 31), which androidx.core declares.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/android:lStar/d' {} +
    $aapt2 compile --dir "$dir/res" -o $t/res/$name.zip
    links="$links -R $t/res/$name.zip"
  fi
done
$aapt2 compile --dir $cap/res -o $t/res/capacitor.zip
$aapt2 compile --dir src/main/res -o $t/res/app.zip
cp -r $cap/assets/. src/main/assets/. $t/assets/
$aapt2 link -o $t/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --warn-manifest-validation --auto-add-overlay \
  $links -R $t/res/capacitor.zip -R $t/res/app.zip -A $t/assets \
  --java $t/generated-sources/r --extra-packages $packages
# The app's own R is src/main/java/com/dalnonor/manifest/R.java.
rm $t/generated-sources/r/com/dalnonor/manifest/R.java
