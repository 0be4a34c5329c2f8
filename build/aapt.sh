#!/bin/bash
# Called by Maven (pom.xml, generate-sources): unpacks the AARs that Maven copied, puts their
# classes on the class path, mends what Debian's aapt v1 can't read in their resources, and runs
# aapt over the app's and the libraries' resources: R for every package, and the resource file
# that Robolectric loads.
# Arguments: target folder, project folder, app package.
set -euo pipefail
target=$1; base=$2; package=$3

# $1: folder of AARs, $2: folder their classes go to, $3: a folder whose AARs are skipped
unpack() {
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -n "${3:-}" ] && [ -e "$3/$name.aar" ]; then continue; fi
    dir=$target/aar/$name
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack "$target/aar-main" "$target/classes"
unpack "$target/aar-test" "$target/test-classes" "$target/aar-main"

res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar-main/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's/"@id\//"@+id\//g' {} +
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J "$target/generated-sources/r" --custom-package "$package" --extra-packages "$extra" \
  -F "$target/resources.ap_"
