#!/usr/bin/env bash
# Unpacks the resolved AARs (classes into target/classes or target/test-classes, resources for
# aapt), compiles the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and the R classes, and writes the config Robolectric reads.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
manifest="$base/src/main/AndroidManifest.xml"

if ! command -v aapt >/dev/null || [ ! -f "$framework" ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

stamp="$target/aars.stamp"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
if ! cmp -s "$target/aars.txt" "$stamp" 2>/dev/null; then
  rm -rf "$target/aars"
  mkdir -p "$target/aars"
  grep -E '^ +[^ ]+:aar:' "$target/aars.txt" | while read -r line; do
    scope=$(echo "$line" | cut -d: -f5)
    file=$(echo "$line" | cut -d: -f6-)
    name=$(echo "$line" | cut -d: -f1,2 | tr ':' '_')
    dir="$target/aars/$name"
    unzip -qo "$file" -d "$dir"
    out="$target/classes"
    [ "$scope" = test ] && out="$target/test-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows framework attributes up to API 29 and no aapt2 id syntax.
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#\s(android|app):lStar="[^"]*"##g' {} +
    fi
  done
  cp "$target/aars.txt" "$stamp"
fi

args=()
packages=()
for dir in "$target"/aars/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

newest=$(find "$base/src/main/res" "$manifest" "$stamp" -newer "$target/resources.ap_" 2>/dev/null | head -1 || true)
if [ ! -f "$target/resources.ap_" ] || [ -n "$newest" ]; then
  rm -rf "$target/generated-sources/r"
  mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M "$manifest" -S "$base/src/main/res" "${args[@]}" \
    -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
    --extra-packages "$extra"
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalvevik.gbc
EOF
