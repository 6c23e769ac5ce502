#!/usr/bin/env python3
"""Locks the Android dependency closure into deps/pom.xml.

Most androidx/KMP POMs are Gradle-made: they omit <type>aar</type>, and KMP root modules point to their
-android/-jvm modules only in Gradle module metadata (.module). Plain Maven can't resolve them, so this walks
the .module files (POMs where there is none) the way Gradle does for an Android runtime class path:
the android/jvm runtime variant, `available-at` redirects, dependency constraints, highest version wins.
Maven downloads every .pom/.module it reads (a throw-away POM per level). The result is a flat list in which
each artifact has its type and classifier and excludes everything, so Maven reads no Gradle POM transitively.

Usage: tools/lock_deps.py tools/roots.txt deps/pom.xml
roots.txt lines: `g:a:v` (main), `test g:a:v` (test only), `pin g:a:v` (force a version), `skip g:a`.
"""
import json, os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"


def path(g, a, v, ext):
    return os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.{ext}")


def fetch(items):
    """items: (g, a, v, ext); downloads the missing ones with one Maven run."""
    need = [i for i in items if not os.path.exists(path(*i))]
    if not need:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{e}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v, e in sorted(set(need)))
    d = tempfile.mkdtemp()
    with open(os.path.join(d, "pom.xml"), "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>lock</groupId><artifactId>lock</artifactId><version>1</version>'
                f'<packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
    r = subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(d, "pom.xml"),
                        "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"],
                       capture_output=True, text=True)
    if r.returncode:
        # one at a time, to tell which coordinate is not served
        for g, a, v, e in need:
            subprocess.run(["mvn", "-B", "-q", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get",
                            f"-Dartifact={g}:{a}:{v}:{e}", "-Dtransitive=false"], capture_output=True)


def vkey(v):
    return [(0, int(p), "") if p.isdigit() else (1, 0, p) for p in re.split(r"[.\-]", v)]


def newer(a, b):
    return vkey(a) > vkey(b)


def txt(el, tag):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


class Pom:
    def __init__(self, g, a, v):
        self.root = ET.parse(path(g, a, v, "pom")).getroot()
        self.props = {"project.version": v, "project.groupId": g, "version": v}
        self.managed = {}
        par = self.root.find(NS + "parent")
        if par is not None:
            pg, pa, pv = txt(par, "groupId"), txt(par, "artifactId"), txt(par, "version")
            fetch([(pg, pa, pv, "pom")])
            parent = Pom(pg, pa, pv)
            self.props.update({k: x for k, x in parent.props.items() if not k.startswith("project.")})
            self.props["project.parent.version"] = pv
            self.managed.update(parent.managed)
        pr = self.root.find(NS + "properties")
        for p in (pr if pr is not None else []):
            self.props[p.tag.replace(NS, "")] = (p.text or "").strip()
        dm = self.root.find(NS + "dependencyManagement/" + NS + "dependencies")
        for d in (dm if dm is not None else []):
            self.managed[(self.sub(txt(d, "groupId")), self.sub(txt(d, "artifactId")))] = self.sub(txt(d, "version"))

    def sub(self, s):
        for _ in range(5):
            if not s or "${" not in s:
                break
            s = re.sub(r"\$\{([^}]+)\}", lambda m: self.props.get(m.group(1), m.group(0)), s)
        return s

    def deps(self):
        out = []
        ds = self.root.find(NS + "dependencies")
        for d in (ds if ds is not None else []):
            if txt(d, "scope") in ("test", "provided", "system") or txt(d, "optional") == "true":
                continue
            g, a = self.sub(txt(d, "groupId")), self.sub(txt(d, "artifactId"))
            v = self.sub(txt(d, "version")) or self.managed.get((g, a))
            out.append((g, a, v.strip("[]()").split(",")[0]))
        return out


def variant(mod):
    """The variant an Android app's runtime class path takes."""
    best, score = None, -1
    for var in mod.get("variants", []):
        at = var.get("attributes", {})
        if at.get("org.gradle.category", "library") != "library":
            continue
        if at.get("org.gradle.usage") not in ("java-runtime", "java-api", None):
            continue
        plat = at.get("org.jetbrains.kotlin.platform.type")
        s = {"androidJvm": 30, "jvm": 20, None: 10}.get(plat, -1)
        if s < 0:
            continue
        s += 5 if at.get("org.gradle.usage") == "java-runtime" else 0
        s += 2 if at.get("com.android.build.api.attributes.BuildTypeAttr") == "release" else 0
        s -= 3 if at.get("com.android.build.api.attributes.BuildTypeAttr") == "debug" else 0
        s += 1 if at.get("org.gradle.libraryelements", "jar") in ("jar", "aar") else 0
        if s > score:
            best, score = var, s
    return best


def main(roots_file, out_file):
    roots, pins, skips = [], {}, set()
    for line in open(roots_file):
        line = line.split("#")[0].split()
        if not line:
            continue
        kind, coord = (line[0], line[1]) if len(line) > 1 else ("main", line[0])
        g, a, v = coord.split(":")
        if kind == "pin":
            pins[(g, a)] = v
        elif kind == "skip":
            skips.add((g, a))
        else:
            roots.append((kind, g, a, v))
    info, resolved = {}, {}
    for scope in ("main", "test"):
        want, cons = {}, {}
        queue = []

        def offer(g, a, v):
            if (g, a) in skips or v is None:
                return
            best = pins.get((g, a)) or max([v, cons.get((g, a), v)], key=vkey)
            if (g, a) not in want or (newer(best, want[(g, a)]) and (g, a) not in pins):
                want[(g, a)] = best
                queue.append((g, a))

        for k, g, a, v in roots:
            if k == "main" or scope == "test":
                offer(g, a, v)
        while queue:
            missing, later = [], []
            while queue:
                g, a = queue.pop()
                v = want[(g, a)]
                if (g, a, v) not in info:
                    missing.append((g, a, v))
                    later.append((g, a))
                    continue
                kind, deps, cs, file = info[(g, a, v)]
                for dg, da, dv in cs:
                    if dv and newer(dv, cons.get((dg, da), "0")):
                        cons[(dg, da)] = dv
                        if (dg, da) in want:
                            offer(dg, da, dv)
                for dg, da, dv in deps:
                    offer(dg, da, dv)
            if missing:
                load(sorted(set(missing)), info)
                queue.extend(later)
        for (g, a), v in want.items():
            if (g, a) not in resolved or newer(v, resolved[(g, a)]):
                if (g, a) not in resolved:
                    scopes[(g, a)] = scope
                resolved[(g, a)] = v
            files[(g, a)] = info[(g, a, resolved[(g, a)])][3]
    write(out_file, resolved)


scopes, files = {}, {}


def load(coords, info):
    fetch([(g, a, v, "pom") for g, a, v in coords])
    mods = []
    for g, a, v in coords:
        p = path(g, a, v, "pom")
        if os.path.exists(p) and "published-with-gradle-metadata" in open(p, errors="replace").read():
            mods.append((g, a, v, "module"))
    fetch(mods)
    for g, a, v in coords:
        m = path(g, a, v, "module")
        if os.path.exists(m):
            mod = json.load(open(m))
            var = variant(mod)
            if var is None:
                info[(g, a, v)] = ("none", [], [], None)
                continue
            if "available-at" in var:
                t = var["available-at"]
                info[(g, a, v)] = ("redirect", [(t["group"], t["module"], t["version"])], [], None)
                continue
            deps = [(d["group"], d["module"], vers(d)) for d in var.get("dependencies", [])]
            cons = [(d["group"], d["module"], vers(d)) for d in var.get("dependencyConstraints", [])]
            fl = [f["name"] for f in var.get("files", [])]
            info[(g, a, v)] = ("module", deps, cons, fl[0] if fl else None)
        elif os.path.exists(path(g, a, v, "pom")):
            pom = Pom(g, a, v)
            pk = txt(pom.root, "packaging") or "jar"
            name = None if pk == "pom" else f"{a}-{v}.{'aar' if pk == 'aar' else 'jar'}"
            info[(g, a, v)] = ("pom", pom.deps(), [], name)
        else:
            v2 = nearest_served(g, a, v)
            print(f"{g}:{a}:{v} is not served -> {v2}")
            info[(g, a, v)] = ("redirect", [(g, a, v2)], [], None)


def nearest_served(g, a, v):
    """The lowest version above v that the registry serves (Maven records the versions it lists)."""
    subprocess.run(["mvn", "-B", "-q", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get",
                    f"-Dartifact={g}:{a}:RELEASE:pom", "-Dtransitive=false"], capture_output=True)
    meta = os.path.join(M2, *g.split("."), a, "maven-metadata-central.xml")
    listed = re.findall(r"<version>([^<]+)</version>", open(meta).read()) if os.path.exists(meta) else []
    for cand in sorted((x for x in listed if newer(x, v)), key=vkey):
        fetch([(g, a, cand, "pom")])
        if os.path.exists(path(g, a, cand, "pom")):
            return cand
    sys.exit(f"not served: {g}:{a}:{v}")


def vers(d):
    v = d.get("version", {})
    return v.get("strictly") or v.get("requires") or v.get("prefers")


def write(out_file, resolved):
    rows = []
    for (g, a), v in sorted(resolved.items()):
        name = files.get((g, a))
        if not name:
            continue  # metadata-only module (a KMP root or a BOM)
        ext = name.rsplit(".", 1)[1]
        base = f"{a}-{v}"
        cls = name[len(base) + 1:-len(ext) - 1] if name.startswith(base + "-") else None
        rows.append(
            "    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>%s%s%s"
            "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
            "</dependency>" % (g, a, v, f"<type>{ext}</type>" if ext != "jar" else "",
                               f"<classifier>{cls}</classifier>" if cls else "",
                               "<scope>test</scope>" if scopes[(g, a)] == "test" else ""))
    with open(out_file, "w") as f:
        f.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- GENERATED by tools/lock.sh from tools/roots.txt:"
                " the flat Android dependency closure. Do not edit by hand. -->\n"
                "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n  <modelVersion>4.0.0</modelVersion>\n"
                "  <groupId>com.garderel</groupId>\n  <artifactId>garderel-deps</artifactId>\n"
                "  <version>1</version>\n  <packaging>pom</packaging>\n  <dependencies>\n"
                + "\n".join(rows) + "\n  </dependencies>\n</project>\n")
    print(f"{len(rows)} artifacts -> {out_file}")


if __name__ == "__main__":
    main(*sys.argv[1:3])
