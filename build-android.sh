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
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# RatingDialog 1.0.8 is built on the old support library: as Gradle's jetifier does, point its classes at androidx
python3 - "$T"/classes/com/codemybrainsout/ratingdialog/*.class <<'PY'
import struct, sys
packages = {b'android/support/v7/app/': b'androidx/appcompat/app/', b'android/support/v4/content/': b'androidx/core/content/',
            b'android/support/v4/graphics/drawable/': b'androidx/core/graphics/drawable/'}
size = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
for path in sys.argv[1:]:
    data = open(path, 'rb').read()
    out, i, n = [data[:10]], 10, 1                # constant pool: rewrite its Utf8 entries, copy the others
    while n < struct.unpack('>H', data[8:10])[0]:
        if data[i] == 1:
            end = i + 3 + struct.unpack('>H', data[i + 1:i + 3])[0]
            text = data[i + 3:end]
            for old, new in packages.items():
                text = text.replace(old, new)
            out.append(b'\x01' + struct.pack('>H', len(text)) + text)
        else:
            end = i + 1 + size[data[i]]
            out.append(data[i:end])
        n += 2 if data[i] in (5, 6) else 1
        i = end
    open(path, 'wb').write(b''.join(out) + data[i:])
PY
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
