#!/usr/bin/env python3
"""Recomputes the build's list of left-out source files (app/pom.xml, between the left-out markers).

Compiles every source file with javac, drops the files that report errors, and repeats until the rest
compiles; then drops the beans and web components that cannot be deployed yet because no compiled bean satisfies one of
their injection points (.ci/DeployCheck.java), and compiles again, until both hold. Run from the checkout: python3 .ci/left-out.py  (needs `mvn -pl stubs install` done once for the classpath).
"""
import os, re, subprocess, sys, tempfile

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(top)
pom = "app/pom.xml"
roots = ["app/src/main/java"]
files = {}
for r in roots:
    for d, _, names in os.walk(r):
        for n in names:
            if n.endswith(".java"):
                p = os.path.join(d, n)
                files[os.path.abspath(p)] = os.path.relpath(p, r)

cpfile = os.path.join(tempfile.gettempdir(), "ctf-cp.txt")
subprocess.run(["mvn", "-q", "-B", "-o", "-f", pom, "dependency:build-classpath", "-Dmdep.outputFile=" + cpfile],
               check=True)
cp = open(cpfile).read().strip()

by_class = {rel[:-len(".java")].replace("/", "."): p for p, rel in files.items()}
keep = set(files)
while True:
    with tempfile.TemporaryDirectory() as out:
        with open(os.path.join(out, "files"), "w") as f:
            f.write("\n".join(sorted(keep)))
        res = subprocess.run(["javac", "-J-Xmx6g", "-nowarn", "-encoding", "UTF-8", "--release", "11", "-proc:none",
                              "-Xmaxerrs", "1000000", "-cp", cp, "-d", os.path.join(out, "c"),
                              "@" + os.path.join(out, "files")], capture_output=True, text=True, errors="replace")
        bad = {os.path.abspath(m) for m in re.findall(r"^(/\S+\.java):\d+: error:", res.stdout + res.stderr, re.M)}
        bad &= keep
        print(f"{len(keep)} files, {len(bad)} with errors", file=sys.stderr)
        if res.returncode == 0 and not bad:
            check = subprocess.run(["java", os.path.join(top, ".ci", "DeployCheck.java"), os.path.join(out, "c"), cp],
                                   capture_output=True, text=True, check=True)
            bad = {by_class[n] for n in check.stdout.split() if n in by_class} & keep
            print(f"{len(bad)} not deployable yet", file=sys.stderr)
            if not bad:
                break
    if not bad:
        sys.exit("javac failed without a file to leave out:\n" + (res.stdout + res.stderr)[-3000:])
    keep -= bad

left_out = sorted(files[p] for p in files if p not in keep)
text = open(pom).read()
body = "".join(f"            <exclude>{p}</exclude>\n" for p in left_out)
text = re.sub(r"(<!-- left-out:begin -->\n).*?(\s*<!-- left-out:end -->)", lambda m: m.group(1) + body.rstrip("\n") + m.group(2),
              text, flags=re.S)
open(pom, "w").write(text)

# the README's table: how many files build and how many are left out
rows = ["| source root | files in the build | left out |", "| --- | ---: | ---: |"]
for r in roots:
    mine = [p for p in files if os.path.relpath(p, top).startswith(r + "/")]
    rows.append(f"| {r} | {sum(p in keep for p in mine)} | {sum(p not in keep for p in mine)} |")
readme = open("README.md").read()
readme = re.sub(r"(<!-- left-out-table:begin -->\n).*?(<!-- left-out-table:end -->)",
                lambda m: m.group(1) + "\n".join(rows) + "\n" + m.group(2), readme, flags=re.S)
open("README.md", "w").write(readme)
print(f"{len(keep)} files build, {len(left_out)} left out")
