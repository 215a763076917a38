#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and
# compiles the resources of both builds with Debian's aapt: R into target/generated-sources/aapt,
# target/production/resources.ap_ and target/debugger/resources.ap_ (the debugger build overlays
# src/debugger/res), each with the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=() packages=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case $name in monitor-*|espresso-*) classes=$t/test-libs ;; *) classes=$t/classes ;; esac
    mkdir -p $classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$classes" = $t/classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p $t/generated-sources/aapt
for build in production debugger; do
    overlay=()
    [ $build = debugger ] && overlay=(-S src/debugger/res)
    mkdir -p $t/$build/com/android/tools
    aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
        "${overlay[@]}" -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
        -J $t/generated-sources/aapt -F $t/$build/resources.ap_
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixtetra.ClientDeployment\n' \
        "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/$build/resources.ap_" > $t/$build/com/android/tools/test_config.properties
done
