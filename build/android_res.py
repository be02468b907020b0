#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for here; the pom runs this from the project root.

- the classes of each AAR (target/aar, copied by maven-dependency-plugin) go to target/classes,
  those of test-only AARs (androidx.test) to target/test-classes;
- Debian's aapt (v1) links the app's resources with the libraries' into target/resources.ap_,
  which Robolectric loads through com/android/tools/test_config.properties;
- one R class per library package, with the linked ids, goes to target/generated-sources/r.
  The app's own R and androidx.navigation.common.R are committed and pinned by res/values/public.xml.

aapt v1 wants attr as type 0x01, while the committed R classes hold attrs at 0x7f03xxxx:
public.xml pins them at 0x7f01xxxx and the built package has type ids 1 and 3 swapped.
"""
import glob
import io
import os
import re
import struct
import subprocess
import zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = 'src/main/AndroidManifest.xml'
COMMITTED_R = {'com.caldalin.vmestetv', 'androidx.navigation.common'}

# Platform resources newer than Debian's framework-res (API 29) that the libraries name,
# with their ids in android.R of API 35: the attr lStar and the dynamic colours, numbered in order.
SHADES = [0, 10, 50] + list(range(100, 1001, 100))
PLATFORM_EXTRA = [('attr', 'lStar', 0x01010647)] + [
    ('color', 'system_%s_%d' % (palette, shade), 0x0106001d + 13 * p + s)
    for p, palette in enumerate(['neutral1', 'neutral2', 'accent1', 'accent2', 'accent3'])
    for s, shade in enumerate(SHADES)]


def extract_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if not name.startswith('META-INF') and not name.endswith('/'):
                path = os.path.join(dest, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as f:
                    f.write(jar.read(name))


def fix_values(text):
    """Rewrites the aapt2-only forms of newer AARs into ones that aapt v1 reads."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'(<attr)\s+format="[^"]*"(\s+name="android:[^"]+")', r'\1\2', text)
    return text


def unpack_libraries():
    """Returns (package, res dir or None, R.txt text) of each AAR."""
    libs = []
    macros = {}
    for aar in sorted(glob.glob(T + '/aar/*.aar')):
        name = os.path.basename(aar)[:-4]
        test_only = name.startswith('androidx.test.')
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            dest = T + ('/test-classes' if test_only else '/classes')
            for jar in [n for n in names if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n)]:
                extract_jar(z.read(jar), dest)
            if test_only:
                continue
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            res = None
            files = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if files:
                res = os.path.join(T, 'libres', name, 'res')
                for n in files:
                    path = os.path.join(T, 'libres', name, n)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    data = z.read(n)
                    if n.endswith('.xml'):
                        text = data.decode('utf-8')
                        if n.startswith('res/values'):
                            text = fix_values(text)
                            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                                macros[m.group(1)] = m.group(2)
                            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
                        else:
                            text = text.replace('"@id/', '"@+id/')
                        data = text.encode('utf-8')
                    with open(path, 'wb') as f:
                        f.write(data)
            rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
            libs.append((package, res, rtxt))
    # macros are used across files and libraries: substitute them everywhere
    for package, res, _ in libs:
        for path in glob.glob(res + '/**/*.xml', recursive=True) if res else []:
            with open(path, encoding='utf-8') as f:
                text = f.read()
            if '@macro/' in text:
                text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(text)
    return libs


def platform_extra():
    """A tiny "android" package that declares the newer platform resources with their real ids."""
    base = T + '/android-extra'
    os.makedirs(base + '/res/values', exist_ok=True)
    with open(base + '/AndroidManifest.xml', 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    lines = []
    for type_, name, rid in PLATFORM_EXTRA:
        lines.append('<attr name="%s" format="float"/>' % name if type_ == 'attr'
                     else '<color name="%s">#000000</color>' % name)
        lines.append('<public type="%s" name="%s" id="0x%08x"/>' % (type_, name, rid))
    with open(base + '/res/values/values.xml', 'w') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(lines))
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', base + '/AndroidManifest.xml', '-S', base + '/res',
                    '-F', base + '/android-extra.apk'], check=True)
    return base + '/android-extra.apk'


def swap(v):
    """Exchanges the app's type ids 1 and 3 in a resource id."""
    if v >> 24 == 0x7f and (v >> 16) & 0xff in (1, 3):
        return v ^ 0x20000
    return v


REFERENCE_TYPES = (1, 2, 7, 8)  # reference, attribute, dynamic reference, dynamic attribute


def swap_value(buf, off):
    """Res_value at off: size u16, res0 u8, dataType u8, data u32."""
    if buf[off + 3] in REFERENCE_TYPES:
        struct.pack_into('<I', buf, off + 4, swap(struct.unpack_from('<I', buf, off + 4)[0]))


def swap_u32(buf, off):
    struct.pack_into('<I', buf, off, swap(struct.unpack_from('<I', buf, off)[0]))


def swap_table(buf):
    """resources.arsc: the type names, type chunk ids, and every reference and style key."""
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            type_strings = pos + struct.unpack_from('<I', buf, pos + 268)[0]
            offsets = type_strings + struct.unpack_from('<H', buf, type_strings + 2)[0]
            if struct.unpack_from('<I', buf, type_strings + 8)[0] >= 3:
                a, c = struct.unpack_from('<I', buf, offsets), struct.unpack_from('<I', buf, offsets + 8)
                struct.pack_into('<I', buf, offsets, c[0])
                struct.pack_into('<I', buf, offsets + 8, a[0])
            sub = pos + hsize
            while sub < pos + size:
                stype, shsize, ssize = struct.unpack_from('<HHI', buf, sub)
                if stype in (0x0201, 0x0202) and buf[sub + 8] in (1, 3):
                    buf[sub + 8] ^= 2
                if stype == 0x0201:
                    swap_entries(buf, sub, shsize)
                sub += ssize
        pos += size


def swap_entries(buf, chunk, hsize):
    count, entries_start = struct.unpack_from('<II', buf, chunk + 12)
    for i in range(count):
        offset = struct.unpack_from('<I', buf, chunk + hsize + 4 * i)[0]
        if offset == 0xffffffff:
            continue
        entry = chunk + entries_start + offset
        esize, flags = struct.unpack_from('<HH', buf, entry)
        if flags & 1:
            swap_u32(buf, entry + 8)
            n = struct.unpack_from('<I', buf, entry + 12)[0]
            for j in range(n):
                swap_u32(buf, entry + esize + 12 * j)
                swap_value(buf, entry + esize + 12 * j + 4)
        else:
            swap_value(buf, entry + esize)


def swap_xml(buf):
    """Binary XML: the attribute resource map and typed attribute values."""
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:
            for off in range(pos + hsize, pos + size, 4):
                swap_u32(buf, off)
        elif ctype == 0x0102:
            ext = pos + hsize
            start, asize, count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + asize * i + 12)
        elif ctype == 0x0104:
            swap_value(buf, pos + hsize + 4)
        pos += size


def swap_package(src, dest):
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dest, 'w') as zout:
        for info in zin.infolist():
            data = bytearray(zin.read(info.filename))
            if info.filename == 'resources.arsc':
                swap_table(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                swap_xml(data)
            zout.writestr(info, bytes(data),
                          zipfile.ZIP_STORED if info.filename == 'resources.arsc' else info.compress_type)


def read_symbols(text):
    """R.txt lines -> {(type, name): (java type, value)}."""
    symbols = {}
    for line in text.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(libs, app):
    done = set()
    for package, _, rtxt in libs:
        if package in COMMITTED_R or package in done or not rtxt.strip():
            continue
        done.add(package)
        classes = {}
        for key in read_symbols(rtxt):
            if key in app:
                jtype, value = app[key]
                value = value.replace(' ', '')
                classes.setdefault(key[0], []).append(
                    '        public static %s %s = %s;' % (jtype, key[1], value.replace('{', '{ ').replace('}', ' }')))
        body = ''.join('    public static final class %s {\n%s\n    }\n' % (t, '\n'.join(f)) for t, f in classes.items())
        path = os.path.join(T, 'generated-sources/r', *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))


def write_test_config():
    path = T + '/test-classes/com/android/tools/test_config.properties'
    os.makedirs(os.path.dirname(path), exist_ok=True)
    os.makedirs(T + '/assets', exist_ok=True)
    root = os.getcwd()
    with open(path, 'w') as f:
        f.write('android_merged_manifest=%s/%s\nandroid_resource_apk=%s/%s/resources.ap_\n'
                'android_merged_assets=%s/%s/assets\nandroid_custom_package=com.caldalin.vmestetv\n'
                % (root, MANIFEST, root, T, root, T))


def up_to_date():
    out = T + '/resources.ap_'
    if not os.path.exists(out):
        return False
    inputs = glob.glob('src/main/res/**', recursive=True) + [MANIFEST, __file__, 'pom.xml']
    return os.path.getmtime(out) > max(os.path.getmtime(p) for p in inputs)


def main():
    write_test_config()
    if up_to_date():
        return
    libs = unpack_libraries()
    extra = platform_extra()
    command = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST,
               '-I', extra, '-I', FRAMEWORK, '-S', 'src/main/res']
    for _, res, _ in libs:
        if res:
            command += ['-S', res]
    os.makedirs(T + '/r', exist_ok=True)
    command += ['-F', T + '/linked.ap_', '-J', T + '/r', '--output-text-symbols', T + '/r']
    subprocess.run(command, check=True)
    swap_package(T + '/linked.ap_', T + '/resources.ap_')
    with open(T + '/r/R.txt') as f:
        rtxt = re.sub(r'0x7f0[13][0-9a-f]{4}', lambda m: '0x%08x' % swap(int(m.group(0), 16)), f.read())
    with open(T + '/r/R.txt', 'w') as f:
        f.write(rtxt)
    write_library_r(libs, read_symbols(rtxt))


if __name__ == '__main__':
    main()
