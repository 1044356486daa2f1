#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (run by antrun in generate-sources):
# unpack the AARs that maven-dependency-plugin copied, put their classes where javac and
# surefire see them, compile the app's and the libraries' res/ with Debian's aapt into R and
# target/resources.ap_, and write Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/aapt $t/test-classes/com/android/tools

unpack() { # $1 folder of .aar files, $2 class output folder, $3 folder of AARs to skip
    for a in "$1"/*.aar; do
        [ -e "$a" ] || continue
        [ -n "${3:-}" ] && [ -e "$3/$(basename "$a")" ] && continue
        d=$t/aar/$(basename "$a" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
        done
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr)\s+format="[^"]*"(\s+name="android:)#\1\2#g' \
                -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' {} +
            find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    done
}
unpack $t/aar-main $t/classes
unpack $t/aar-test $t/test-classes $t/aar-main

args=(-S src/main/res)
pkgs=()
for d in $t/aar/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" -A src/main/assets \
    -J $t/generated-sources/aapt --extra-packages "$extra" -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.fenvidex.phone2crm
EOF
