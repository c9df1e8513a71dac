#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# links the app's, Capacitor's and the AARs' resources with Debian's aapt, writes the libraries'
# R classes, checks the app's R against the committed one, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/r-gen" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar-x" "$T/r-gen" "$T/generated-sources/r" "$T/assets" "$T/classes" "$T/test-classes"

res_args=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    [ -d "$dir" ] && continue
    # Test-scope AARs (androidx.test:monitor) go to the test class path only.
    if [[ "$aar" == */test/* ]]; then out="$T/test-classes"; else out="$T/classes"; fi
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ "$out" = "$T/classes" ]; then
        # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
            -e 's#<item name="android:lStar">#<item name="android_lStar">#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ] && [ "$out" = "$T/classes" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

cp -r "$CAP/assets/." "$T/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

# aapt v1 links against API 29, which has no "specialUse" nor "microphone" service type; Robolectric
# reads the manifest itself and ignores the type.
sed 's/ android:foregroundServiceType="specialUse|microphone"//' src/main/AndroidManifest.xml \
    > "$T/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" \
    "${res_args[@]}" -A "$T/assets" -F "$T/resources.ap_" -m -J "$T/r-gen" \
    --extra-packages "$packages"

# Every R but the app's is compiled; the app's own R is the committed one.
(cd "$T/r-gen" && find . -name R.java ! -path ./com/teltato/vertiza/R.java \
    -exec cp --parents {} ../generated-sources/r/ \;)
# "class.field value" of each int in an R.java.
fields() { awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
    match($0, /int [A-Za-z0-9_]+ *= *[0-9a-fx]+;/) {
        split(substr($0, RSTART + 4, RLENGTH - 5), kv, / *= */); print c "." kv[1], kv[2] }' "$1"; }
declare -A linked
while read -r campo valor; do linked[$campo]=$((valor)); done \
    < <(fields "$T/r-gen/com/teltato/vertiza/R.java")
while read -r campo valor; do
    if [ -n "${linked[$campo]:-}" ] && [ "${linked[$campo]}" != "$valor" ]; then
        echo "R.$campo: linked ${linked[$campo]}, committed $valor (pin it in res/values/public.xml)" >&2
        exit 1
    fi
done < <(fields src/main/java/com/teltato/vertiza/R.java)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.teltato.vertiza
EOF
