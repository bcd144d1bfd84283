#!/bin/sh
# Packs the app's resources and those of every unpacked AAR with Debian's aapt, and puts the AARs'
# classes on the class path by unpacking them into target/classes.
set -e
T=target
R=src/main/res
# The committed R.java is the app's R class: pin its numeric ids for every resource that exists.
python3 - <<'PY'
import glob, os, re
res = "src/main/res"
have = set()
for f in glob.glob(res + "/*/*"):
    kind = os.path.basename(os.path.dirname(f)).split("-")[0]
    if kind != "values":
        have.add((kind, os.path.basename(f).split(".")[0]))
    text = open(f, encoding="utf-8").read() if f.endswith(".xml") else ""
    have |= {("id", i) for i in re.findall(r'@\+?id/(\w+)', text)}
    if kind == "values" and not f.endswith(("public.xml", "ids.xml")):
        have |= {(t, n) for t, n in re.findall(r'<(color|string|style)\s+name="([\w.]+)"', text)}
kind = None
public, ids = [], []
for line in open("src/main/java/draderel/proshnobank/R.java", encoding="utf-8"):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
    m = re.search(r'int (\w+) = (\d+);', line)
    if not m:
        continue
    name = m.group(1)
    real = name.replace("_", ".") if kind == "style" else name
    if (kind, real) in have:
        public.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, real, int(m.group(2))))
        if kind == "id":
            ids.append('    <item type="id" name="%s"/>' % name)
def write(path, rows):
    open(path, "w", encoding="utf-8").write(
        '<?xml version="1.0" encoding="utf-8"?>\n<!-- Made by res.sh from R.java. -->\n<resources>\n'
        + "\n".join(rows) + "\n</resources>\n")
write(res + "/values/public.xml", public)
write(res + "/values/ids.xml", ids)
PY
rm -rf $T/lib-res $T/generated-sources/r
mkdir -p $T/lib-res $T/generated-sources/r $T/classes
S=""; P=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n
  rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && cp -r $d/res $T/lib-res/$n && S="$S -S $T/lib-res/$n"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
# aapt predates some forms that newer libraries use: <id> tags, android attributes given a format
# again, forward @id references in layouts, and android:lStar (API 31, newer than this framework).
find $T/lib-res -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:\([^"]*\)"/>#<attr name="android:\1"/>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
  -e 's# android:lStar="[^"]*"##' {} +
find $T/lib-res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $R $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  -J $T/generated-sources/r --extra-packages ${P#:}
rm $T/generated-sources/r/draderel/proshnobank/R.java
