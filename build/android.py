#!/usr/bin/env python3
"""The Android part of the Maven build (no Gradle, no Android SDK here): unpacks the AARs that Maven
resolved, merges their manifests into the app's, runs Debian's aapt to make the app's R class and the
packaged resources that Robolectric loads, writes the libraries' R classes and Robolectric's
test_config.properties.  Usage: python3 build/android.py <target dir>"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = 'in.talnonix.android.talnonix'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
# Committed R classes: their ids are pinned in res/values/public.xml.
COMMITTED_R = {'androidx.cardview'}
# Type ids that res/values/public.xml pins through the committed R classes.
PINNED_TYPES = {'attr': 0x04, 'color': 0x06, 'dimen': 0x07, 'style': 0x12}

target = os.path.abspath(sys.argv[1])
out = os.path.join(target, 'android')
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)


def aar_paths(name):
    text = open(os.path.join(out, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack(aar, classes_dir):
    """Unzips one AAR; its classes go into classes_dir.  Returns the unpacked folder."""
    name = os.path.basename(aar)[:-len('.aar')]
    folder = os.path.join(out, 'aar', name)
    if os.path.isdir(folder):
        shutil.rmtree(folder)
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    jars = [os.path.join(folder, 'classes.jar')]
    libs = os.path.join(folder, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not entry.startswith('META-INF/') and not entry.endswith('/'):
                        z.extract(entry, classes_dir)
    return folder


def rewrite_res(src, dst):
    """A copy of a library's res/ with the aapt2-only syntax that aapt 1 rejects rewritten."""
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in files:
            s, d = os.path.join(root, f), os.path.join(dst, rel, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
            text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
            if rel.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            open(d, 'w', encoding='utf-8').write(text)


def manifest_package(folder):
    return ET.parse(os.path.join(folder, 'AndroidManifest.xml')).getroot().get('package')


def strip_tools(element):
    for e in element.iter():
        for k in [k for k in e.attrib if k.startswith('{%s}' % TOOLS)]:
            del e.attrib[k]


def merge_manifests(app_manifest, folders, dest):
    app = ET.parse(app_manifest).getroot()
    application = app.find('application')
    names = lambda parent, tag: {e.get('{%s}name' % ANDROID): e for e in parent.findall(tag)}
    for folder in folders:
        text = open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read()
        lib = ET.fromstring(text.replace('${applicationId}', APP_PACKAGE))
        strip_tools(lib)
        have = names(app, 'uses-permission')
        for p in lib.findall('uses-permission'):
            if p.get('{%s}name' % ANDROID) not in have:
                app.insert(0, p)
        lib_app = lib.find('application')
        if lib_app is None:
            continue
        for child in lib_app:
            same = names(application, child.tag).get(child.get('{%s}name' % ANDROID))
            if same is None:
                application.append(child)
            elif child.tag == 'service':
                known = names(same, 'meta-data')
                for m in child.findall('meta-data'):
                    if m.get('{%s}name' % ANDROID) not in known:
                        same.append(m)
    ET.ElementTree(app).write(dest, encoding='utf-8', xml_declaration=True)


def aapt(manifest, res_dirs, r_dir, apk):
    os.makedirs(r_dir, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK, '-J', r_dir, '--output-text-symbols', r_dir, '-F', apk]
    for d in res_dirs:
        cmd += ['-S', d]
    done = subprocess.run(cmd, capture_output=True, text=True)
    if done.returncode:
        sys.stderr.write(done.stderr)
        sys.exit('aapt failed')


def symbols(r_txt):
    """R.txt lines as {(type, name): (java type, value)}."""
    table = {}
    for line in open(r_txt):
        m = re.match(r'(int\[\]|int) (\w+) (\w+) (.*)', line.strip())
        if m:
            table[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return table


def write_r(package, wanted, table, r_dir):
    types = {}
    for t, n in wanted:
        if (t, n) in table:
            types.setdefault(t, []).append(n)
    lines = ['package %s;' % package, '', 'public final class R {']
    for t in sorted(types):
        lines.append('  public static final class %s {' % t)
        for n in sorted(types[t]):
            jtype, value = table[(t, n)]
            value = 'new int[] ' + value if jtype == 'int[]' else value
            lines.append('    public static final %s %s = %s;' % (jtype, n, value))
        lines.append('  }')
    lines.append('}')
    folder = os.path.join(r_dir, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, 'R.java'), 'w').write('\n'.join(lines) + '\n')


def main():
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    compile_aars = aar_paths('aars-compile.txt')
    test_aars = [a for a in aar_paths('aars-test.txt') if a not in compile_aars]
    folders = [unpack(a, classes) for a in compile_aars]
    for a in test_aars:
        unpack(a, test_classes)

    res_dirs = ['src/main/res']
    for folder in folders:
        if os.path.isdir(os.path.join(folder, 'res')):
            dst = os.path.join(out, 'res', os.path.basename(folder))
            if os.path.isdir(dst):
                shutil.rmtree(dst)
            rewrite_res(os.path.join(folder, 'res'), dst)
            res_dirs.append(dst)

    manifest_dir = os.path.join(out, 'manifest')
    os.makedirs(manifest_dir, exist_ok=True)
    manifest = os.path.join(manifest_dir, 'AndroidManifest.xml')
    merge_manifests('src/main/AndroidManifest.xml', folders, manifest)

    # First pass without the app's public.xml: which resource types exist.
    probe = os.path.join(out, 'probe')
    probe_res = os.path.join(probe, 'res')
    if os.path.isdir(probe):
        shutil.rmtree(probe)
    shutil.copytree('src/main/res', probe_res, ignore=shutil.ignore_patterns('public.xml'))
    aapt(manifest, [probe_res] + res_dirs[1:], os.path.join(probe, 'r'), os.path.join(probe, 'probe.ap_'))
    present = {}
    for (t, n) in symbols(os.path.join(probe, 'r', 'R.txt')):
        if t != 'styleable':
            present.setdefault(t, n)

    # aapt 1 wants type 0x01 to be attr or empty: once attr is pinned at 0x04, pin every type.
    pins = os.path.join(out, 'pins', 'values')
    os.makedirs(pins, exist_ok=True)
    free = (i for i in range(2, 0x40) if i not in PINNED_TYPES.values())
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for t in sorted(present):
        if t not in PINNED_TYPES:
            lines.append('  <public type="%s" name="%s" id="0x7f%02x0000"/>' % (t, present[t], next(free)))
    lines.append('</resources>')
    open(os.path.join(pins, 'public_types.xml'), 'w').write('\n'.join(lines) + '\n')

    r_dir = os.path.join(out, 'r')
    if os.path.isdir(r_dir):
        shutil.rmtree(r_dir)
    apk = os.path.join(out, 'resources.ap_')
    aapt(manifest, ['src/main/res', os.path.dirname(pins)] + res_dirs[1:], r_dir, apk)

    table = symbols(os.path.join(r_dir, 'R.txt'))
    for folder in folders:
        package, r_txt = manifest_package(folder), os.path.join(folder, 'R.txt')
        if package in COMMITTED_R or package == APP_PACKAGE or not os.path.exists(r_txt):
            continue
        wanted = list(symbols(r_txt))
        if wanted:
            write_r(package, wanted, table, r_dir)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, 'test_config.properties'), 'w').write(
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
        % (manifest, apk, APP_PACKAGE))


main()
