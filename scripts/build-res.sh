#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, test-only ones
# into target/test-classes), then runs Debian's aapt over the app's and the AARs' resources: it
# writes R for com.branonia.easytouch, com.branonia and each AAR package, and target/resources.ap_.
# The build directory may be given as the first argument.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/generated-sources/r"

unpack() { # aar, classes dir
    local aar=$1 out=$2 name tmp
    name=$(basename "$aar" .aar)
    tmp="$T/aar-unpacked/$name"
    rm -rf "$tmp"; mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    if [ -f "$tmp/classes.jar" ]; then unzip -q -o "$tmp/classes.jar" -d "$out" -x 'META-INF/*'; fi
    for jar in "$tmp"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*'; fi
    done
}

extra=com.branonia
res_args=()
# The app's assets and the AARs' (e.g. the device-names database) go into one folder for aapt.
rm -rf "$T/assets"; mkdir -p "$T/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
for aar in "$T"/aar/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unpack "$aar" "$T/classes"
    dir="$T/aar-unpacked/$name"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra="$extra:$pkg"
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/assets/"; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        rm -rf "$T/aar-res/$name"; cp -r "$dir/res" "$T/aar-res/$name"
        # aapt v1 rejects <id name=".."/> in values (write it as an item) and a format on an
        # android: attribute in a declare-styleable (constraintlayout 2: drop the format).
        find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec \
            sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        # It also rejects an @id/ that the same layout declares only further down (Material):
        # make it @+id/.
        find "$T/aar-res/$name" -path '*/layout*' -name '*.xml' -exec \
            sed -i 's/="@id\//="@+id\//g' {} +
        res_args+=(-S "$T/aar-res/$name")
    fi
done
for aar in "$T"/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    [ -f "$T/aar/$(basename "$aar")" ] && continue
    unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$T/assets" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --custom-package com.branonia.easytouch --extra-packages "$extra"
