#!/usr/bin/env bash
# Unpacks the classes of each AAR into target/classes and links the app's resources with theirs
# into R (target/generated-sources/r) and target/resources.ap_, which Robolectric reads.
set -euo pipefail
out=target/aars-unpacked
mkdir -p "$out" target/classes target/generated-sources/r
res=() packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$out/$name" && unzip -q -o "$aar" -d "$out/$name"
    if [ -f "$out/$name/classes.jar" ]; then
        unzip -q -o "$out/$name/classes.jar" -x 'META-INF/*' -d target/classes || [ $? -eq 11 ]  # 11: no META-INF to skip
    fi
    if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
        res+=(-S "$out/$name/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
