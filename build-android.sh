#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every .aar to target/aars.
#  1. classes.jar (+ libs/*.jar) of each aar -> target/classes, so javac and surefire see them
#  2. aapt (v1, Debian) -> R.java for the app and every library package + binary resource apk
#  3. com/android/tools/test_config.properties for Robolectric's binary resources mode
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk   # apt-get install aapt android-framework-res
T=$PWD/target X=$PWD/target/aar
rm -rf "$X" "$T/generated-sources/r"; mkdir -p "$X" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=() PKGS=()
for aar in "$T"/aars/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  # the old support library (RatingDialog's) gets its R from the androidx resources of the same names
  [ -d "$d/res" ] && [[ $(basename "$aar") != com.android.support.* ]] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Library resources are written for aapt2 + a newer framework; make them acceptable to aapt v1 + API 29 framework-res:
rm -rf "$X"/*/res/*-v3[0-9]*                                   # material values-v31/color-v31 (Android 12 system colors)
find "$X"/*/res/* -path '*/res/values*' -prune -o -name '*.xml' -print0 | xargs -0 sed -i 's#"@id/#"@+id/#g'  # forward @id refs
sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\([^a-z0-9_]\\)|\2\\1|g#p' "$X"/*/res/values/values.xml > "$X/macros.sed"
find "$X" -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i -f "$X/macros.sed" -e '/<macro /d' \
  -e 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' \
  -e 's#<dimen name="\([^"]*\)">\([^<]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
  -e '/<attr name="android:lStar"\/>/d' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g; s/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g'
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar (API 31): alias it to app:lStar
find "$T/generated-sources/r" -name R.java -print0 | xargs -0 sed -i \
  's/\(public static final int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/'
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=in.fenbevo.whatsapplongerstatus
PROPS
