#!/usr/bin/env bash
# Links all resources with Debian's aapt2 (AARs from prepare.sh, Capacitor and its plugins from
# npm, then the app's own), generates the R classes, the Branch plugin's BuildConfig, and
# Robolectric's test_config.properties. Called by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $OUT/flat $OUT/res-copy
NPM_RES="node_modules/@capacitor/android/capacitor/src/main/res
node_modules/@codetrix-studio/capacitor-google-auth/android/src/main/res
node_modules/@capacitor-community/facebook-login/android/src/main/res"

overlays=()
compile() { # name, res dir
  local flat=$OUT/flat/$1.zip
  if [ ! -f "$flat" ]; then
    # API 29's aapt2 knows nothing newer: drop -v30+ folders and android:lStar
    local copy=$OUT/res-copy/$1
    rm -rf "$copy"; mkdir -p "$copy"
    for d in "$2"/*/; do
      [[ "$(basename "$d")" =~ -v(3[0-9]|[4-9][0-9])($|-) ]] || cp -r "$d" "$copy/"
    done
    grep -rl "android:lStar" "$copy" | xargs -r sed -i '/<attr name="android:lStar"[^>]*\/>/d' || true
    aapt2 compile --dir "$copy" -o "$flat"
  fi
  overlays+=(-R "$flat")
}
while read -r dir; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && compile "$(basename "$dir")" "$dir/res"
done < .m2-aar/aars.list
while read -r dir; do compile "$(echo "$dir" | cut -d/ -f2- | tr / _)" "$dir"; done <<< "$NPM_RES"
rm -f $OUT/flat/app.zip
compile app src/main/res

aapt2 link -o $OUT/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --no-version-vectors --stable-ids build/stable-ids.txt \
  -A node_modules/@capacitor/android/capacitor/src/main/assets -A src/main/assets \
  --output-text-symbols $OUT/R.txt "${overlays[@]}"

GEN=target/generated-sources/android
rm -rf $GEN; mkdir -p $GEN/co/boundstate/capacitorbranchdeeplinks
python3 build/rclass.py $OUT/R.txt $GEN .m2-aar/aars.list com.brabedex.app.dev gg.republik.app \
  com.getcapacitor.android com.codetrixstudio.capacitor.GoogleAuth.capacitorgoogleauth
version=$(node -p 'require("./node_modules/capacitor-branch-deep-links/package.json").version')
cat > $GEN/co/boundstate/capacitorbranchdeeplinks/BuildConfig.java <<JAVA
package co.boundstate.capacitorbranchdeeplinks;

public final class BuildConfig {
  public static final String CAPACITOR_BRANCH_VERSION = "$version";
}
JAVA

mkdir -p target/generated-test-resources/android/com/android/tools
cat > target/generated-test-resources/android/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$OUT/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.brabedex.app.dev
PROPS
