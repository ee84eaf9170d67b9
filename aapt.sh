#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar (compile) and target/aar-test (test),
# then runs Debian's aapt over the app's and the libraries' resources: R sources and the
# resource apk that Robolectric loads through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
top=$PWD
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r
packages=() resources=()
for aar in target/aar/*.aar target/aar-test/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir" && (cd "$dir" && jar xf "$top/$aar")
    classes=target/classes
    [[ $aar == target/aar-test/* ]] && classes=target/test-classes || {
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    }
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$top/$dir/classes.jar")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$top/src/main/AndroidManifest.xml" \
    "$top/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
