#!/usr/bin/env bash
# Build glue run by Maven (generate-sources): what the Android Gradle plugin would do.
#  - unpacks each AAR's classes into target/classes (Maven puts no AAR on a class path);
#  - links src/main/res with every AAR's res/ by Debian's aapt, which writes R for the app
#    and for each library package, and target/resources.ap_ for Robolectric;
#  - compiles the native stand-ins of stubs/native with gcc into target/native.
set -euo pipefail
base=$1
target=$2
aars=$target/aar
gen=$target/generated-sources/aapt
classes=$target/classes
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$classes" "$target/native" "$target/aar-res"

res_args=()
packages=()
for file in "$aars"-files/*.aar; do
    name=$(basename "$file" .aar)
    dir=$aars/$name
    if [ ! -f "$dir/.done" ] || [ "$file" -nt "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$file" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qqo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]
        fi
        touch "$dir/.done"
    fi
    # androidx.test:monitor is for the tests only; it has no resources worth linking.
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 rejects the <id name="..."/> shorthand: a rewritten copy is linked instead.
        copy=$target/aar-res/$name
        if [ ! -d "$copy" ]; then
            cp -r "$dir/res" "$copy"
            find "$copy" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
        fi
        res_args+=(-S "$copy")
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
# The older cloud library's R stands in the same resource table.
packages+=(org.calnolin.cloudlibrary)
extra=$(IFS=:; echo "${packages[*]}")

stamp=$target/aapt.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null | head -1)" ]; then
    rm -rf "$gen"; mkdir -p "$gen"
    assets=()
    [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
    aapt package -f -m --auto-add-overlay \
        -M "$base/src/main/AndroidManifest.xml" \
        -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
        -I "$framework" \
        -J "$gen" \
        --extra-packages "$extra" \
        -F "$target/resources.ap_"
    touch "$stamp"
fi

# Robolectric's binary resource mode finds the app through this file.
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
EOF

# Native stand-ins: stubs/native/lib<name>.c becomes target/native/lib<name>.so.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for src in "$base"/stubs/native/lib*.c; do
    [ -f "$src" ] || continue
    name=$(basename "$src" .c)
    out=$target/native/$name.so
    flags_file=$base/stubs/native/$name.flags
    flags=""
    [ -f "$flags_file" ] && flags=$(cat "$flags_file")
    if [ ! -f "$out" ] || [ "$src" -nt "$out" ] || { [ -f "$flags_file" ] && [ "$flags_file" -nt "$out" ]; }; then
        gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" -o "$out" "$src" $flags
    fi
done
