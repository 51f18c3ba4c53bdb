#!/usr/bin/env python3
"""Dev-time (not run by the build): finds the first-commit files that compile now and writes the
others into pom.xml's exclude list (between <!-- EXCLUDES --> markers).

    python3 tools/stage.py          (runs mvn generate-sources first: R and the AAR classes)

It compiles src/main/java + stubs + generated R with javac and no source path, drops every file
javac reports an error in, and repeats until the rest compiles: so no kept file needs a left-out one.
"""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
subprocess.run(['mvn', '-B', '-q', '-o', 'generate-sources'], check=True)
cpfile = os.path.join(tempfile.gettempdir(), 'stage-cp.txt')
subprocess.run(['mvn', '-B', '-q', '-o', 'dependency:build-classpath', '-Dmdep.outputFile=' + cpfile,
                '-Dmdep.includeScope=compile'], check=True)
cp = [p for p in open(cpfile).read().strip().split(':') if not p.endswith('.aar')] + ['target/classes']
files = []
for s in ['src/main/java', 'stubs', 'target/generated-sources/r']:
    for d, _, fs in os.walk(s):
        files += [os.path.join(d, f) for f in fs if f.endswith('.java')]
out = tempfile.mkdtemp()
excluded = set()
while True:
    lst = os.path.join(out, 'files.txt')
    open(lst, 'w').write('\n'.join(files))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-implicit:none', '-sourcepath', '',
                        '-cp', ':'.join(cp), '-d', os.path.join(out, 'c'), '@' + lst], capture_output=True, text=True)
    bad = set(re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M))
    if r.returncode == 0:
        break
    if not bad:
        sys.exit(r.stderr[-3000:])
    if any(not b.startswith('src/main/java/') for b in bad):
        print('errors outside src/main/java (fix these):\n' + '\n'.join(
            l for l in r.stderr.splitlines() if not l.startswith('src/main/java/') and ': error' in l), file=sys.stderr)
        sys.exit(1)
    excluded |= bad
    files = [f for f in files if f not in bad]
lines = ''.join('                <exclude>%s</exclude>\n' % e[len('src/main/java/'):] for e in sorted(excluded))
pom = open('pom.xml').read()
pom = re.sub(r'(<!-- EXCLUDES -->\n).*?(\s*</excludes>)', lambda m: m.group(1) + lines.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print('%d first-commit files left out' % len(excluded))
