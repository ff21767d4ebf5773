#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support-library AARs onto the class path
# and makes R and the resource apk with Debian's aapt, as ../shared/BUILD.md describes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
unpack() { # kind (main, test), classes dir
    local a d j
    for a in $(cd "$t/aars/$1" && find . -name '*.aar' | sort); do
        [ "$1" = test ] && [ -f "$t/aars/main/$a" ] && continue
        d="$t/aar/$1/$(echo "$a" | md5sum | cut -c1-8)-$(basename "$a" .aar)"
        mkdir -p "$d"
        (cd "$d" && jar xf "$OLDPWD/$t/aars/$1/$a")
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$2" && jar xf "$OLDPWD/$j"); fi
        done
    done
    rm -rf "$2/META-INF"
}
if [ ! -f "$t/aar/done" ]; then
    rm -rf "$t/aar"
    mkdir -p "$t/classes" "$t/test-classes"
    unpack main "$t/classes"
    unpack test "$t/test-classes"
    touch "$t/aar/done"
fi
res=() pkgs=()
for d in "$t"/aar/main/*/; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
    if [ -n "$p" ]; then pkgs+=("$p"); fi
done
# The resource apk serves Robolectric only, so the tests' assets join the app's.
assets=()
for a in src/main/assets src/test/assets; do
    if [ -d "$a" ]; then assets+=(-A "$a"); fi
done
# Written aside, then moved in whole, so a build running beside this one never reads half a file.
tmp="$t/r.$$"
mkdir -p "$tmp"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "${assets[@]}" \
    -J "$tmp" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$tmp/radio.ap_"
mv -f "$tmp/radio.ap_" "$t/radio.ap_"
for f in $(cd "$tmp" && find . -name R.java); do
    mkdir -p "$(dirname "$t/generated-sources/r/$f")"
    cmp -s "$tmp/$f" "$t/generated-sources/r/$f" || mv -f "$tmp/$f" "$t/generated-sources/r/$f"
done
rm -rf "$tmp"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/radio.ap_
android_custom_package=fine.radio.bigband
EOT
