#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs.
#  1. unpacks target/aar-files/*.aar to target/aar/<name>/ and unzips each classes.jar (+ libs/*.jar)
#     into target/classes; test-only AARs (target/test-aar-files) go into target/test-classes
#  2. compiles app res + every AAR's res/ with Debian's aapt: R.java for the app package and for
#     each AAR's package (read from its AndroidManifest.xml), plus a resource apk for Robolectric
# usage: android-resources.sh TARGET_DIR MANIFEST APP_RES_DIR R_OUT_DIR RESOURCE_APK
set -euo pipefail
target=$1 manifest=$2 app_res=$3 r_dir=$4 res_apk=$5
framework=/usr/share/android-framework-res/framework-res.apk
jar=${JAR:-jar}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

# extract archive $1 into directory $2 (jar ships with every JDK, unlike unzip)
extract() { mkdir -p "$2"; (cd "$2" && "$jar" xf "$1"); }

unpack_aars() { # $1 = folder of .aar files, $2 = folder for unpacked AARs, $3 = class output folder
  mkdir -p "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local d="$2/$(basename "$aar" .aar)"
    rm -rf "$d"; extract "$(realpath "$aar")" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && extract "$(realpath "$j")" "$3"
    done
  done
  rm -f "$3/META-INF/MANIFEST.MF"
}
unpack_aars "$target/aar-files" "$target/aar" "$target/classes"
unpack_aars "$target/test-aar-files" "$target/test-aar" "$target/test-classes"

res_args=(-S "$app_res")          # first -S wins on conflicts: app res first
packages=()
for d in "$target"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "${d%/}/res"); fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$r_dir"; mkdir -p "$r_dir" "$(dirname "$res_apk")"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$r_dir" -F "$res_apk"
