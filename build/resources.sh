#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, compiles the app's resources with theirs
# through Debian's aapt into R classes and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/aar-libs $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/aar-libs $T/assets $T/generated-sources/r
resdirs=()
packages=(com.belrenia.core)
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    # robototextview's classes are remapped to androidx by the build before they are used
    if [ -f "$dir/classes.jar" ] && [[ $name != robototextview-* ]]; then cp "$dir/classes.jar" "$T/aar-libs/$name.jar"; fi
    for lib in "$dir"/libs/*.jar; do if [ -f "$lib" ]; then cp "$lib" "$T/aar-libs/$name-$(basename "$lib")"; fi; done
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." $T/assets/; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 rejects <id name="x"/>; <item name="x" type="id"/> is the same resource for it
        { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
        resdirs+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.lifecycle.runtime keeps the R class that the sources hold
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.lifecycle.runtime ]; then
        packages+=("$package")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -A $T/assets -I $FRAMEWORK --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.belrenia.app
PROPS
