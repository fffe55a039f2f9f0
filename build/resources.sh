#!/bin/bash
# Links the app's resources with every AAR's resources through aapt, writes R for the app and each
# library package, unzips the AARs' classes onto the class path and writes the file that tells
# Robolectric where the linked resources are. Called by Maven (generate-sources) with target/.
set -e
target="$1"
aars="$target/aars"
gen="$target/generated-sources/r"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
for file in "$target"/aar-files/*.aar; do
    name="$(basename "$file" .aar)"
    [ -d "$aars/$name" ] || unzip -q -o "$file" -d "$aars/$name"
done
res_args=()
packages=()
for dir in "$aars"/*/; do
    dir="${dir%/}"
    name="$(basename "$dir")"
    classes="$target/classes"
    # androidx.test:monitor comes with Robolectric: test class path only.
    [ "$name" = monitor ] && classes="$target/test-classes"
    if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unzipped" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        touch "$dir/.unzipped"
    fi
    [ "$name" = monitor ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        if [ ! -f "$dir/.fixed" ]; then
            # aapt 1 reads neither <id name=""/> nor a format on android: attrs, nor forward @id refs.
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
            find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            touch "$dir/.fixed"
        fi
        res_args+=(-S "$dir/res")
        pkg="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
        packages+=("$pkg")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.melleza
PROPS
