#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that the dependency plugin listed
# (classes into the class folders), and runs Debian's aapt over the project's res tree and the
# libraries' res, generating every R class and the resource package Robolectric reads.
# Usage: build/android-prepare.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
aars=$out/aars
gen=$out/generated-sources/r
mkdir -p "$aars" "$gen" "$out/classes" "$out/test-classes"

tr ':' '\n' < "$out/aars-main.txt" | sed '/^$/d' > "$aars/main.list"
tr ':' '\n' < "$out/aars-test.txt" | sed '/^$/d' > "$aars/test.list"

# Unpack each AAR once; its classes go to target/classes (test-only AARs to target/test-classes).
unpack() { # aar, class folder
    local name dir
    name=$(basename "$1" .aar)
    dir=$aars/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
        # aapt 1 reads neither aapt2's <id name=.../> nor format on android: attrs nor "@id/" refs.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
        touch "$dir/.done"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    echo "$dir"
}

res_args=()
packages=(de.belsara.common_libs.libs)
while read -r aar; do
    dir=$(unpack "$aar" "$out/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # src/main/java holds androidx.lifecycle.runtime.R itself.
    if [ -n "$pkg" ] && [ "$pkg" != androidx.lifecycle.runtime ]; then packages+=("$pkg"); fi
done < "$aars/main.list"
grep -vxFf "$aars/main.list" "$aars/test.list" | while read -r aar; do
    unpack "$aar" "$out/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I "$framework" \
    -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --custom-package de.belsara.cargo.app \
    -F "$out/app-resources.ap_"
