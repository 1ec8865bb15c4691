#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (listed by dependency:build-classpath) and runs aapt:
# their classes go into target/classes, R is generated for the app and every library package,
# and target/resources.ap_ is the resources apk that Robolectric reads.
set -e
target=$1
gen=$2
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes"
res=()
packages=()
i=0
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
    i=$((i + 1))
    dir="$target/aar/$i"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
base=$(cd "$(dirname "$0")" && pwd)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
# The committed src/main/java/app/renvetra/Manifest.java stays; drop aapt's copy.
rm -f "$gen/app/renvetra/Manifest.java"
