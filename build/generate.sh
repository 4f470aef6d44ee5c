#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path,
# makes R with Debian's aapt, writes Robolectric's test_config.properties and fills
# target/natives with the .so files for this machine.
set -euo pipefail
T=$(cd "$1" 2>/dev/null && pwd || (mkdir -p "$1" && cd "$1" && pwd)); JAVA_HOME_DIR=$2
cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/gen" "$T/test-classes/com/android/tools" "$T/aar" "$T/aar-test" "$T/natives"

# AARs: classes on the class path, resources into the R build
RES=(); PKGS=""
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    if [ -d "$d/res" ]; then
      { grep -rl '<id ' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    fi
  fi
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' || [ $? = 11 ])
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS="$PKGS:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done

# AARs that only the tests use (Robolectric's androidx.test): classes into the test class path
for f in "$T"/aar-test-files/*.aar; do
  [ -e "$f" ] || continue
  [ -e "$T/aar-files/$(basename "$f")" ] && continue
  d="$T/aar-test/$(basename "$f" .aar)"
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && (cd "$T/test-classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' || [ $? = 11 ])
done

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" \
  --extra-packages "ata.crayfish:ata.helpfish:ata.core$PKGS" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=itembox.crayfish.x\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"

# Natives: libGDX's desktop native for this machine, and the C stand-ins of stubs/native
case "$(uname -m)" in
  aarch64|arm64) GDX=libgdxarm64.so ;;
  *) GDX=libgdx64.so ;;
esac
cp "$T/gdx-natives/$GDX" "$T/natives/libgdx.so"
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  lib="$T/natives/lib$(basename "$c" .c).so"
  if [ ! -f "$lib" ] || [ "$c" -nt "$lib" ]; then
    gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" -o "$lib" "$c"
  fi
done
