#!/usr/bin/env bash
# Unpacks the AARs onto the classpath and builds the resource APK and R classes with Debian's aapt.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci
mkdir -p target/aar target/classes target/generated-sources/r
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=
for a in target/aars/*.aar; do
    d=target/aar/$(basename "$a" .aar)
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
    [ -d "$d/res" ] || continue
    # API 29's framework-res has no android:lStar, and aapt1 lacks the <id name="x"/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e '/"android:lStar"/d' \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets -A src/test/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
