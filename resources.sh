#!/bin/bash
# Run by Maven (generate-sources), after dependency:copy-dependencies has put the AARs into
# target/aar (main) and target/test-aar (test). Unpacks their classes onto the class paths, then has
# Debian's aapt make R for the app and every library package, and the resource package that
# Robolectric loads (named in test_config.properties).
set -e
cd "$(dirname "$0")"
t=$PWD/target
res=()
packages=()
unpack() { # aar folder, classes folder
    for a in "$1"/*.aar; do
        d=${a%.aar}
        rm -rf "$d"
        unzip -q "$a" -d "$d"
        unzip -qo "$d/classes.jar" -d "$2"
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
        if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
}
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unpack "$t/test-aar" "$t/test-classes"
res=()
packages=()
unpack "$t/aar" "$t/classes"
# Debian's aapt rejects constraintlayout's formats on redefined android: attributes.
sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$t"/aar/constraintlayout-*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.poleidoscope
EOF
