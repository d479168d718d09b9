#!/bin/sh
# Unpacks the support library AARs (copied by Maven to target/aar, test-only ones to target/test-aar),
# puts their classes on the class paths (target/classes, target/test-classes), and compiles the
# app's resources with theirs into R.java for the app and each library, and a resource apk for
# Robolectric.
set -e
cd "$(dirname "$0")/../target"
res=""
packages=""
for file in aar/*.aar test-aar/*.aar; do
    [ -f "$file" ] || continue
    dir="${file%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../../$file")
    classes=classes
    case "$file" in test-aar/*) classes=test-classes ;; esac
    [ -f "$dir/classes.jar" ] && mkdir -p $classes && (cd $classes && jar xf "../$dir/classes.jar")
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    -F resources.ap_ --extra-packages "${packages#:}"
