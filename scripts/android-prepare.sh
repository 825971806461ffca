#!/usr/bin/env bash
# Build step (called by pom.xml): puts the AARs' classes on the class paths and links the
# resources with Debian's aapt, making the libraries' R classes and the .ap_ that Robolectric loads.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
ex=$target/aar-exploded
gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$ex"

explode() { # aar, class folder
  local name dir
  name=$(basename "$1" .aar)
  dir=$ex/$name
  [ -d "$dir" ] && return 0
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  # aapt v1 can't read <id name=".."/> in values, nor the API 31 attribute android:lStar
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
  fi
  return 0
}

for aar in "$target"/aars/main/*.aar; do explode "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || explode "$aar" "$target/test-classes"
done

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/main/*.aar; do
  dir=$ex/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/doseguard.ap_"
# The given src/main/java/com/example/R.java is the app's only R class
rm -f "$gen/com/example/R.java"
