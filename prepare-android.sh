#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs
# into target/aars/main and target/aars/test. Needs unzip and Debian's aapt + android-framework-res.
# 1. puts each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes,
# 2. links app + library resources with aapt into target/resources.ap_ (binary, for Robolectric),
#    writing library R classes (not the app's: it keeps its hand-written R.java) to target/generated-sources/r,
# 3. writes com/android/tools/test_config.properties, which Robolectric reads from the test class path.
set -eu
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "prepare-android: run apt-get install -y aapt android-framework-res" >&2; exit 1; }
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)

# Up to date? (inputs: pom.xml with the AAR list, the manifest, res/, this script)
if [ -f $T/resources.ap_ ] && [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml src/main/res -newer $T/resources.ap_ | head -n 1)" ]; then
  echo "prepare-android: up to date"; exit 0
fi

rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES="" PKGS=""
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
    # a library whose R.txt lists resources needs its own R class (e.g. androidx.compose.ui.R)
    if [ -s "$d/R.txt" ]; then PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"; fi
  done
done

# JDK 17 can't load class files newer than Java 17 (major 61). backdrop 1.0.0 ships Java 21 ones (major 65)
# that call only Java 8 APIs, so relabel them 61 (check any other library this catches the same way).
find $T/classes $T/test-classes -name '*.class' | perl -ne 'chomp; open(my $f, "+<:raw", $_) or die;
  read($f, my $h, 8); if (unpack("n", substr($h, 6, 2)) > 61) { seek($f, 6, 0); print $f pack("n", 61); $n++ }
  END { print "prepare-android: relabelled $n class files as Java 17\n" if $n }'

# aapt 1 can't read two aapt2-only spellings used by androidx: <id name=".."/> and the API 31 attr android:lStar
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#' {} +

# public.xml pins every resource that src/main/res defines to its id in the hand-written R.java,
# so that the ids aapt assigns are the ones the compiled R class holds.
mkdir -p $T/res-public/values
python3 - "$(echo "$APP" | tr . /)" > $T/res-public/values/public.xml <<'PY'
import re, sys, glob, os
src = open(f"src/main/java/{sys.argv[1]}/R.java").read()
defined = set()
for f in glob.glob("src/main/res/values*/*.xml"):
    for tag, name in re.findall(r'<(string|color|style|plurals)\s+name="([^"]+)"', open(f, encoding="utf-8").read()):
        defined.add((tag, name))
for f in glob.glob("src/main/res/*/*"):
    d = os.path.basename(os.path.dirname(f)).split("-")[0]
    if d != "values": defined.add((d, os.path.basename(f).split(".")[0]))
print("<resources>")
for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", src, re.S):
    kind = block.group(1)
    for name, value in re.findall(r"public static int (\w+) = (\d+);", block.group(2)):
        if kind == "style": name = name.replace("_", ".")
        if (kind, name) in defined:
            print(f'    <public type="{kind}" name="{name}" id="0x{int(value):08x}" />')
print("</resources>")
PY

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res -S $T/res-public $RES \
  --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_
rm "$T/generated-sources/r/$(echo "$APP" | tr . /)/R.java"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
PROPS
echo "prepare-android: $(ls $T/aars/main | wc -l) main + $(ls $T/aars/test | wc -l) test AARs, R classes for ${PKGS#:}"
