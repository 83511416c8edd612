"""Writes R classes from aapt2's R.txt: `rclass.py R.txt OUT aars.list PKG...`. Each named package
gets every symbol; each AAR's package gets only the symbols its own R.txt lists."""
import os, re, sys
from collections import defaultdict

rtxt, out, aars, full = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]
values = {}
for line in open(rtxt):
    kind, typ, name, value = line.rstrip('\n').split(' ', 3)
    values[(typ, name)] = (kind, value)
# API 29 has no android:lStar; androidx.core still reads this field
if ('styleable', 'ColorStateListItem_lStar') in values:
    values[('styleable', 'ColorStateListItem_android_lStar')] = values[('styleable', 'ColorStateListItem_lStar')]


def write(package, keys):
    by_type = defaultdict(list)
    for typ, name in sorted(keys):
        if (typ, name) in values:
            by_type[typ].append(name)
    lines = [f'package {package};', '', 'public final class R {']
    for typ, names in sorted(by_type.items()):
        lines.append(f'  public static final class {typ} {{')
        for name in names:
            kind, value = values[(typ, name)]
            if kind == 'int[]':
                lines.append(f'    public static final int[] {name} = {{{value.strip("{} ")}}};')
            else:
                lines.append(f'    public static final int {name} = {value};')
        lines.append('  }')
    lines.append('}')
    path = os.path.join(out, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('\n'.join(lines) + '\n')


for package in full:
    write(package, values.keys())
libs = defaultdict(set)
for d in open(aars).read().split():
    manifest, symbols = os.path.join(d, 'AndroidManifest.xml'), os.path.join(d, 'R.txt')
    if not (os.path.exists(manifest) and os.path.exists(symbols)):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    keys = set()
    for line in open(symbols):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            keys.add((parts[1], parts[2]))
            if parts[2] == 'ColorStateListItem_android_lStar':
                keys.add(('styleable', 'ColorStateListItem_android_lStar'))
    libs[package] |= keys
for package, keys in libs.items():
    if package not in full and keys:
        write(package, keys)
