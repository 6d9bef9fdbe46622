#!/usr/bin/env bash
# Android resource step of the Maven build, run by exec-maven-plugin in generate-sources after
# maven-dependency-plugin has copied the AARs (target/aars: compile/runtime, target/test-aars: test-only).
#  1. installs Debian's aapt + android-framework-res (API 29) when missing;
#  2. puts each AAR's classes.jar (and libs/*.jar) on the classpath by unzipping it into
#     target/classes (target/test-classes for test-only AARs);
#  3. rewrites the few aapt2-era constructs in AAR resources that aapt1 rejects;
#  4. runs aapt: the app's R.java (target/generated-sources/r), one small R per library package
#     that has resources, and the resources APK Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FW" ]; then
  echo "android-res.sh: installing aapt android-framework-res" >&2
  SUDO=; [ "$(id -u)" -eq 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res >/dev/null
fi

pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

# SwipeRecyclerView 1.1.4 is served only on the support library: Jetifier moves it onto androidx, as
# the Android Gradle plugin's enableJetifier would.
java -cp "$T/jetifier/*" tools/Jetify.java $T/jetifier/recyclerview-swipe-1.1.4.aar $T/aars/recyclerview-swipe-1.1.4.aar 2>/dev/null

# AARs copied by maven-dependency-plugin: explode each one, then put its code on the classpath.
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/test-classes
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  d=$T/aar/$(basename "$(dirname "$aar")")/$(basename "$aar" .aar)
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  out=$T/classes; case $aar in $T/test-aars/*) out=$T/test-classes;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
done

S=(); P=()
for d in $T/aar/aars/*/; do
  r=${d}res
  if [ -d "$r" ] && [ -n "$(ls -A "$r")" ]; then
    # aapt1 knows framework attributes up to API 29 only: drop API 30+ qualified folders.
    find "$r" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    # <id name=> tags, format= on android: attrs and percent dimens are aapt2-only syntax.
    find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name=#<item type="id" name=#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # aapt1 does not resolve forward @id/ references inside a layout.
    find "$r" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    S+=(-S "$r")
  fi
  if [ -s "${d}R.txt" ]; then P+=("$(pkg "${d}AndroidManifest.xml")"); fi
done

# Stand-ins (stubs/) that carry resources of their own, as the library they stand in for would.
for m in stubs/*/AndroidManifest.xml; do
  [ -f "$m" ] || continue
  S+=(-S "$(dirname "$m")/res"); P+=("$(pkg "$m")")
done

# The copies are exploded now; removing them keeps a later build from merging stale versions.
rm -rf $T/aars $T/test-aars

A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
R=$T/generated-sources/r
rm -rf $R; mkdir -p $R
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -I "$FW" -J $R -F $T/resources.ap_

# Library code reads its own <package>.R.<type>.<name>: give each library package an R whose
# inner classes extend the app's (static fields resolve through the superclass), instead of
# aapt --extra-packages, which writes a full copy of every id into each of them.
APP=$(pkg src/main/AndroidManifest.xml); APP_R=$R/${APP//.//}/R.java
sed -i 's/public static final class \([a-z_]*\) {/public static class \1 {/' "$APP_R"
TYPES=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' "$APP_R")
for p in "${P[@]}"; do
  [ "$p" = "$APP" ] && continue
  mkdir -p "$R/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $APP.R.$t {}"; done
    echo "}"; } > "$R/${p//.//}/R.java"
done
