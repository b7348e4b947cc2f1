#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR dependencies onto the class paths, packages the
# app's resources with theirs by Debian's aapt into target/resources.apk, compiles the libraries' R classes and
# tells Robolectric where the manifest and the resources are. The committed R.java stays the app's R.
set -euo pipefail
target=$1
res=(-S src/main/res)
packages=()

unpack() { # $1: folder of AARs, $2: folder their classes go to, $3: "res" to package their resources
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$3" = res ] && [ -d "$dir/res" ]; then
      # aapt v1 reads neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$target/aars/main" "$target/classes" res
unpack "$target/aars/test" "$target/test-classes" no

generated=$target/generated-r
rm -rf "$generated" && mkdir -p "$generated"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$generated" -F "$target/resources.apk"
rm "$generated/com/example/karma/R.java"
javac -nowarn -d "$target/classes" $(find "$generated" -name R.java)

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.example.karma
PROPERTIES
