#!/bin/bash
# Run by Maven in generate-sources, after maven-dependency-plugin copied every AAR to target/aar.
# Unpacks the AARs (their classes go to target/classes), rewrites what Debian's aapt 10 (aapt1)
# can't read in their res/, links app + library resources against API 29 framework-res into
# target/resources.ap_ (Robolectric reads it, see test_config.properties) and writes the
# libraries' R classes, with ids from that same table, to target/generated-sources/r. The app keeps
# its own R.java: each resource it names and res/ defines is pinned to that id (target/res-ids).
set -euo pipefail
cd "$(dirname "$0")"
T=target X=target/aar-x G=target/generated-sources/r
rm -rf $X $G $T/classes && mkdir -p $X $G $T/classes
S=() P=() A=()
for f in $T/aar/*.aar; do
  d=$X/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $T/classes; fi; done
  if [ -d $d/res ]; then S+=(-S $d/res); fi
  if [ -s $d/R.txt ]; then P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
rm -rf $T/aar   # copied afresh by the next build: no stale versions
# API 30+ resource dirs name framework resources that API 29 framework-res lacks: drop them.
find $X/*/res -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
# aapt2-only syntax -> aapt1; android:lStar (API 31) becomes a local attr whose R field keeps the
# name ColorStateListItem_android_lStar that androidx.core reads.
V=$(find $X/*/res -path '*/values*' -name '*.xml')
sed -i -e 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<dimen name="\([^"]*\)">\([^<]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' $V
sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\b|\2|g#p' $V > $X/macros.sed
sed -i '/<macro name=/d' $V
find $X/*/res -name '*.xml' -exec sed -i -f $X/macros.sed -e 's#"@id/#"@+id/#g' {} +
# public.xml from R.java for what res/ defines (aapt refuses the rest), and every R.java id.
mkdir -p $T/res-ids/res/values
python3 - src/main/java/com/ralnerex/R.java src/main/res $T/res-ids/res/values <<'PY'
import glob, os, re, sys
r, res, out = sys.argv[1:]
vals = "".join(open(f).read() for f in glob.glob(res + "/values*/*.xml"))
pub, ids = [], []
for typ, body in re.findall(r"class (\w+) \{(.*?)\n    \}", open(r).read(), re.S):
    for name, rid in re.findall(r"int (\w+) = (0x\w+);", body):
        xml = name.replace("_", ".") if typ == "style" else name
        if typ == "id":
            ids.append('<item type="id" name="%s"/>' % name)
        elif typ in ("layout", "xml", "drawable"):
            if not glob.glob("%s/%s*/%s.*" % (res, typ, name)): continue
        elif not re.search(r'<(%s|item type="%s"|string-array)\s[^>]*name="%s"' % (typ, typ, xml), vals): continue
        pub.append('<public type="%s" name="%s" id="%s"/>' % (typ, xml, rid))
for f, items in (("public.xml", pub), ("ids.xml", ids)):
    open(os.path.join(out, f), "w").write("<resources>\n%s\n</resources>\n" % "\n".join(items))
PY
if [ -d src/main/assets ]; then A=(-A src/main/assets); fi
# API 29's aapt knows no foregroundServiceType specialUse (API 34): it links a copy without it.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/res-ids/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/res-ids/AndroidManifest.xml -S src/main/res -S $T/res-ids/res "${S[@]}" \
  "${A[@]}" -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  -J $G --extra-packages "$(IFS=:; echo "${P[*]}")"
rm $G/com/ralnerex/R.java   # the app keeps its own src/main/java/com/ralnerex/R.java
