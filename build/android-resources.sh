#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources) after it copies the aar libraries to
# target/aars. It unpacks them, puts their classes into target/classes, and runs Debian's aapt over the
# app's and the libraries' resources: R.java for the app and for each library package, and
# target/resources.ap_, the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out/classes" && jar xf "$OLDPWD/$jar"); fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads the framework of Android 10: it knows neither aapt2's <id name=".."/> nor API 31
        # attributes, so those are rewritten (android:lStar becomes a private attribute of the same
        # styleable field name) and the splash screen's values-v31 is left out.
        rm -rf "$dir/res/values-v31"
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
    -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
