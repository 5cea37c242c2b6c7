#!/bin/bash
# Called by Maven (antrun, generate-sources). Args: basedir builddir
# 1. unzip every AAR copied by maven-dependency-plugin into target/aar/<name>/
# 2. put each AAR's classes.jar (+ libs/*.jar) into target/classes (test-scoped AARs -> target/test-classes)
# 3. aapt v1: compile app res + all AAR res into target/resources.apk, generate R.java
#    for the app and for every library package whose classes reference their own R
# 4. write com/android/tools/test_config.properties for Robolectric
# 5. gcc the JNI library into target/native
set -euo pipefail
B=$1; T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/generated-sources/r"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"
S=(); PKGS=()
for scope in compile test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for a in "$T"/aars-$scope/*.aar; do
    [ -e "$a" ] || continue
    [ $scope = test ] && [ -e "$T/aars-compile/$(basename "$a")" ] && continue   # test dir holds everything
    d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      # aapt v1 does not know the <id name=".."/> shorthand that AGP writes into values.xml
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      S+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -f "$d/classes.jar" ] && { unzip -p "$d/classes.jar" '*.class' || true; } | grep -aq "${pkg//.//}/R\\$"; then PKGS+=("$pkg"); fi
  done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${S[@]}" "${ASSETS[@]}" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.velnovik.pokertpv
P
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" "$B/stubs/cvffs/cvffs.c" -o "$T/native/libcvffs.so"
echo "android build: $(( ${#S[@]} / 2 )) library res dirs, R packages: $EXTRA"
