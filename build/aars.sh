#!/usr/bin/env bash
# Puts each AAR's classes on the class paths and builds the resources with Debian's aapt.
# $1 build directory, $2 min SDK, $3 target SDK. Main AARs go to classes/, test-only ones to test-classes/.
set -euo pipefail
T=$1; MIN=$2; TARGET=$3
BASE=$(cd "$(dirname "$0")/.." && pwd)
X=$T/aars/x; rm -rf "$X"; mkdir -p "$X" "$T/aapt" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
packages=(); resdirs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); d=$X/$name
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 knows neither the <id name="x"/> shorthand nor android: attributes newer than API 29.
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
      s#<item name="android:(lStar|windowSplashScreen\w*)"[^>]*>.*?</item>\s*##gs;
      s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g;
      s# android:lStar="[^"]*"##g'
    resdirs+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$d/res" ] && packages+=("$pkg")
done
# aapt 10 links against API 29, which lacks these two attributes; Robolectric reads the full manifest.
sed -E 's# android:(dataExtractionRules|foregroundServiceType)="[^"]*"##' "$BASE/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]:1}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version "$MIN" --target-sdk-version "$TARGET" \
  -M "$T/aapt/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$BASE/src/main/res" "${resdirs[@]}" -J "$T/generated-sources/r" \
  --custom-package "${packages[0]}" --extra-packages "$extra" -F "$T/resources.ap_"
# Robolectric's binary resource mode reads this from the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.pelvevio.soumari
PROPS
