#!/usr/bin/env bash
# Run by Maven before compiling: brings Capacitor from npm and the AARs and jars of deps.txt from
# Maven Central and unpacks their classes into target/classes (once), then links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/classes/app.apk, writing each
# library's R and the class-path file through which Robolectric finds the linked app.
set -euo pipefail
cd "$(dirname "$0")"
t=target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/deps $t/generated-sources/r $t/classes/com/android/tools $t/assets
if [ ! -f $t/deps/unpacked ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    for d in $(cat deps.txt); do
      IFS=: read -r g a v type <<< "$d"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > $t/deps/pom.xml
  mvn -q -f $t/deps/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
  for f in $t/deps/lib/*.?ar; do
    if [ "${f%.jar}" != "$f" ]; then unzip -qo "$f" -d $t/classes; continue; fi
    x=${f%.aar}
    unzip -qo "$f" -d "$x"
    [ ! -f "$x/classes.jar" ] || unzip -qo "$x/classes.jar" -d $t/classes
    [ -d "$x/res" ] || continue
    # Debian's aapt links against API 29: newer folders and attributes go, and <id> becomes <item>.
    find "$x/res" -maxdepth 1 -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -r {} +
    find "$x/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  done
  touch $t/deps/unpacked
fi
res=() packages=com.getcapacitor.android
for x in $t/deps/lib/*/res; do
  res+=(-S "$x")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${x%res}AndroidManifest.xml")
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" \
  -A $t/assets --extra-packages $packages -J $t/generated-sources/r -F $t/classes/app.apk
# The app's own R is src/main/java/com/norsavo/app/R.java, whose numbers res/values/public.xml pins.
rm $t/generated-sources/r/com/norsavo/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norsavo.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/classes/app.apk" > $t/classes/com/android/tools/test_config.properties
