#!/usr/bin/env python3
"""Rewrite the flat dependency list of pom.xml (between LOCK-BEGIN and LOCK-END) from its DEPS block.

Maven cannot resolve Gradle-published androidx graphs: their POMs list AARs without <type>aar</type>,
use exact ranges ([1.5.0]) to versions Central may lack, and Maven picks the nearest version where
Gradle picks the highest. So pom.xml lists every artifact itself, pinned, with its real type and a
*:* exclusion, and Maven resolves nothing transitively. This script computes that list: Maven
resolves the DEPS list (POMs only, into target/lock-repo) while every artifact seen so far is
pinned to the highest version seen (Gradle's rule; the <dependencyManagement> of androidx and
Kotlin POMs holds Gradle's version constraints and counts too) or to a matching `pin` line (first
match wins, fnmatch patterns on group:artifact); repeated until no new POM shows up. Needs mvn; about a minute.
KMP root modules (their POM only points at the -android/-jvm variant) and pom-only artifacts are
left out. Run it after changing DEPS: python3 deps.py"""
import fnmatch, os, re, shutil, subprocess, sys

os.chdir(os.path.dirname(os.path.abspath(__file__)))
text = open('pom.xml').read()
wish, pins = [], []  # wish: (group, artifact, version, scope)
for line in re.search(r'<!-- DEPS(.*?)-->', text, re.S).group(1).splitlines():
    w = line.split()
    if len(w) == 2 and w[0] == 'pin':
        pins.append(w[1].split('='))
    elif 0 < len(w) < 3 and w[-1].count(':') == 2:
        wish.append((*w[-1].split(':'), w[0] if len(w) == 2 else 'compile'))
REPO = os.path.abspath('target/lock-repo')  # fresh, so that only this graph's POMs count as seen
shutil.rmtree(REPO, ignore_errors=True)
os.makedirs(REPO)


def vkey(v):  # 1.10 > 1.9, 1.0.0 > 1.0.0-rc01 > 1.0.0-beta02
    return [(int(p), '') if p.isdigit() else (-1, p) for p in re.split(r'[.-]', v)] + [(0, '')]


def choose():  # (g, a) -> version, for every artifact whose POM Maven fetched so far
    seen, constraints = {}, [(g, a, v) for g, a, v, _ in wish]
    for root, _, files in os.walk(REPO):
        for f in files:
            if f.endswith('.pom'):
                *g, a, v = os.path.relpath(root, REPO).split(os.sep)
                seen.setdefault(('.'.join(g), a), set()).add(v)
                if g[0] == 'androidx' or g[:2] == ['org', 'jetbrains']:  # Gradle constraints, published
                    dm = re.search(r'<dependencyManagement>.*</dependencyManagement>',  # as dependencyManagement
                                   open(os.path.join(root, f), encoding='utf-8').read(), re.S)
                    constraints += re.findall(r'<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>\s*'
                                              r'<version>([^<$]+)</version>', dm.group(0) if dm else '')
    for g, a, v in constraints:  # a constraint on X also holds for its KMP variants X-android, X-jvm
        for ga in ((g, a), (g, a + '-android'), (g, a + '-jvm')):
            if ga in seen:
                seen[ga].add(v)
    return {(g, a): next((v for p, v in pins if fnmatch.fnmatch(f'{g}:{a}', p)), max(vs, key=vkey))
            for (g, a), vs in seen.items()}


def dep(g, a, v, extra=''):
    v = f'<version>{v}</version>' if v else ''
    return f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>{v}{extra}</dependency>\n'


used = None
for rnd in range(1, 21):
    chosen = choose()
    if chosen == used:
        break
    managed = ''.join(dep(g, a, v, t) for (g, a), v in sorted(chosen.items()) for t in ('', '<type>aar</type>'))
    direct = ''.join(dep(g, a, None if (g, a) in chosen else v, f'<scope>{s}</scope>') for g, a, v, s in wish)
    open('target/lock-pom.xml', 'w').write(
        '<project><modelVersion>4.0.0</modelVersion><groupId>lock</groupId><artifactId>lock</artifactId>'
        '<version>1</version><packaging>pom</packaging><dependencyManagement><dependencies>\n'
        f'{managed}</dependencies></dependencyManagement><dependencies>\n{direct}</dependencies></project>\n')
    r = subprocess.run(['mvn', '-B', '-f', 'target/lock-pom.xml', '-Dmaven.repo.local=' + REPO,
                        'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree',
                        '-DoutputFile=' + os.path.abspath('target/lock-tree.txt')],
                       stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    missing = re.findall(r'The POM for (\S+) is missing', r.stdout)
    used = chosen if r.returncode == 0 else None
    err = re.search(r'\[ERROR\] (.{0,300})', r.stdout)
    print(f'deps.py: round {rnd}: {len(chosen)} artifacts pinned' + (f'; {err.group(1)}' if used is None and err else ''))
else:
    sys.exit('deps.py: did not converge; see target/lock-pom.xml')
if missing:
    sys.exit(f'deps.py: not on the repository: {", ".join(sorted(set(missing)))}; pin another version')

rank = {'compile': 0, 'runtime': 0, 'provided': 1, 'test': 2}
best = {}
for g, a, c, v, s in re.findall(r'([\w.-]+):([\w.-]+):\w+:(?:([\w.-]+):)?([\w.-]+):(compile|runtime|provided|test)',
                                 open('target/lock-tree.txt').read()):
    if g != 'lock' and ((g, a) not in best or rank[s] < rank[best[(g, a)][1]]):
        best[(g, a)] = (v, s, c)
lines = []
for (g, a), (v, s, c) in sorted(best.items()):
    pom = open(os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.pom'), encoding='utf-8').read()
    packaging = (re.findall(r'<packaging>\s*(\w+)', pom) or ['jar'])[0]
    if packaging == 'pom' or re.search(rf'<artifactId>{re.escape(a)}-(android|jvm)</artifactId>', pom):
        continue
    extra = ('<type>aar</type>' if packaging == 'aar' else '') + (f'<classifier>{c}</classifier>' if c else '') + \
        ('' if rank[s] == 0 else f'<scope>{s}</scope>')
    lines.append(dep(g, a, v, extra + '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                                      '</exclusion></exclusions>').replace('<dependency>', '    <dependency>'))
b, e = text.index('<!-- LOCK-BEGIN'), text.index('    <!-- LOCK-END -->')
b = text.index('\n', b) + 1
open('pom.xml', 'w').write(text[:b] + ''.join(lines) + text[e:])
print(f'deps.py: {len(lines)} dependencies written to pom.xml ({sum("<type>aar" in l for l in lines)} aar)')
