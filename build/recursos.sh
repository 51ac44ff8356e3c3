#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources: unpacks the library AARs (AARS_MAIN, AARS_TEST),
# puts their classes on the class paths, makes R with aapt from the app's res and theirs, and
# writes the file through which Robolectric finds the manifest and the resources.
set -euo pipefail
alvo=target
aar=$alvo/aar
rm -rf "$aar"
mkdir -p "$aar/main" "$aar/test" "$alvo/classes" "$alvo/test-classes/com/android/tools" "$alvo/generated-sources/r"

desempacota() { # <folder> <aar files...>: one folder per AAR, named after its repository path
    local dest=$1; shift
    for f in "$@"; do
        local nome=${f#*/repository/}
        nome=${nome%.aar}
        unzip -qo "$f" -d "$dest/${nome//\//_}"
    done
}
classes() { # <unpack folder> <class folder>
    for j in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    rm -rf "$2/META-INF"
}
desempacota "$aar/main" $AARS_MAIN
desempacota "$aar/test" $AARS_TEST
classes "$aar/main" "$alvo/classes"
classes "$aar/test" "$alvo/test-classes"

# androidx core and coordinatorlayout repeat the support library's resources: aapt refuses them twice.
recursos=() pacotes=()
for d in "$aar"/main/*; do
    case $d in *androidx_core_core*|*androidx_coordinatorlayout*) ;; *) [ -d "$d/res" ] && recursos+=(-S "$d/res") ;; esac
    if ls -d "$d"/res/values* >/dev/null 2>&1; then
        pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${pacotes[@]}" | sort -u | paste -sd: -)
ativos=()
[ -d src/main/assets ] && ativos=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
    "${ativos[@]}" -I "$FRAMEWORK_RES" --extra-packages "$extra" \
    -J "$alvo/generated-sources/r" -F "$alvo/resources.ap_"

raiz=$(pwd)
cat > "$alvo/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_resource_apk=$raiz/$alvo/resources.ap_
PROPS
