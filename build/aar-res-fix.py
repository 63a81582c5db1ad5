#!/usr/bin/env python3
"""Rewrites an unpacked AAR's res/ (argument: its folder) from aapt2-only syntax to what aapt v1 takes:
<id name/> -> <item type="id">, <macro> inlined, format= dropped on android: attrs, duplicate attrs in one
declare-styleable dropped, android:lStar (API 31) dropped, @id/x in layouts -> @+id/x, res folders for API 30+ dropped,
percent dimens as fraction items."""
import os, re, sys, glob
res = os.path.join(sys.argv[1], "res")
if not os.path.isdir(res): sys.exit(0)
import shutil
for d in glob.glob(res + "/*"):   # folders for API 30+ name framework resources that the API-29 framework-res.apk lacks
    m = re.search(r"-v(\d+)$", d)
    if m and int(m.group(1)) >= 30: shutil.rmtree(d)
values = glob.glob(res + "/values*/*.xml")
macros = {}
for f in values:
    for n, v in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', open(f, encoding="utf-8").read(), re.S):
        macros[n] = v.strip()
def styleable(m):
    seen = set(); out = []
    for a in re.findall(r"<attr\b[^>]*?/>|<attr\b.*?</attr>", m.group(2), re.S):
        n = re.search(r'name="([^"]+)"', a).group(1)
        if n in seen or n == "android:lStar": continue
        seen.add(n); out.append(a)
    return m.group(1) + "".join(out) + m.group(3)
for f in glob.glob(res + "/*/*.xml"):
    s = t = open(f, encoding="utf-8").read()
    for _ in range(3):
        t = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), t)
    if "/values" in f:
        t = re.sub(r'<macro name="[^"]+">.*?</macro>', "", t, flags=re.S)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<attr name="android:lStar"\s*/>', "", t)
        t = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        t = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r"\1 \2", t)
        t = re.sub(r'(<declare-styleable[^>]*[^/]>)(.*?)(</declare-styleable>)', styleable, t, flags=re.S)
    else:
        t = re.sub(r'"@id/', '"@+id/', t)
    if t != s: open(f, "w", encoding="utf-8").write(t)
