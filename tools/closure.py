#!/usr/bin/env python3
# Lists the files with compile errors in the (identifier-based, approximate) closure of the start files, each with the
# file that pulls it in.  usage: tools/closure.py ROOT ERRFILE START...   (ERRFILE: the "[ERROR] file" lines of
# mvn -o -B compile run with the README left-out table emptied)
import os, re, sys, collections
root, errfile, starts = sys.argv[1], sys.argv[2], sys.argv[3:]
src = os.path.join(root, 'src/main/java')
files = {}
for d, _, fs in os.walk(src):
    for f in fs:
        if f.endswith(('.kt', '.java')):
            p = os.path.join(d, f); files[os.path.relpath(p, src)] = open(p, errors='replace').read()
decl = collections.defaultdict(set)
for rel, s in files.items():
    if rel.endswith('.java'):
        for m in re.finditer(r'^(?:public |final |abstract )*(?:class|interface|enum)\s+(\w+)', s, re.M): decl[m.group(1)].add(rel)
        decl[os.path.basename(rel)[:-5]].add(rel)
    else:
        for m in re.finditer(r'^(?:(?:private|internal|public|data|enum|sealed|abstract|open|inline|value|annotation|fun|const|lateinit|suspend|operator|infix|tailrec)\s+)*(?:class|object|interface|typealias|fun|val|var)\s+(?:<[^>]*>\s*)?(?:[\w.]+\.)?`?(\w+)`?', s, re.M):
            if not s[:m.start()].endswith('    '): decl[m.group(1)].add(rel)
KEYWORDS = set('if else when for while return true false null this super val var fun class object is in as it Unit String Int Long Boolean Float Double List Map Set'.split())
errs = collections.Counter()
for l in open(errfile):
    m = re.search(r'build-src/(\S+?\.(?:kt|java)):', l)
    if m: errs[m.group(1)] += 1
def deps(rel):
    s = re.sub(r'//[^\n]*|/\*.*?\*/', '', files[rel], flags=re.S)
    s = re.sub(r'"(?:\\.|[^"\\])*"', '""', s)
    out = set()
    for w in set(re.findall(r'\b[A-Za-z_]\w*\b', s)):
        if w in KEYWORDS: continue
        for g in decl.get(w, ()):
            if g != rel: out.add(g)
    return out
seen, stack, parent = set(), [], {}
for st in starts:
    for rel in files:
        if rel.endswith('/' + st) or rel == st: stack.append(rel); seen.add(rel)
while stack:
    r = stack.pop()
    for g in deps(r):
        if g not in seen: seen.add(g); parent[g] = r; stack.append(g)
bad = sorted((f for f in seen if errs[f]), key=lambda f: -errs[f])
print('closure %d files, %d with errors, %d errors' % (len(seen), len(bad), sum(errs[f] for f in bad)))
for f in bad:
    print('%4d %s  <- %s' % (errs[f], f, parent.get(f, '(start)')))
