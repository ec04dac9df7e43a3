#!/bin/bash
# Build step for the Android parts Maven cannot handle itself (run by the pom at generate-sources):
# unpacks each AAR's classes.jar and libs/*.jar onto the class path (target/classes for the app's AARs,
# target/test-classes for the test-only ones), gathers the AARs' resources, and runs Debian's aapt to make
# R for the app and every library package, and the resources apk that Robolectric reads.
set -e -o pipefail
BASE="$(cd "$(dirname "$0")/.." && pwd)"
OUT="$1"
AAPT="${AAPT:-aapt}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v "$AAPT" >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

# nothing to do when no input changed since the last run
STAMP="$OUT/resources.ap_"
if [ -f "$STAMP" ] && [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/build" "$OUT"/aar/main "$OUT"/aar/test -newer "$STAMP" -print -quit)" ]; then
    exit 0
fi

WORK="$OUT/aar/unpacked"
rm -rf "$WORK" "$OUT/generated-sources/r"
mkdir -p "$WORK" "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/r"

unpack_classes() { # aar, dest
    local tmp="$WORK/tmp"
    rm -rf "$tmp" && mkdir -p "$tmp"
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -rf "$tmp"
}

RES_ARGS=()
PACKAGES=()
for aar in "$OUT"/aar/main/*.aar; do
    name="$(basename "$aar" .aar)"
    unpack_classes "$aar" "$OUT/classes"
    dir="$WORK/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" 'AndroidManifest.xml' 'R.txt' 'res/*' -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        [ -n "$pkg" ] && PACKAGES+=("$pkg")
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects the short form <id name="x"/> of values files, a format given to a framework attribute,
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        # and an @id/ used in a layout before the view that declares it
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        RES_ARGS+=(-S "$dir/res")
    fi
done
for aar in "$OUT"/aar/test/*.aar; do
    [ -f "$OUT/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$OUT/test-classes"
done

# framework-res.apk is API 29: a second include holds the newer public framework attributes the libraries use
EXTRA="$OUT/aar/framework-extra.apk"
"$AAPT" package -f -x -M "$BASE/build/framework-extra/AndroidManifest.xml" -S "$BASE/build/framework-extra/res" -F "$EXTRA"

EXTRA_PACKAGES="$(printf '%s\n' "${PACKAGES[@]}" | sort -u | grep -v '^com.tormetia.leader$' | paste -sd: -)"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" -I "$EXTRA" \
    -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
    ${EXTRA_PACKAGES:+--extra-packages "$EXTRA_PACKAGES"} \
    -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_" 2>&1 | { grep -v 'ResourceType W' || true; }

# new resource ids: the app's classes, which inline them, are compiled again
rm -rf "$OUT/classes/com/tormetia/leader" "$OUT/test-classes/com/tormetia/leader"

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.tormetia.leader
PROPS
