#!/usr/bin/env bash
# Build step that pom.xml runs in generate-sources, after the AARs are copied to target/aar and
# target/aar-test: puts each AAR's classes.jar on the class paths, links the app's and the AARs'
# resources with Debian's aapt into target/app.ap_ (R.java into target/generated-sources/r), and
# tells Robolectric where the manifest and the linked resources are.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=()
pkgs=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    classes="$t/test-classes"
    if [[ "$aar" == "$t"/aar/* ]]; then
        classes="$t/classes"
    elif [ -f "$t/aar/$name.aar" ]; then
        continue
    fi
    d="$t/aar-x/$name"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'
    fi
    if [ "$classes" = "$t/classes" ] && [ -d "$d/res" ]; then
        # aapt1 takes no <id> tag in values files.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$fw" \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/app.ap_"

# src/main/java holds these packages' R classes, with the ids that public.xml pins.
rm -f "$t/generated-sources/r/id/sch/example/dallanex/R.java" \
    "$t/generated-sources/r/androidx/lifecycle/runtime/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.dallanex.examapp
EOF
