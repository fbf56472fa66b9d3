#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven resolved (their classes into the
# class path folders, their res/ for aapt), runs aapt for R.java and the resource package that
# Robolectric loads, writes Robolectric's test config, and makes the localhost TLS certificate of
# the CoLocator server stand-in.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$t/stubs"

res=()
n=0
# unpack LIST DEST: each AAR of the list into its own folder, its jars into DEST; the first copy
# of a class wins, as on a class path.
unpack() {
    local aar d j
    for aar in $(tr ':' ' ' < "$1"); do
        n=$((n + 1))
        d=$t/aar/$n
        unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qn "$j" -d "$2"
        done
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            res+=(-S "$d/res")
        fi
    done
}
unpack "$t/aars-main.txt" "$t/classes"
unpack "$t/aars-test.txt" "$t/test-classes"

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$t/generated-sources/aapt" -F "$t/resources.ap_" \
    --extra-packages android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:android.support.design:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:com.google.android.gms.common

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.allevan.android.goevent
CONFIG

if [ ! -f "$t/stubs/trust.p12" ]; then
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost \
        -ext SAN=dns:localhost -validity 365 -storetype PKCS12 \
        -keystore "$t/stubs/localhost.p12" -storepass changeit
    keytool -exportcert -alias localhost -keystore "$t/stubs/localhost.p12" -storepass changeit \
        -file "$t/stubs/localhost.cer"
    keytool -importcert -noprompt -alias localhost -file "$t/stubs/localhost.cer" \
        -storetype PKCS12 -keystore "$t/stubs/trust.p12" -storepass changeit
fi
