#!/bin/bash
# Stand-in for a developer's release build: makes the signed APKs the stand-in store serves, one per release
# listed in stubs/data/store.json, as stubs/apks/<package>-<code>.apk, and a QR image per app with a qr_url
# (stubs/media/qr-<id>.png). Debian tools only: aapt, zipalign, apksigner, qrencode, keytool from the JDK.
# Keys stubs/apks/keys/k1.jks and k2.jks (PKCS12, password "android") are made once and then kept.
set -euo pipefail
S=$(cd "$(dirname "$0")" && pwd); A=$S/apks; W=$(mktemp -d); trap 'rm -rf "$W"' EXIT
FW=/usr/share/android-framework-res/framework-res.apk; PASS=android
mkdir -p "$A/keys" "$S/media"
for k in k1 k2; do
  [ -f "$A/keys/$k.jks" ] || keytool -genkeypair -keystore "$A/keys/$k.jks" -storetype PKCS12 -storepass $PASS \
    -keypass $PASS -alias $k -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=Stand-in developer $k, O=Stand-in" 2>/dev/null
done
# helper: "releases" lists one release a line; "dex OUT" writes a valid empty classes.dex; "png OUT W H SEED" a plain image
cat > "$W/h.py" <<'PY'
import json, struct, sys, zlib, hashlib
def png(out, w, h, seed):
    c = hashlib.sha256(seed.encode()).digest()
    rows = b''.join(b'\0' + b''.join(bytes(c[0:3]) if min(x, y, w-1-x, h-1-y) < h//6 else bytes(c[3:6]) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    open(out, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))
def dex(out):
    maplist = struct.pack('<I', 2) + struct.pack('<HHII', 0, 0, 1, 0) + struct.pack('<HHII', 0x1000, 0, 1, 0x70)
    h = bytearray(b'dex\n035\x00') + bytes(24) + struct.pack('<IIIIII', 0x70 + len(maplist), 0x70, 0x12345678, 0, 0, 0x70)
    d = bytearray(h + struct.pack('<12I', *[0] * 12) + struct.pack('<II', len(maplist), 0x70) + maplist)
    d[12:32] = hashlib.sha1(d[32:]).digest(); d[8:12] = struct.pack('<I', zlib.adler32(bytes(d[12:])))
    open(out, 'wb').write(d)
if sys.argv[1] == 'releases':
    for a in json.load(open(sys.argv[2]))['apps']:
        for v in a['versions']:
            print(a['id'], a['package_name'], v['code'], v['name'], v['key'], v['min_sdk'], v['target_sdk'],
                  ','.join(v.get('abis', [])) or '-', a.get('qr_url') or '-', a['name'].replace(' ', '\u00a0'))
elif sys.argv[1] == 'dex': dex(sys.argv[2])
else: png(sys.argv[2], int(sys.argv[3]), int(sys.argv[4]), sys.argv[5])
PY
python3 "$W/h.py" releases "$S/data/store.json" | while read -r id pkg code vname key minsdk target abis qr label; do
  R=$W/$pkg-$code; mkdir -p "$R/res/drawable" "$R/raw"
  python3 "$W/h.py" png "$R/res/drawable/icon.png" 96 96 "$pkg"
  python3 "$W/h.py" png "$R/res/drawable/banner.png" 320 180 "$pkg"
  python3 "$W/h.py" dex "$R/raw/classes.dex"
  for abi in ${abis//,/ }; do [ "$abi" = - ] || { mkdir -p "$R/raw/lib/$abi"; printf '\177ELF stand-in\n' > "$R/raw/lib/$abi/libstandin.so"; }; done
  cat > "$R/AndroidManifest.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="$pkg" android:versionCode="$code" android:versionName="$vname">
    <uses-sdk android:minSdkVersion="$minsdk" android:targetSdkVersion="$target" />
    <uses-feature android:name="android.software.leanback" android:required="false" />
    <application android:label="${label//$'\u00a0'/ }" android:icon="@drawable/icon" android:banner="@drawable/banner">
        <activity android:name="$pkg.MainActivity" android:exported="true">
            <intent-filter>
                <action android:name="android.intent.action.MAIN" />
                <category android:name="android.intent.category.LAUNCHER" />
                <category android:name="android.intent.category.LEANBACK_LAUNCHER" />
            </intent-filter>
        </activity>
    </application>
</manifest>
XML
  aapt package -f -M "$R/AndroidManifest.xml" -S "$R/res" -I "$FW" -F "$R/u.apk" "$R/raw"
  zipalign -p -f 4 "$R/u.apk" "$R/a.apk"
  apksigner sign --ks "$A/keys/$key.jks" --ks-key-alias "$key" --ks-pass pass:$PASS --key-pass pass:$PASS \
    --v1-signing-enabled true --v2-signing-enabled true --out "$A/$pkg-$code.apk" "$R/a.apk"
  [ "$qr" = - ] || qrencode -s 6 -m 2 -o "$S/media/qr-$id.png" "$qr"
done
rm -f "$A"/*.idsig
ls -l "$A"/*.apk "$S"/media/*.png
