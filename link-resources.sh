#!/bin/bash
# Run by the build in target/: unpacks the AARs that Maven copied to aar/, then links their res/
# with the app's into R (generated-sources/r, one R for each AAR's package too) and app-res.apk,
# the resource APK that Robolectric reads.
set -e
res=; pkgs=
for a in aar/*.aar; do
    d=${a%.aar}; rm -rf "$d"; unzip -q "$a" -d "$d"
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    if [ -d "$d/res" ]; then
        res="$res -S $d/res"
        # Debian's aapt knows no <id name=…/> shorthand.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app-res.apk
