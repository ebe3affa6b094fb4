#!/usr/bin/env bash
# Called by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aars, stages the sources that are in the build, and runs Debian's aapt over the app's
# res/ and every AAR's res/ for the R classes and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-classes $T/aar $T/generated-sources/r

# 1. AARs: classes.jar (and libs/*.jar) into target/aar-classes (then target/classes), res/ into a folder each
pkgs=()
res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/aar-classes
    done
    # this aapt is older than the AARs
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# target/classes starts from the AAR classes alone, so that no class of an earlier build stays
rm -rf $T/classes
cp -al $T/aar-classes $T/classes

# 2. sources: everything in src/main/java but the files listed in build/excluded.txt
rm -rf $T/staged-src
mkdir -p $T/staged-src
tar -C src/main/java -cf - . | tar -C $T/staged-src -xf -
for f in $(sed -e 's/#.*//' build/excluded.txt); do rm -f "$T/staged-src/$f"; done

# 3. R classes and resources.ap_. R packages that the first commit holds stay as given.
for p in $(sed -e 's/#.*//' build/r-packages.txt); do pkgs+=("$p"); done
joined=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK \
  -J $T/generated-sources/r \
  --extra-packages "$joined" \
  -F $T/resources.ap_

# 4. the JNI stand-in for libnmss4wallet (stubs/libnmss4wallet) into $T/native, which the tests and the
# start put on java.library.path. JNI headers from the JDK that runs the build.
JH=${JAVA_HOME:-}
[ -f "$JH/include/jni.h" ] || JH=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
mkdir -p $T/native
gcc -shared -fPIC -O2 -Wall -pthread -I"$JH/include" -I"$JH/include/linux" \
  -o $T/native/libnmss4wallet.so stubs/libnmss4wallet/*.c
