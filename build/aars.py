#!/usr/bin/env python3
"""AARs without the Android Gradle plugin. Run from the project root by the pom.
unpack: classes.jar and libs/*.jar of target/aars/main into target/classes, of target/aars/test
        into target/test-classes; each AAR's res copied (aapt1 edits) to target/aars/res/<aar>.
aapt:   R.java for the app and every AAR package, target/resources.ap_, and Robolectric's
        test_config.properties."""
import io, os, re, shutil, subprocess, sys, zipfile

T = "target"
RES = f"{T}/aars/res"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unzip_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if n.endswith("/") or n.endswith("module-info.class") or n.startswith("META-INF/versions/"):
                continue
            os.makedirs(os.path.join(dest, os.path.dirname(n)), exist_ok=True)
            with open(os.path.join(dest, n), "wb") as f:
                f.write(jar.read(n))


def unpack():
    shutil.rmtree(RES, ignore_errors=True)
    packages = []
    for scope, dest in (("main", f"{T}/classes"), ("test", f"{T}/test-classes")):
        folder = f"{T}/aars/{scope}"
        for aar in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            with zipfile.ZipFile(os.path.join(folder, aar)) as z:
                for n in z.namelist():
                    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                        unzip_jar(z.read(n), dest)
                res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
                if not res:
                    continue
                out = os.path.join(RES, aar[:-4])
                for n in res:
                    data = z.read(n)
                    if n.startswith("res/values") and n.endswith(".xml"):  # aapt1 (API 29) edits
                        text = data.decode("utf-8")
                        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                        text = "".join(l for l in text.splitlines(True) if "android:lStar" not in l)
                        data = text.encode("utf-8")
                    path = os.path.join(out, n[4:])
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(data)
                manifest = z.read("AndroidManifest.xml").decode("utf-8")
                packages.append(out + " " + re.search(r'package="([^"]+)"', manifest).group(1) + "\n")
    os.makedirs(RES, exist_ok=True)
    with open(f"{RES}/list.txt", "w") as f:
        f.writelines(packages)


def aapt():
    aars = [l.split() for l in open(f"{RES}/list.txt")]
    os.makedirs(f"{T}/generated-sources/r", exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-I", FRAMEWORK, "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-A", "src/main/assets"]
    for d, _ in aars:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(sorted({p for _, p in aars})),
            "-J", f"{T}/generated-sources/r", "-F", f"{T}/resources.ap_"]
    subprocess.run(cmd, check=True)
    root = os.getcwd()
    os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
    with open(f"{T}/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={root}/src/main/AndroidManifest.xml\n"
                f"android_merged_resources={root}/src/main/res\n"
                f"android_merged_assets={root}/src/main/assets\n"
                f"android_resource_apk={root}/{T}/resources.ap_\n"
                "android_custom_package=com.dravefen.connect\n")


if __name__ == "__main__":
    {"unpack": unpack, "aapt": aapt}[sys.argv[1]]()
