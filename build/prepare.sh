#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path, makes R and the
# resource APK with Debian's aapt, writes Robolectric's test config, and makes the certificate,
# trust store and hosts file that point the app's server names at the stand-in server on 127.0.0.1.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/test-extra/com/android/tools" "$t/generated-sources/r" "$t/server"
res=()
for aar in "$t"/aars/*.aar; do
  d="${aar%.aar}"
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  dest="$t/classes"
  case "$(basename "$d")" in androidx.test*|org.robolectric*) dest="$t/test-extra" ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.transition \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-extra/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=uk.co.beldanor.lib
PROPS

s="$t/server"
if [ ! -f "$s/truststore.jks" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=mobile.dispatch.example \
    -ext SAN=dns:mobile.dispatch.example,dns:dispatch.example,dns:localhost,ip:127.0.0.1 \
    -keystore "$s/keystore.jks" -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias server -keystore "$s/keystore.jks" -storepass changeit -file "$s/server.cer"
  keytool -importcert -alias server -file "$s/server.cer" -keystore "$s/truststore.jks" -storepass changeit -noprompt
fi
printf '%s mobile.dispatch.example dispatch.example\n127.0.0.1 localhost\n' "${DISPATCH_IP:-127.0.0.1}" > "$s/hosts"
# aapt writes a Manifest class for the declared permission; the app keeps its own uk.co.beldanor.lib.Manifest.
rm -f "$t/generated-sources/r/uk/co/beldanor/lib/Manifest.java"
