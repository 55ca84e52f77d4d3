#!/usr/bin/env bash
# Resources step of the build (run by Maven in generate-sources, from the project root):
# puts each unpacked AAR's classes on the class path (target/classes), links src/main/res with every AAR's
# res/ by Debian's aapt against its framework-res.apk (API 29), writes R.java for the app and for each
# library package whose classes read their own R, writes the resource APK and Robolectric's test config.
set -euo pipefail
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=()
for file in "$t"/aar-files/*.aar; do
    aar=$t/aar/$(basename "$file" .aar)
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
        # aapt 1 knows ids declared as <item type="id">, not the short <id> tag.
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} + 2>/dev/null || true
    fi
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$t/classes"
    for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -x 'META-INF/*' -d "$t/classes"; done
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
    pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # androidx.cardview's R is committed in src/main/java with the ids that res/values/public.xml fixes.
    if [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && [ -d "$aar/res" ]; then packages+=("$pkg"); fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
    -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.elrivia.service
PROPS
