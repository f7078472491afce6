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
        # android:lStar (API 31, core >= 1.7) is unknown to framework-res 29: a local attr of that
        # name keeps the field core reads (R.styleable.ColorStateListItem_android_lStar).
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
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


def rename_class_constant(data, old, new):
    """A class file with each constant-pool string equal to `old` set to `new`."""
    out = bytearray(data[:10])
    count = int.from_bytes(data[8:10], "big")
    i, n = 10, 1
    sizes = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
    while n < count:
        tag = data[i]
        if tag == 1:
            length = int.from_bytes(data[i + 1:i + 3], "big")
            text = data[i + 3:i + 3 + length]
            if text == old:
                text = new
            out += bytes([1]) + len(text).to_bytes(2, "big") + text
            i += 3 + length
        else:
            out += data[i:i + 1 + sizes[tag]]
            i += 1 + sizes[tag]
        n += 2 if tag in (5, 6) else 1
    return bytes(out + data[i:])


def androidx_arouter_compiler():
    """arouter-compiler 1.5.2 takes only android.support.v4 fragments as route targets; this copy
    (what Jetifier does on a Gradle build) takes androidx fragments. It is installed in the local
    Maven repository under com.ralrofen.build, where the kapt execution asks for it."""
    source = glob.glob(os.path.join(out, "processors", "arouter-compiler-*.jar"))[0]
    repo = os.path.expanduser("~/.m2/repository/com/ralrofen/build/arouter-compiler-androidx/1.5.2")
    jar = os.path.join(repo, "arouter-compiler-androidx-1.5.2.jar")
    if os.path.exists(jar):
        return
    os.makedirs(repo, exist_ok=True)
    with zipfile.ZipFile(source) as z, zipfile.ZipFile(jar + ".tmp", "w", zipfile.ZIP_DEFLATED) as o:
        for name in z.namelist():
            data = z.read(name)
            if name.endswith(".class"):
                data = rename_class_constant(data, b"android.support.v4.app.Fragment", b"androidx.fragment.app.Fragment")
            o.writestr(name, data)
    original = os.path.expanduser("~/.m2/repository/com/alibaba/arouter-compiler/1.5.2/arouter-compiler-1.5.2.pom")
    pom = open(original).read().replace("<groupId>com.alibaba</groupId>\n  <artifactId>arouter-compiler</artifactId>",
                                        "<groupId>com.ralrofen.build</groupId>\n  <artifactId>arouter-compiler-androidx</artifactId>", 1)
    open(os.path.join(repo, "arouter-compiler-androidx-1.5.2.pom"), "w").write(pom)
    os.replace(jar + ".tmp", jar)


def main():
    androidx_arouter_compiler()
    res_dirs, lib_packages = [], set()
    os.makedirs(os.path.join(out, "aar"), exist_ok=True)
    aars = sorted(glob.glob(os.path.join(out, "aars/main/*.aar")))
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        res = os.path.join(out, "aar", name)
        if not os.path.exists(res + ".pkg"):  # each AAR is unpacked once
            extract_classes(aar, os.path.join(out, "classes"))
            shutil.rmtree(res, ignore_errors=True)
            open(res + ".pkg", "w").write(unpack_res(aar, res) or "")
        package = open(res + ".pkg").read().strip()
        if package:
            lib_packages.add(package)
        if os.path.isdir(res) and os.listdir(res) and not name.startswith("com.android.support."):
            res_dirs.append(res)
    main_names = {os.path.basename(a) for a in aars}
    for aar in glob.glob(os.path.join(out, "aars/test/*.aar")):
        done = os.path.join(out, "aar", os.path.basename(aar) + ".test")
        if os.path.basename(aar) not in main_names and not os.path.exists(done):
            extract_classes(aar, os.path.join(out, "test-classes"))
            open(done, "w").write("")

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
