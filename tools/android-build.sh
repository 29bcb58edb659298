#!/usr/bin/env bash
# Android steps that Maven has no plug-in for here: unpacks the AARs that maven-dependency-plugin
# copied to target/aars (main classes into target/classes, test ones into target/test-aar-classes),
# builds R.java and the resource apk with aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/test-aar-classes
mkdir -p target/aar target/classes target/test-aar-classes target/generated-sources/r target/test-classes/com/android/tools
res=()
packages=()
shopt -s nullglob
for scope in compile test; do
    for aar in target/aars/$scope/*.aar; do
        dir=target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        dest=target/classes
        [ "$scope" = test ] && dest=target/test-aar-classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            unzip -qo "$jar" -d "$dest"
        done
        if [ "$scope" = compile ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.symevex.samuellaska.godiscover
PROPS
