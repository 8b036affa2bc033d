#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, called by exec-maven-plugin.
#   libs TARGET: unzip each copied AAR's classes into TARGET/classes, keep its res/ and manifest for aapt
#   res TARGET LIBS_TARGET: aapt makes R.java and the resource apk; test AARs' classes go to test-classes
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # aar, dest
    local tmp; tmp=$(mktemp -d)
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
    rm -rf "$tmp"
}

case "$1" in
libs)
    target=$2
    rm -rf "$target/aars"
    for aar in "$target"/dependency/compile/*.aar; do
        name=$(basename "$aar" .aar)
        unpack_classes "$aar" "$target/classes"
        mkdir -p "$target/aars/$name"
        unzip -qo "$aar" 'AndroidManifest.xml' 'res/*' -d "$target/aars/$name" 2>/dev/null || true
        [ -d "$target/aars/$name/res" ] || continue
        # aapt v1 reads neither <id name=".."/> nor format= on android: attrs of a declare-styleable
        find "$target/aars/$name/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    done
    ;;
res)
    target=$2; libs=$3; app=$(dirname "$target")
    res_dirs=(-S "$app/src/main/res"); packages=()
    # R is needed for each library package that the libraries' classes refer to as <pkg>/R$
    referred=$(grep -rhoa --include='*.class' '[A-Za-z0-9_/]*/R\$' "$libs/classes" | sort -u)
    for dir in "$libs"/aars/*/; do
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        if [ -n "$pkg" ] && grep -qx "${pkg//.//}/R\\$" <<< "$referred"; then
            packages+=("$pkg")
        fi
    done
    mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
    aapt package -f -m --auto-add-overlay -M "$app/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
        "${res_dirs[@]}" -J "$target/generated-sources/r" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
    # Robolectric finds the manifest and the resource apk through this file
    cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=io.lorlefen.mobile
PROPS
    for aar in "$target"/dependency/test/*.aar; do
        [ -f "$aar" ] && unpack_classes "$aar" "$target/test-classes"
    done
    ;;
esac
