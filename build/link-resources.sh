#!/usr/bin/env bash
# Run by the pom (generate-sources): puts the AARs' classes onto the class path through the output directory and
# links their res with the app's by Debian's aapt, which writes the R classes of their packages. The app's own
# R.java is committed, its ids pinned in res/values/public.xml. Debian's framework-res lacks android:lStar.
# Usage: link-resources.sh AAR_DIR CLASSES_DIR GENERATED_R_DIR RESOURCE_APK FRAMEWORK_RES
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4 framework=$5
mkdir -p "$classes" "$gen"
res=() pkgs=()
for a in "$aars"/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$classes"; fi; done
  if [ -d "$d/res" ]; then
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i -e '/name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g'
    # aapt knows no <id name=".."/> shorthand.
    sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$apk"
rm "$gen/ru/quarono/app/R.java"
# The assets go in as they are: aapt would unpack a .gz one and drop its extension.
jar -u -0 -M -f "$apk" -C src/main assets
