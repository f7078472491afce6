#!/usr/bin/env python3
"""Build step run by the pom (generate-sources): puts the AARs' classes on the class path, compiles
src/main/res with the AARs' res through Debian's aapt v1 into every R class the code imports, and
writes Robolectric's test_config.properties.  Usage: prepare.py <basedir> <buildDir>"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, out = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def extract_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                tmp = os.path.join(out, "aar-tmp.jar")
                with open(tmp, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(tmp) as j:
                    for entry in j.namelist():
                        if (entry.endswith(".class") and not entry.endswith("module-info.class")) or entry.endswith(".kotlin_module"):
                            j.extract(entry, dest)
                os.remove(tmp)


def fix_res(text, values):
    if values:
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    else:
        text = text.replace('"@id/', '"@+id/')
    return text


def unpack_res(aar, dest):
    package = None
    with zipfile.ZipFile(aar) as z:
        if "AndroidManifest.xml" in z.namelist():
            m = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8", "replace"))
            package = m.group(1) if m else None
        for name in z.namelist():
            if not name.startswith("res/") or name.endswith("/"):
                continue
            data = z.read(name)
            target = os.path.join(dest, name[4:])
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if name.endswith(".xml"):
                data = fix_res(data.decode("utf-8"), "/values" in name).encode("utf-8")
            with open(target, "wb") as f:
                f.write(data)
    return package


def app_r_packages():
    packages = set()
    for path in glob.glob(os.path.join(base, "src/main/java/**/*.kt"), recursive=True) + \
            glob.glob(os.path.join(base, "src/main/java/**/*.java"), recursive=True):
        text = open(path, encoding="utf-8").read()
        packages.update(re.findall(r"^import (com\.ralrofen\.[\w.]+)\.R\b", text, re.M))
        m = re.search(r"^package ([\w.]+)", text, re.M)
        if m and re.search(r"(?<![\w.])R\.(layout|id|string|drawable|color|dimen|mipmap|style|bool|integer|array|anim|raw|font|attr|styleable|xml|plurals)\b", text) \
                and not re.search(r"^import [\w.]+\.R$", text, re.M):
            packages.add(m.group(1))
    return packages


def main():
    res_dirs, lib_packages = [], set()
    os.makedirs(os.path.join(out, "aar"), exist_ok=True)
    marker = os.path.join(out, "aar", ".done")
    aars = sorted(glob.glob(os.path.join(out, "aars/main/*.aar")))
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        res = os.path.join(out, "aar", name)
        if not os.path.exists(marker):
            extract_classes(aar, os.path.join(out, "classes"))
            shutil.rmtree(res, ignore_errors=True)
        package = unpack_res(aar, res) if not os.path.exists(marker) else open(res + ".pkg").read().strip()
        open(res + ".pkg", "w").write(package or "")
        if package:
            lib_packages.add(package)
        if os.path.isdir(res) and os.listdir(res) and not name.startswith("com.android.support."):
            res_dirs.append(res)
    main_names = {os.path.basename(a) for a in aars}
    if not os.path.exists(marker):
        for aar in glob.glob(os.path.join(out, "aars/test/*.aar")):
            if os.path.basename(aar) not in main_names:
                extract_classes(aar, os.path.join(out, "test-classes"))
        os.makedirs(os.path.dirname(marker), exist_ok=True)
        open(marker, "w").write("")

    manifest = os.path.join(base, "src/main/AndroidManifest.xml")
    app_package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    extra = sorted((app_r_packages() | lib_packages) - {app_package})
    gen = os.path.join(out, "generated-r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(out, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest]
    if os.path.isdir(os.path.join(base, "src/main/res")):
        cmd += ["-S", os.path.join(base, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(extra), "-J", gen, "-F", apk]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")

    config = os.path.join(out, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=%s\n" % (apk, manifest, assets, app_package))


main()
