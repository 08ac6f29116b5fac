#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# into target/aar-files/{main,test}. Produces:
#  - AAR classes.jar (+ libs/*.jar) extracted into target/classes (main) / target/test-classes (test-only)
#  - R.java for the app package and every main AAR package (target/generated-sources/r)
#  - target/android/resources.ap_ (binary resources.arsc + manifest) for Robolectric's binary mode
#  - target/test-classes/com/android/tools/test_config.properties pointing Robolectric at them
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T="$BASE/target"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"
GEN="$T/generated-sources/r"
OUT="$T/android"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
rm -rf "$GEN" "$OUT" "$T/aars"
mkdir -p "$GEN" "$OUT/assets" "$T/classes" "$T/test-classes/com/android/tools"
shopt -s nullglob
# unzip is much faster than a JVM per archive; fall back to the JDK's jar tool
# (library R classes, if an old AAR ships any, are skipped: aapt regenerates them with this app's IDs)
if command -v unzip >/dev/null; then x() { unzip -q -o "$1" -d "$2" -x '*/R.class' '*/R$*.class' >/dev/null 2>&1; }; else x() { (cd "$2" && jar xf "$1"); }; fi

app_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
res_args=(-S "$BASE/src/main/res")
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args+=(-A "$BASE/src/main/assets")
pkgs=()

for kind in main test; do
  dest="$T/classes"; [ $kind = test ] && dest="$T/test-classes"
  for a in "$T/aar-files/$kind"/*.aar; do
    d="$T/aars/$kind/$(basename "$a" .aar)"
    mkdir -p "$d" && x "$a" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do x "$j" "$dest"; done
    [ $kind = test ] && continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt2-era AARs use things aapt(1) rejects:
      #  <id name="x"/>                      -> <item type="id" name="x"/>
      #  <attr format="f" name="android:x"/>  -> <attr name="android:x"/> (format re-declared for a framework attr)
      for f in "$d"/res/values*/*.xml; do
        sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' "$f"
      done
      res_args+=(-S "$d/res")
    fi
    if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then asset_args+=(-A "$d/assets"); fi
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
extra=$( (( ${#pkgs[@]} )) && printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: - || true)

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FW" -J "$GEN" ${extra:+--extra-packages "$extra"} \
  -F "$OUT/resources.ap_"

assets="$BASE/src/main/assets"; [ -d "$assets" ] || assets="$OUT/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
PROPS
