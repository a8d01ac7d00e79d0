#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for, run by the pom in generate-sources:
puts the classes of the AARs that Maven copied to target/aars on the class path, copies each
library's res in a form that Debian's aapt (aapt1, API 29) accepts, and links the app's
resources with the libraries' into target/resources.ap_ and the R classes into
target/generated-sources/r. The checked-in R.java of the app is the one compiled."""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

TARGET = sys.argv[1]
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
AAPT = "http://schemas.android.com/aapt"
for prefix, uri in (("android", ANDROID), ("app", "http://schemas.android.com/apk/res-auto"),
                    ("aapt", AAPT), ("tools", "http://schemas.android.com/tools")):
    ET.register_namespace(prefix, uri)


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as classes:
                    for entry in classes.namelist():
                        # Kotlin finds top-level functions through the .kotlin_module files.
                        if entry.endswith(".kotlin_module") or (entry.endswith(".class") and
                                "module-info" not in entry and not entry.startswith("META-INF/")):
                            classes.extract(entry, into)


def qualifier_too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return bool(m) and int(m.group(1)) > 29


def inline_attrs(path, text):
    """Moves each <aapt:attr> inline resource to a sibling file that the parent references."""
    root = ET.fromstring(text)
    folder = os.path.dirname(path)
    stem = os.path.splitext(os.path.basename(path))[0]
    count = 0
    for parent in list(root.iter()):
        for attr in [c for c in parent if c.tag == "{%s}attr" % AAPT]:
            inner = list(attr)[0]
            count += 1
            name = "%s__inline%d" % (stem, count)
            kind = "animator" if inner.tag in ("objectAnimator", "set", "animator") else "drawable"
            # Same qualifiers as the file it came from, in the folder of its own type.
            qualifiers = os.path.basename(folder).partition("-")[2]
            out_dir = os.path.join(os.path.dirname(folder), kind + ("-" + qualifiers if qualifiers else ""))
            os.makedirs(out_dir, exist_ok=True)
            ET.ElementTree(inner).write(os.path.join(out_dir, name + ".xml"), encoding="utf-8", xml_declaration=True)
            parent.remove(attr)
            prefix, local = attr.get("name").split(":")
            parent.set("{%s}%s" % (ANDROID, local) if prefix == "android" else local, "@%s/%s" % (kind, name))
    return ET.tostring(root, encoding="unicode")


def filter_res(src, dest, macros):
    for folder in sorted(os.listdir(src)):
        if qualifier_too_new(folder):
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            out = os.path.join(dest, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith(".xml"):
                shutil.copy(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            text = text.replace('<attr name="android:lStar"/>', '<attr name="lStarStandIn" format="float"/>')
            text = re.sub(r"\s*<macro [^>]*>[^<]*</macro>", "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                          lambda m: re.sub(r' format="[^"]*"', "", m.group(0)), text)
            if not folder.startswith("values"):
                text = text.replace('"@id/', '"@+id/')
                if "aapt:attr" in text:
                    text = inline_attrs(out, text)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars/main/*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    for aar in glob.glob(os.path.join(TARGET, "aars/test/*.aar")):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, test_classes)

    libs = os.path.join(TARGET, "aar-res")
    shutil.rmtree(libs, ignore_errors=True)
    raw = []
    for aar in main_aars:
        unpack_classes(aar, classes)
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            has_r = "R.txt" in names and z.read("R.txt").strip()
            if any(n.startswith("res/") for n in names):
                z.extractall(os.path.join(libs, "raw", name), [n for n in names if n.startswith("res/")])
                raw.append((name, package if has_r else None))
            elif has_r:
                raw.append((None, package))
    macros = {}
    for values in glob.glob(os.path.join(libs, "raw/*/res/values*/*.xml")):
        with open(values, encoding="utf-8") as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    res_dirs, packages = [], []
    for name, package in raw:
        if name:
            dest = os.path.join(libs, name)
            filter_res(os.path.join(libs, "raw", name, "res"), dest, macros)
            res_dirs += ["-S", dest]
        if package and package not in packages and package != "com.solnevo.camera":
            packages.append(package)

    gen = os.path.join(TARGET, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"),
                    "-S", os.path.join(BASE, "src/main/res"), *res_dirs, "-I", FRAMEWORK,
                    "--extra-packages", ":".join(packages), "-J", gen,
                    "-F", os.path.join(TARGET, "resources.ap_")], check=True)
    os.remove(os.path.join(gen, "com/solnevo/camera/R.java"))
    for r_java in glob.glob(os.path.join(gen, "**/R.java"), recursive=True):
        with open(r_java, encoding="utf-8") as f:
            text = f.read()
        with open(r_java, "w", encoding="utf-8") as f:
            f.write(text.replace("ColorStateListItem_lStarStandIn", "ColorStateListItem_android_lStar"))


main()
