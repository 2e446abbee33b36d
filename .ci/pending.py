#!/usr/bin/env python3
"""Fast compile check for developers, and the pending/ mover (run from the project's root).

  python3 .ci/pending.py              compile src/main/java + stubs (Kotlin, then javac); errors -> target/errors.txt
  python3 .ci/pending.py --rebalance  move every pending/ file back, then move out (git mv) each file that fails,
                                      repeating until all that remains compiles; prints what came back
  --continue                          with --rebalance: start from the current tree, moving nothing back first
  --only-print N                      print at most N error lines (default 60)
"""
import os, re, subprocess, sys, collections, glob

ROOT = os.getcwd()
ERR = re.compile(r'^((?:src/main/java|stubs)/[^:]+\.(?:kt|java)):(\d+):(?:\d+:)? error: (.*)$')
DUP = re.compile(r'edeclaration|onflicting|duplicate class|is already defined')
KOTLIN_POM = '''<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>
<artifactId>kc</artifactId><version>1</version><dependencies><dependency><groupId>org.jetbrains.kotlin</groupId>
<artifactId>kotlin-compiler-embeddable</artifactId><version>%s</version></dependency></dependencies></project>'''


def kotlin_compiler():
    if not os.path.exists('target/kcp.txt'):
        version = re.search(r'<kotlin.version>(.*?)</kotlin.version>', open('pom.xml').read()).group(1)
        os.makedirs('target/kc', exist_ok=True)
        open('target/kc/pom.xml', 'w').write(KOTLIN_POM % version)
        sh('cd target/kc && mvn -q -B dependency:build-classpath -Dmdep.outputFile=../kcp.txt')
    return open('target/kcp.txt').read().strip()


def sh(cmd, **kw):
    return subprocess.run(cmd, shell=True, capture_output=True, text=True, **kw)


def ensure_classpath():
    cpf = 'target/cp.txt'
    if not os.path.exists(cpf) or os.path.getmtime(cpf) < os.path.getmtime('pom.xml'):
        r = sh('mvn -q -B -o generate-sources || mvn -q -B generate-sources')
        r = sh('mvn -q -B -o dependency:build-classpath -Dmdep.outputFile=target/cp-raw.txt -Dmdep.includeScope=compile'
               ' || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp-raw.txt -Dmdep.includeScope=compile')
        os.makedirs('target/aarclasses', exist_ok=True)
        for j in glob.glob('target/aar-unpacked/*/classes.jar'):
            sh(f'unzip -q -o -n {j} -d target/aarclasses')
        raw = open('target/cp-raw.txt').read().strip().split(':')
        cp = [p for p in raw if not p.endswith('.aar')] + [ROOT + '/target/aarclasses']
        open(cpf, 'w').write(':'.join(cp))
    return open(cpf).read().strip()


def aapt():
    pom = open('pom.xml').read()
    pk = re.search(r'<r.packages>(.*?)</r.packages>', pom).group(1)
    # the aars' res folders the pom unpacks (generate-sources) into target/aar-res
    res = ['target/aar-res/%s/res' % n for n in re.search(r'<aar.res>(.*?)</aar.res>', pom).group(1).split()]
    if not all(os.path.isdir(d) for d in res):
        sh('mvn -q -B -o generate-sources || mvn -q -B generate-sources')
    sh('rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r')
    r = sh('aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res'
           + ''.join(' -S ' + d for d in res) + ' --auto-add-overlay '
           f'-I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ --extra-packages {pk}'
           + (' -A src/main/assets' if os.path.isdir('src/main/assets') else ''))
    if r.returncode:
        print('aapt failed:\n' + r.stdout + r.stderr)
        sys.exit(1)


def parse(out):
    errs = collections.defaultdict(list)
    for l in out.splitlines():
        m = ERR.match(l)
        if m:
            errs[m.group(1)].append(l)
    return errs


def compile_once(cp):
    sh('rm -rf target/kout target/jout; mkdir -p target/kout target/jout')
    roots = ['src/main/java', 'target/generated-sources/r'] + (['stubs'] if os.path.isdir('stubs') else [])
    # Room's generated code (EventsDB_Impl, ...), once a Maven build has run kapt
    roots += [d for d in ['target/generated-sources/kapt/compile'] if os.path.isdir(d)]
    r = subprocess.run(['java', '-Xmx3g', '-cp', kotlin_compiler(), 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '-d', 'target/kout',
                        '-cp', cp, '-jvm-target', '17', '-no-stdlib', '-no-reflect', '-nowarn', '-Xnullability-annotations=@android.annotation:ignore'] + roots,
                       capture_output=True, text=True)
    out = r.stdout + r.stderr
    if r.returncode:
        return 'kotlin', out, parse(out)
    javas = sh('find ' + ' '.join(roots) + " -name '*.java'").stdout.split()
    r = subprocess.run(['javac', '-d', 'target/jout', '-cp', cp + ':target/kout', '-nowarn', '-proc:none',
                        '-Xmaxerrs', '100000', '-XDshould-stop.ifError=FLOW', '-encoding', 'UTF-8', '--release', '17']
                       + javas, capture_output=True, text=True)
    out = r.stdout + r.stderr
    if r.returncode:
        return 'javac', out, parse(out)
    return None, '', {}


def pick(errs):
    bad = set()
    for f, msgs in errs.items():
        if f.startswith('stubs/'):
            continue
        if all(DUP.search(m) for m in msgs):
            base = re.sub(r'\.2\.(kt|java)$', r'.\1', f)
            if base != f:
                bad.add(f)
                continue
            sib = re.sub(r'\.(kt|java)$', r'.2.\1', f)
            if sib in errs or os.path.exists(sib):
                continue
        bad.add(f)
    return bad


def main():
    limit = 60
    if '--only-print' in sys.argv:
        limit = int(sys.argv[sys.argv.index('--only-print') + 1])
    cp = ensure_classpath()
    aapt()
    if '--rebalance' in sys.argv:
        before = set(sh('git ls-files pending/src/main/java').stdout.split())
        for p in ([] if '--continue' in sys.argv else sh("find pending/src/main/java -type f").stdout.split()):
            dst = p[len('pending/'):]
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            subprocess.run(['git', 'mv', p, dst], capture_output=True)
        for rnd in range(80):
            phase, out, errs = compile_once(cp)
            open(f'target/round-{rnd}.txt', 'w').write(out)
            if phase is None:
                break
            if not errs:
                print(out[-3000:])
                sys.exit(1)
            bad = pick(errs)
            stub_errs = [f for f in errs if f.startswith('stubs/')]
            if not bad:
                print('errors only in stubs/:')
                print('\n'.join(l for f in stub_errs for l in errs[f])[:6000])
                sys.exit(1)
            print(f'round {rnd} {phase}: moving out {len(bad)}', flush=True)
            for f in sorted(bad):
                dst = 'pending/' + f
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                subprocess.run(['git', 'mv', f, dst], capture_output=True)
        after = set(sh('git ls-files pending/src/main/java').stdout.split())
        back = sorted(before - after)
        out_now = sorted(after - before)
        print(f'came back ({len(back)}):')
        for b in back:
            print('  ' + b[len('pending/'):])
        if out_now:
            print(f'moved OUT that were compiling before ({len(out_now)}):')
            for b in out_now:
                print('  ' + b[len('pending/'):])
        print(f'pending now: {len(after)}')
        return
    phase, out, errs = compile_once(cp)
    open('target/errors.txt', 'w').write(out)
    if phase is None:
        print('GREEN')
        return
    lines = [l for f in errs for l in errs[f]]
    print(f'{phase}: {len(lines)} errors in {len(errs)} files (all in target/errors.txt)')
    print('\n'.join(lines[:limit]))
    sys.exit(1)


if __name__ == '__main__':
    main()
