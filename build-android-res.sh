#!/usr/bin/env bash
# Builds the Android resource side for Robolectric (binary resources mode):
#   target/aapt/resources.apk            (android_resource_apk)
#   target/generated-sources/r/**/R.java (Capacitor and every AAR package; the app's own R.java
#                                        is committed, and its numbers are kept as stable ids)
#   target/merged-assets/                (android_merged_assets)
# Inputs (env): AAPT2 ANDROID_JAR TARGET APP_MAIN CAP_MAIN
set -euo pipefail
OUT="$TARGET/aapt"; FLAT="$OUT/flat"; GEN="$TARGET/generated-sources/r"; ASSETS="$TARGET/merged-assets"
mkdir -p "$FLAT" "$GEN" "$ASSETS"

# unzip each AAR once (target/aar-files/*.aar from dependency:copy-dependencies)
for f in "$TARGET"/aar-files/*.aar; do
  d="$TARGET/aars/$(basename "$f" .aar)"
  [ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$f" -d "$d"; }
done

overlays=(); pkgs=()
for aar in "$TARGET"/aars/*/; do
  name=$(basename "$aar")
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # AAR contents are immutable per version: compile once
    [ -f "$FLAT/$name.zip" ] || "$AAPT2" compile --dir "$aar/res" -o "$FLAT/$name.zip"
    overlays+=(-R "$FLAT/$name.zip")
  fi
done
"$AAPT2" compile --dir "$CAP_MAIN/res" -o "$FLAT/capacitor.zip"
pkgs+=(com.getcapacitor.android)
"$AAPT2" compile --dir "$APP_MAIN/res" -o "$FLAT/app.zip"

# merged assets: Capacitor's (native-bridge.js) then the app's (capacitor.config.json, public/).
# Robolectric's binary-resources AssetManager reads assets from the resource apk, so they
# also go into the apk (-A); android_merged_assets alone was NOT enough.
rm -rf "$ASSETS"; mkdir -p "$ASSETS"
cp -r "$CAP_MAIN/assets/." "$ASSETS/"
cp -r "$APP_MAIN/assets/." "$ASSETS/"

# the ids that src/main/java/id/tellavel/app/R.java gives: "id.tellavel.app:style/AppTheme.Pemutar = 0x7f130008"
awk '/static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); name = $4; if (type == "style") gsub("_", ".", name)
       printf "id.tellavel.app:%s/%s = 0x%08x\n", type, name, $6 }' \
  "$APP_MAIN/java/id/tellavel/app/R.java" > "$OUT/stable-ids.txt"

"$AAPT2" link -o "$OUT/resources.apk" -I "$ANDROID_JAR" \
  --manifest "$APP_MAIN/AndroidManifest.xml" -A "$ASSETS" \
  "${overlays[@]}" -R "$FLAT/capacitor.zip" -R "$FLAT/app.zip" --auto-add-overlay \
  --java "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --non-final-ids \
  --stable-ids "$OUT/stable-ids.txt"
rm "$GEN/id/tellavel/app/R.java"

