#!/usr/bin/env bash
# Build step that Maven can't do for Android code: unpacks each AAR into its own folder, puts its
# classes on the class path (test-only AARs on the test class path), and links the app's res with
# every AAR's res through Debian's aapt, generating R for the app and each library package.
set -euo pipefail
base=$1
build=$2
aars=$build/aar
gen=$build/generated-sources/r
rm -rf "$aars/unpacked" "$gen"
mkdir -p "$aars/unpacked" "$gen" "$build/classes" "$build/test-classes"
res=()
packages=()
for kind in main test; do
    for aar in "$aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$aars/unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        dest=$build/classes
        [ "$kind" = test ] && dest=$build/test-classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
        done
        [ "$kind" = main ] || continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$build/resources.ap_" \
    --extra-packages "$extra"
