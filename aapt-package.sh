#!/usr/bin/env bash
# Maven's generate-sources step: aapt-package.sh <AARs, ':'-joined, in Maven's order> <target dir>
# Unpacks the AARs (their classes for javac and the tests, their res/ for aapt), compiles the
# app's resources with theirs into resources.ap_ for Robolectric, and writes the library R classes.
# The app keeps its committed R.java, so the one aapt writes is set aside.
set -euo pipefail
aars=$1 out=$2
app=$(cd "$(dirname "$0")" && pwd)/src/main
rm -rf "$out/aar" "$out/aar-classes" "$out/generated-sources/aapt"
mkdir -p "$out/aar-classes" "$out/generated-sources/aapt" "$out/aar/ids/values" "$out/test-classes/com/android/tools"

res=() packages=() n=0
IFS=: read -ra list <<< "$aars"
for aar in "${list[@]}"; do
    dir=$out/aar/$((n++))
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/aar-classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads neither <id name="x"/> nor a format on an android: attribute of a styleable
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$dir/R.txt" >> "$out/aar/ids.txt"
    fi
done
# Some libraries use an id before any of their files declares it
{ echo '<resources>'; sort -u "$out/aar/ids.txt"; echo '</resources>'; } > "$out/aar/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 \
    -M "$app/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S "$app/res" "${res[@]}" -S "$out/aar/ids" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
rm "$out/generated-sources/aapt/com/brinozo/app/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_custom_package=com.brinozo.app
EOF
