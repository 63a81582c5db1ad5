#!/usr/bin/env python3
"""Writes the R classes from aapt's R.txt (the merged package's symbols) and compiles them.
  r-classes.py <R.txt> <work dir> <classes dir> <app package> <sub-packages file> [<lib package>=<lib R.txt> ...]
The app package and each sub-package in the file get every symbol (final constants, as the code's
switch statements need); each library package gets only the symbols of its own R.txt, as in an AAR's
own build. core's ColorStateListItem_android_lStar is aliased to ColorStateListItem_lStar (the API-31
android:lStar attribute is dropped for the API-29 framework-res.apk). javac runs only when a class changed."""
import hashlib, os, re, subprocess, sys, shutil
rtxt, work, classes, app, subfile = sys.argv[1:6]
libs = [a.split("=", 1) for a in sys.argv[6:]]
sym = {}
for line in open(rtxt):
    m = re.match(r"(int(?:\[\])?) (\w+) (\w+) (.*)", line.strip())
    if m: sym[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
for n in filter(None, os.environ.get("NAV", "").split(",")):   # navigation graphs staged as xml
    sym[("navigation", n)] = sym[("xml", n)]
if ("styleable", "ColorStateListItem_lStar") in sym:
    sym[("styleable", "ColorStateListItem_android_lStar")] = sym[("styleable", "ColorStateListItem_lStar")]
def java(pkg, keys, final):
    types = {}
    for t, n in keys: types.setdefault(t, []).append(n)
    fin = "final " if final else ""
    out = [f"package {pkg};", "", "public final class R {"]
    for t in sorted(types):
        out.append(f"  public static final class {t} {{")
        for n in types[t]:
            kind, v = sym[(t, n)]
            v = v.replace("{", "{").replace("}", "}")
            out.append(f"    public static {fin}{kind} {n} = {v};")
        out.append("  }")
    out.append("}")
    return "\n".join(out) + "\n"
src = os.path.join(work, "src"); shutil.rmtree(src, ignore_errors=True)
files = {}
allkeys = list(sym.keys())
subs = [l.split("#")[0].strip() for l in open(subfile)]
for pkg in [app] + [s for s in subs if s]:
    files[pkg] = java(pkg, allkeys, True)
for pkg, lr in libs:
    if pkg in files: continue
    keys = []
    for line in open(lr):
        m = re.match(r"int(?:\[\])? (\w+) (\w+) ", line.strip() + " ")
        if m and (m.group(1), m.group(2)) in sym: keys.append((m.group(1), m.group(2)))
    if ("styleable", "ColorStateListItem_lStar") in keys and ("styleable", "ColorStateListItem_android_lStar") not in keys: keys.append(("styleable", "ColorStateListItem_android_lStar"))
    files[pkg] = java(pkg, keys, False)
h = hashlib.sha256()
for pkg in sorted(files):
    d = os.path.join(src, *pkg.split(".")); os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write(files[pkg]); h.update(pkg.encode()); h.update(files[pkg].encode())
stamp = os.path.join(work, "stamp"); out = os.path.join(work, "classes")
if not (os.path.exists(stamp) and open(stamp).read() == h.hexdigest() and os.path.isdir(out)):
    shutil.rmtree(out, ignore_errors=True); os.makedirs(out)
    lst = os.path.join(work, "sources.txt")
    open(lst, "w").write("\n".join(os.path.join(r, f) for r, _, fs in os.walk(src) for f in fs) + "\n")
    subprocess.run(["javac", "-J-Xmx2g", "-nowarn", "--release", "17", "-d", out, "@" + lst], check=True)
    open(stamp, "w").write(h.hexdigest())
shutil.copytree(out, classes, dirs_exist_ok=True)
print(f"R classes: {len(files)} packages", file=sys.stderr)
