#!/usr/bin/env python3
# Recomputes README's "Left out of the build" table: resets it to the rows kept by hand, then compiles
# (mvn -o -B compile), adds every file with errors (the first error is the reason) and repeats until the build passes.
# usage: tools/left-out.py     (needs a warm local Maven repository; ~10 rounds)
import os, re, shutil, subprocess, sys
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
README = os.path.join(ROOT, 'README.md')
KEEP = ["| `androidx/recyclerview/R$styleable.java` | clashes with aapt's `androidx.recyclerview.R` |"]

def table(rows):
    s = open(README).read()
    i = s.index('| file | why |'); j = s.index('\n', s.index('|---|---|', i))
    open(README, 'w').write(s[:j + 1] + '\n'.join(sorted(rows)) + '\n')

# reasons written by hand ("compiler-made ...") outlast a recompute
HAND = dict(re.findall(r'^\| `(\S+)` \| (compiler-made .*) \|$', open(README).read(), re.M))
rows = list(KEEP)
table(rows)
for rnd in range(40):
    # classes of files left out in an earlier round must not stand in for them
    shutil.rmtree(os.path.join(ROOT, 'target', 'classes', 'au'), ignore_errors=True)
    log = subprocess.run(['mvn', '-o', '-B', 'compile'], cwd=ROOT, capture_output=True, text=True).stdout
    if 'BUILD SUCCESS' in log:
        print('build passes; %d files left out' % len(rows)); sys.exit(0)
    errs, lines = {}, log.split('\n')
    for k, l in enumerate(lines):
        m = re.match(r'\[ERROR\] (?:file://)?' + re.escape(ROOT) + r'/target/build-src/(\S+?\.(?:kt|java))[:\[]\S*\s+(.*)', l)
        if not m: continue
        msg = m.group(2).strip()
        if m.group(1).endswith('.java'):
            msg += next((': ' + x.split('symbol:')[1].strip() for x in lines[k + 1:k + 4] if 'symbol:' in x), '')
        errs.setdefault(m.group(1), msg[:120].replace('|', '\\|'))
    if not errs:
        sys.exit('no file errors: see mvn -o -B compile')
    print('round %d: %d files with errors' % (rnd, len(errs)), flush=True)
    rows += ['| `%s` | %s |' % (f, HAND.get(f, why)) for f, why in errs.items()]
    table(rows)
sys.exit('no fixpoint after 40 rounds')
