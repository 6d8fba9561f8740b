#!/bin/sh
# Puts the AARs to use without Gradle: unpacks each one under target/aar, copies its classes into target/classes
# and links src/main/res with the AARs' res/ through Debian's aapt into R.java and target/arbokat.ap_.
set -e
base=$1
t=$base/target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=""
pkgs=""
for f in "$t"/aars/*.aar; do
    n=$(basename "$f" .aar)
    d=$t/aar/$n
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'; fi
    fi
    # support-compat 26 only lends its classes to SlidingUpPanelLayout: its res/ clashes with androidx core
    [ "$n" = support-compat ] && continue
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs="$pkgs:$pkg"
done
# the class path for compiling outside Maven
echo "$t/classes:$(cat "$t/deps-cp.txt")" > "$t/cp.txt"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "${pkgs#:}" -F "$t/arbokat.ap_"
