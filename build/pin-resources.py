#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml from the first commit's hand-written R pieces
(src/main/java/**/R$<type>.java and core/widget/R.java), so that aapt gives every resource
they name the number they give. R$styleable is skipped: its arrays follow from the attr numbers.
attr and anim are skipped too: aapt v1 aborts ("First type is not attr!") unless attr is type 0x01,
and the pieces give anim 0x7f01 and attr 0x7f04; no code names those numbers.
Run by hand after a piece changes: python3 build/pin-resources.py"""
import os, re, sys, glob
base = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
src = os.path.join(base, "src/main/java")
pins = {}   # (type, name) -> (id, file)
clash = []
def add(t, n, v, f):
    if t in ("styleable", "attr", "anim"): return
    k = (t, n)
    if k in pins and pins[k][0] != v:
        clash.append(f"{t}/{n}: {pins[k][0]:#x} ({pins[k][1]}) vs {v:#x} ({f})"); return
    pins[k] = (v, f)
for f in glob.glob(src + "/**/R$*.java", recursive=True):
    t = re.search(r"R\$(\w+)\.java$", f).group(1)
    for n, v in re.findall(r"\b(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", open(f).read()):
        add(t, n, int(v, 0), os.path.relpath(f, src))
for f in glob.glob(src + "/**/R.java", recursive=True):
    txt = open(f).read()
    for m in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", txt, re.S):
        for n, v in re.findall(r"\b(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", m.group(2)):
            add(m.group(1), n, int(v, 0), os.path.relpath(f, src))
byid = {}
for (t, n), (v, f) in pins.items():
    byid.setdefault(v, []).append(f"{t}/{n}")
for v, names in byid.items():
    if len(names) > 1: clash.append(f"{v:#x} named {names}")
types = {}
for (t, n), (v, f) in pins.items():
    types.setdefault(t, set()).add((v >> 16) & 0xff)
for t, s in types.items():
    if len(s) > 1: clash.append(f"type {t} has type ids {sorted(s)}")
out = ['<?xml version="1.0" encoding="utf-8"?>',
       "<!-- Written by build/pin-resources.py from the hand-written R pieces: the numbers the code was built with. -->",
       "<resources>"]
for (t, n), (v, f) in sorted(pins.items(), key=lambda kv: kv[1][0]):
    out.append(f'    <public type="{t}" name="{n}" id="{v:#010x}"/>')
out.append("</resources>")
os.makedirs(os.path.join(base, "src/main/res/values"), exist_ok=True)
open(os.path.join(base, "src/main/res/values/public.xml"), "w").write("\n".join(out) + "\n")
print(f"{len(pins)} pinned", file=sys.stderr)
for c in clash: print("CLASH " + c, file=sys.stderr)
