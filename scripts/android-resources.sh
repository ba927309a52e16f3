#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (classes into target/classes) and runs Debian's aapt over
# the app's and the libraries' resources: R sources for kotlinc/javac and the .ap_ for Robolectric.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar
rm -rf "$out" && mkdir -p "$out" "$target/classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
  dir=$out/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 does not read three constructs that these AARs use.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# AARs that only the tests use (Robolectric's): classes into target/test-classes.
mkdir -p "$target/test-classes"
for aar in $(tr ':' '\n' < "$target/test-aars.txt" | grep -v -x -F -f <(tr ':' '\n' < "$target/aars.txt")); do
  unzip -q -o "$aar" classes.jar -d "$out/test" && unzip -q -o "$out/test/classes.jar" -d "$target/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/app.ap_"
