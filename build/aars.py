"""Helper of prepare.sh. `collect REPO`: prints a pom that fetches, as .aar files, every AAR that
dependency:collect listed. `unpack REPO`: stores each AAR's classes (and libs/*.jar) as a plain
jar in the Maven layout of REPO, and its res, R.txt and manifest under REPO/unpacked for aapt2."""
import hashlib, os, re, shutil, sys, zipfile

M2 = os.path.expanduser('~/.m2/repository')
mode, repo = sys.argv[1], sys.argv[2]


def coords():
    for line in open(os.path.join(repo, 'collect.txt')):
        m = re.match(r'\s+([\w.\-]+):([\w.\-]+):(\w+):(?:[\w.\-]+:)?([\w.\-]+):(\w+)', line)
        if m:
            yield m.group(1), m.group(2), m.group(4)


def pom_path(root, g, a, v):
    return os.path.join(root, *g.split('.'), a, v, f'{a}-{v}.pom')


def sha1(path):
    with open(path, 'rb') as f:
        digest = hashlib.sha1(f.read()).hexdigest()
    with open(path + '.sha1', 'w') as f:
        f.write(digest)


if mode == 'collect':
    deps = []
    for g, a, v in coords():
        p = pom_path(M2, g, a, v)
        if os.path.exists(p) and '<packaging>aar</packaging>' in open(p, encoding='utf-8').read():
            deps.append(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                        '<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                        '</exclusion></exclusions></dependency>')
    print('<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId><artifactId>aars</artifactId>'
          '<version>1</version><dependencies>' + '\n'.join(deps) + '</dependencies></project>')
else:
    listing = []
    aars = os.path.join(repo, 'aars')
    for base, _, files in os.walk(aars):
        for name in files:
            if not name.endswith('.aar'):
                continue
            parts = os.path.relpath(base, aars).split(os.sep)
            g, a, v = '.'.join(parts[:-2]), parts[-2], parts[-1]
            target = os.path.join(repo, *g.split('.'), a, v)
            os.makedirs(target, exist_ok=True)
            unpacked = os.path.join(repo, 'unpacked', f'{g}_{a}')
            shutil.rmtree(unpacked, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(base, name)) as z:
                z.extractall(unpacked)
            jar = os.path.join(target, f'{a}-{v}.jar')
            with zipfile.ZipFile(jar, 'w') as out:
                seen = set()
                inner = [os.path.join(unpacked, 'classes.jar')]
                libs = os.path.join(unpacked, 'libs')
                if os.path.isdir(libs):
                    inner += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
                for path in inner:
                    if not os.path.exists(path):
                        continue
                    with zipfile.ZipFile(path) as z:
                        for entry in z.infolist():
                            if entry.filename not in seen:
                                seen.add(entry.filename)
                                out.writestr(entry, z.read(entry))
            pom = os.path.join(target, f'{a}-{v}.pom')
            shutil.copy(pom_path(M2, g, a, v), pom)
            sha1(jar)
            sha1(pom)
            meta = os.path.join(repo, *g.split('.'), a, 'maven-metadata.xml')
            with open(meta, 'w') as f:
                f.write(f'<metadata><groupId>{g}</groupId><artifactId>{a}</artifactId><versioning>'
                        f'<versions><version>{v}</version></versions></versioning></metadata>\n')
            sha1(meta)
            listing.append(unpacked)
    with open(os.path.join(repo, 'aars.list'), 'w') as f:
        f.write('\n'.join(sorted(listing)) + '\n')
