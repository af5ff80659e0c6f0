#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aar on the class paths (main ones into
# target/classes, test-only ones into target/test-classes), then compiles the app's resources and
# every library's with Debian's aapt into one package, target/resources.ap_, and writes the
# libraries' R classes. The app's own R.java is the committed one (res/values/public.xml pins its ids).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/aar-res" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/aar-res" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"
res=(); pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    if [ "$scope" = test ] && [ -f "$T/aar/main/$name.aar" ]; then continue; fi
    x=$T/aar-x/$name; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      r=$T/aar-res/$name; cp -r "$x/res" "$r"
      # aapt wants ids declared as items, and knows no android:lStar (API 31).
      find "$r" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S "$r")
    fi
    if [ -s "$x/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)"); fi
  done
done
# framework-res is API 29: the -v31 and newer folders are skipped.
IGN='!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:<dir>*-v31:<dir>*-v32:<dir>*-v33:<dir>*-v34:<dir>*-v35:<dir>*-v36'
aapt package -f -m --auto-add-overlay --non-constant-id --ignore-assets "$IGN" \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
rm -f "$T/generated-sources/aapt/com/example/tennink/R.java"
