#!/usr/bin/env python3
"""Android part of the Maven build: puts every AAR's classes on the class path and links the
resources with Debian's aapt into the R classes and target/resources.ap_ (read by Robolectric).

Usage: android.py TARGET_DIR  (run by Maven in generate-sources, after copy-dependencies)
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# androidx.core uses android:lStar (API 31), which Debian's framework-res (API 29) lacks.
LSTAR = """<resources><attr name="lStar" format="float"/>
<public type="attr" name="lStar" id="0x01010647"/></resources>"""

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
work = os.path.join(target, "aar")


def unpack(aar, classes_dir):
    """Unzips one AAR and its jars into classes_dir; returns (res dir, manifest package)."""
    out = os.path.join(work, "x", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/")])
    package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
    return os.path.join(out, "res"), package


def merge_res(res_dirs, merged):
    """One res dir from many: files by first path, values by first (type, name)."""
    shutil.rmtree(merged, ignore_errors=True)
    seen = {}
    for res in res_dirs:
        for path in sorted(glob.glob(os.path.join(res, "*", "*"))):
            folder = os.path.basename(os.path.dirname(path))
            if folder.split("-")[0] != "values":
                dest = os.path.join(merged, folder, os.path.basename(path))
                if not os.path.exists(dest):
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    shutil.copy(path, dest)
                continue
            root = seen.setdefault(folder, (ET.Element("resources"), set()))
            for item in ET.parse(path).getroot():
                if item.tag == "id":  # aapt2's short form
                    item.tag, item.attrib["type"] = "item", "id"
                key = (item.tag, item.get("type"), item.get("name"))
                if key not in root[1]:
                    root[1].add(key)
                    root[0].append(item)
    for folder, (root, _) in seen.items():
        os.makedirs(os.path.join(merged, folder), exist_ok=True)
        ET.ElementTree(root).write(os.path.join(merged, folder, "values.xml"), encoding="utf-8")


def main():
    ET.register_namespace("android", "http://schemas.android.com/apk/res/android")
    ET.register_namespace("tools", "http://schemas.android.com/tools")
    classes = os.path.join(target, "classes")
    main_aars = sorted(glob.glob(os.path.join(work, "main", "*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    res_dirs, packages = [], []
    for aar in main_aars:
        res, package = unpack(aar, classes)
        packages.append(package)
        if os.path.isdir(res):
            res_dirs.append(res)
    for aar in sorted(glob.glob(os.path.join(work, "test", "*.aar"))):
        if os.path.basename(aar) not in names:
            unpack(aar, os.path.join(target, "test-classes"))

    merged = os.path.join(work, "res")
    merge_res(res_dirs, merged)

    extra = os.path.join(work, "lstar")
    os.makedirs(os.path.join(extra, "res", "values"), exist_ok=True)
    open(os.path.join(extra, "res", "values", "attrs.xml"), "w").write(LSTAR)
    open(os.path.join(extra, "AndroidManifest.xml"), "w").write('<manifest package="android"/>')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(extra, "AndroidManifest.xml"),
                    "-S", os.path.join(extra, "res"), "-F", os.path.join(extra, "lstar.apk")], check=True)

    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    extra_packages = sorted(set(packages) - {"com.zalravex.visiontv"})
    out = subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
                    "-S", os.path.join(base, "src", "main", "res"), "-S", merged,
                    "-I", FRAMEWORK, "-I", os.path.join(extra, "lstar.apk"),
                    "-J", r_dir, "--extra-packages", ":".join(extra_packages),
                    "-F", os.path.join(target, "resources.ap_")], check=True, stderr=subprocess.PIPE, text=True)
    # The extra framework package makes aapt warn once per lookup of lStar; the rest is shown.
    sys.stderr.write("".join(l for l in out.stderr.splitlines(True) if "0x01010647" not in l))


main()
