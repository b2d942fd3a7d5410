#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root: unpacks the androidx aars that
# maven-dependency-plugin copied to target/aar, puts their classes in target/classes, and
# compiles the app's resources with theirs through Debian's aapt, into R.java and
# target/resources.ap_ (read by Robolectric, see src/test/resources/com/android/tools).
set -euo pipefail
out=target; res=(-S src/main/res); packages=()
mkdir -p "$out/classes" "$out/generated-sources/r"
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] || continue
    # This aapt does not know <id name="..."/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
