#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, compiles and links the resources with aapt2
# (Debian's aapt package) against Debian's framework-res.apk, and writes R classes and the
# test config that Robolectric reads. Output goes only under target/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p $T/aar/x $T/flat $T/classes $T/test-classes $T/generated-sources/r

# 1. classes of each AAR: main-scope ones into target/classes, test-only ones into test-classes
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  if [ ! -f "$out/.unpacked-$name" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' >/dev/null 2>&1 || [ $? -eq 1 ]
    done
    touch "$out/.unpacked-$name"
  fi
  # 2. compiled resources of the AAR, cached
  if [ -d "$dir/res" ] && [ ! -f "$T/flat/$name.zip" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
  fi
done
rm -f $T/flat/app.zip
aapt2 compile --dir src/main/res -o $T/flat/app.zip

# framework-res.apk is API 29: add the one newer attribute that androidx needs (lStar)
if [ ! -f $T/fw-extra.apk ]; then
  mkdir -p $T/fw-extra/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/fw-extra/AndroidManifest.xml
  cat > $T/fw-extra/res/values/attrs.xml <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
EOF
  aapt2 compile --dir $T/fw-extra/res -o $T/fw-extra/res.zip
  aapt2 link -x -o $T/fw-extra.apk --manifest $T/fw-extra/AndroidManifest.xml -I $FW $T/fw-extra/res.zip
fi

# 3. link: the app's resources go last and win
libs=()
for z in $T/flat/*.zip; do [ "$z" = $T/flat/app.zip ] || libs+=(-R "$z"); done
aapt2 link -o $T/resources.ap_ -I $FW -I $T/fw-extra.apk --manifest src/main/AndroidManifest.xml \
  --java $T/generated-sources/r --output-text-symbols $T/R.txt --auto-add-overlay \
  "${libs[@]}" -R $T/flat/app.zip

# 4. an R class for each library package, with only the symbols its R.txt names
for dir in $T/aar/x/*/; do
  [ -s "$dir/R.txt" ] || continue
  lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$lib" ] && [ "$lib" != "$PKG" ] || continue
  out=$T/generated-sources/r/${lib//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$lib" '
    FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key] = v; next }
    { key = $2 " " $3; if (key in val && !(key in seen)) { seen[key] = 1; types[$2] = 1; line[$2] = line[$2] "    public static " ($1 == "int[]" ? "final int[] " : "final int ") $3 " = " val[key] ";\n" } }
    END {
      print "package " pkg ";\npublic final class R {"
      for (t in types) { gsub(/[{}]/, "", line[t]); print "  public static final class " t " {\n" line[t] "  }" }
      print "}"
    }' $T/R.txt "$dir/R.txt" | sed 's/final int\[\] \([A-Za-z0-9_]*\) = \(.*\);/final int[] \1 = { \2 };/' > "$out"
done

# 5. what Robolectric reads to find the manifest and the linked resources
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
EOF
