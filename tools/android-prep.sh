#!/usr/bin/env bash
# Android glue for a plain-JVM Maven build (no Android SDK, no Gradle).
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR into target/aar-files/main/ (compile+runtime) and target/aar-files/test/.
#   1. puts each AAR's classes.jar (and libs/*.jar) into target/classes (main) or
#      target/test-classes (test-only AARs), where kotlinc, javac and surefire all see them;
#   2. runs Debian's aapt over the app's res/ plus every AAR's res/ against Debian's
#      framework-res.apk (API 29): R.java for the app package and for every library
#      package that has resources (--extra-packages), plus the binary resource apk;
#   3. writes com/android/tools/test_config.properties for Robolectric (binary resources);
#   0. first copies src/main/java into target/build-src, less the files on README.md's left-out list.
# usage: android-prep.sh <project basedir> <build directory>
set -euo pipefail
BASE=$(cd "$1" && pwd)
T=$(mkdir -p "$2" && cd "$2" && pwd)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
GEN=$T/generated-sources/aapt
APK=$T/resources.ap_

if ! command -v "$AAPT" >/dev/null || [ ! -f "$FW" ]; then
  echo "android-prep: needs Debian packages aapt and android-framework-res:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# ---- 0. sources: every file of src/main/java but those the README's left-out list names ("| `path` | why |")
rm -rf "$T/build-src"; mkdir -p "$T/build-src"
sed -n '/^## Left out of the build/,/^## /s/^| `\([^`]*\)` |.*/\1/p' "$BASE/README.md" > "$T/left-out.txt"
(cd "$BASE/src/main/java" && find . -type f | sed 's|^\./||' | { grep -vxF -f "$T/left-out.txt" || true; } | tar -cf - -T - | tar -xf - -C "$T/build-src")
echo "android-prep: $(find "$T/build-src" -type f | wc -l) source files, $(grep -c . "$T/left-out.txt") left out"

# ---- 1. AAR classes ---------------------------------------------------------------
# maven-dependency-plugin copied the AARs to target/aar-files/{main,test}; unzip each once
for scope in main test; do
  mkdir -p "$T/aar/$scope"
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d="$T/aar/$scope/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qq -o "$f" -d "$d" -x 'jni/*' 'lint.jar'
    fi
  done
done
unpack_classes() { # <aar dir root> <dest>
  local root=$1 dest=$2
  mkdir -p "$dest"
  [ -d "$root" ] || return 0
  for d in "$root"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
    done
  done
}
unpack_classes "$T/aar/main" "$T/classes"
unpack_classes "$T/aar/test" "$T/test-classes"

# ---- 2. aapt ------------------------------------------------------------------------
# aapt (v1) rejects two things found in current AARs: the aapt2-only <id name=.../> shorthand,
# and framework attributes newer than its API-29 framework-res (android:lStar, ...).
# Copy each AAR's res/, rewrite the first and drop only the references to the second.
KNOWN=$T/aapt-work/framework-attrs.txt
mkdir -p "$T/aapt-work"
if [ ! -s "$KNOWN" ]; then
  "$AAPT" dump resources "$FW" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$KNOWN"
fi

res_args=(-S "$APP_RES")
pkgs=()
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
rm -rf "$T/aapt-work/res" "$T/merged-assets" "$T/aapt-work/dropped-attrs.txt"
mkdir -p "$T/aapt-work/res" "$T/merged-assets"
[ -d "$APP_ASSETS" ] && cp -r "$APP_ASSETS"/. "$T/merged-assets/"
for scope in main test; do
  [ -d "$T/aar/$scope" ] || continue
  for d in "$T/aar/$scope"/*/; do
    name=$(basename "$d")
    if [ -d "${d}assets" ]; then cp -rn "${d}assets"/. "$T/merged-assets/" 2>/dev/null || true; fi
    [ -f "${d}AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
      cp -r "${d}res" "$T/aapt-work/res/$name"
      res_args+=(-S "$T/aapt-work/res/$name")
    fi
    # a library reads its own R only if it has resources (non-empty R.txt)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [ -s "${d}R.txt" ]; then
      case " ${SKIP_R_PACKAGES//,/ } " in *" $pkg "*) echo "android-prep: no R for $pkg (SKIP_R_PACKAGES)" ;; *) pkgs+=("$pkg") ;; esac
    fi
  done
done
# strip references to framework attributes aapt's API-29 framework does not know; record
# the styleable entries dropped ("Styleable attr") so R can get an alias field further down
find "$T/aapt-work/res" -name '*.xml' -print0 | xargs -0 -r perl -e '
  open(K, $ARGV[0]) or die; my %k = map { chomp; ($_ => 1) } <K>; shift @ARGV;
  open(L, ">>", shift @ARGV) or die;
  for my $f (@ARGV) {
    open(F, $f) or next; local $/; my $s = <F>; close F; my $o = $s;
    $s =~ s{<id\s+name="([^"]+)"\s*(/>|>\s*</id>)}{<item type="id" name="$1"/>}g;      # aapt2-only <id> shorthand
    $s =~ s{(<declare-styleable\s+name="([^"]+)"[^>]*>)(.*?)(</declare-styleable>)}{
      my ($open, $st, $body, $close) = ($1, $2, $3, $4);
      $body =~ s{\s*<attr\s+name="android:(\w+)"\s*/>}{ $k{$1} ? $& : do { print L "$st $1\n"; "" } }ge;
      $open . $body . $close }gse;
    $s =~ s{<item\s+name="android:(\w+)"[^>]*>.*?</item>\s*}{ $k{$1} ? $& : "" }gse; # style items
    $s =~ s{\s+android:(\w+)="[^"]*"}{ $k{$1} ? $& : "" }ge;                        # xml attributes
    if ($s ne $o) { open(F, ">", $f) or die; print F $s; close F; }
  }' "$KNOWN" "$T/aapt-work/dropped-attrs.txt"

# unique, sorted package list
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" -I "$FW" "${res_args[@]}" -A "$T/merged-assets" \
  -J "$GEN" -F "$APK" ${extra:+--extra-packages "$extra"}
# Library code still reads R.styleable.<S>_android_<attr> for the dropped entries (e.g. androidx.core's
# ColorStateListItem_android_lStar): alias each to its app-namespace twin <S>_<attr> when there is one.
if [ -s "$T/aapt-work/dropped-attrs.txt" ]; then
  sort -u "$T/aapt-work/dropped-attrs.txt" | while read -r st at; do
    echo "android-prep: framework attr android:$at (newer than API 29) dropped from styleable $st" >&2
    find "$GEN" -name R.java -print0 | xargs -0 perl -0pi -e \
      "s{(public static final int ${st}_${at}\s*=\s*(\d+);)}{\$1\n        public static final int ${st}_android_${at}=\$2;}"
  done
fi
echo "android-prep: aapt made R for $app_pkg and $(echo "$extra" | tr ':' '\n' | grep -c .) library packages; $APK"

# ---- 3. Robolectric binary-resources config ----------------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_resources=$APP_RES
android_merged_assets=$T/merged-assets
android_resource_apk=$APK
android_custom_package=$app_pkg
EOF
