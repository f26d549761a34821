#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, runs Debian's aapt on the app's and the libraries'
# resources, writes the R classes and Robolectric's test_config.properties.
set -eu
cd "$(dirname "$0")/.."
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
PKG=com.allaren.hairball
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/aapt $T/no-sourcepath

# unpack: $1 class-path file, $2 folder the classes go to; prints each AAR's folder
unpack() {
  local list=$1 out=$2 aar dir name
  [ -s "$list" ] || return 0
  local entries
  IFS=':' read -r -a entries < <(cat "$list"; echo)
  for aar in "${entries[@]}"; do
    [ -n "$aar" ] || continue
    name=$(echo "$aar" | sed -E 's|.*/repository/||; s|/|_|g')
    dir=$T/aar/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir" || true
      touch "$dir/.done"
    fi
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    fi
    for j in "$dir"/libs/*.jar; do
      [ -f "$j" ] && { unzip -q -o "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
    echo "$dir"
  done
}

mapfile -t LIBS < <(unpack $T/aar-compile.txt $T/classes)
# test scope: only the AARs that the compile scope lacks (Robolectric's androidx.test:monitor)
tr ':' '\n' < $T/aar-test.txt | grep -vxF -f <(tr ':' '\n' < $T/aar-compile.txt) | paste -sd: > $T/aar-test-only.txt || true
mapfile -t TESTLIBS < <(unpack $T/aar-test-only.txt $T/test-classes)

RES=(-S src/main/res)
for d in "${LIBS[@]}"; do [ -d "$d/res" ] && RES+=(-S "$d/res"); done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I $FW -J $T/generated-sources/aapt -F $T/resources.ap_

R=$T/generated-sources/aapt/${PKG//.//}/R.java
sed -i 's/public static final class /public static class /' "$R"
classes=$(grep -oE 'public static class [a-z_]+' "$R" | awk '{print $4}')
for d in "${LIBS[@]}"; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  lp=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$lp" ] && [ "$lp" != "$PKG" ] || continue
  f=$T/generated-sources/aapt/${lp//.//}/R.java
  mkdir -p "$(dirname "$f")"
  { echo "package $lp;"; echo "public final class R {";
    for c in $classes; do echo "  public static final class $c extends $PKG.R.$c {}"; done
    echo "}"; } > "$f"
done

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
PROPS
