#!/usr/bin/env bash
# Makes the Android parts Maven can't: unpacks the AARs (classes and res), runs aapt over the app's and the AARs'
# resources (R.java and the resources .ap_), and writes the class path for kotlinc and Surefire plus Robolectric's
# test_config.properties.  Args: build-dir framework-res.apk maven-class-path
set -euo pipefail
B=$1; FRAMEWORK=$2; MVNCP=$3
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$B/aar-jars" "$B/aar-res" "$B/generated-sources/r" "$B/android-test-config/com/android/tools"
packages=(); resdirs=()
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$B/aar-res/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true)
    [ -f "$dir/classes.jar" ] && mv "$dir/classes.jar" "$B/aar-jars/$name.jar"
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && mv "$lib" "$B/aar-jars/$name-$(basename "$lib")"; done
    if [ -d "$dir/res" ]; then  # aapt v1 knows neither the <id name/> shorthand nor android:lStar
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; s#\s*android:lStar="[^"]*"##g; /<item name="android:lStar"/d; /<attr name="android:lStar"\/>/d' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    resdirs+=(-S "$dir/res")
  elif [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$B/generated-sources/r"; mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${resdirs[@]}" \
  -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" --extra-packages "$extra"

jars=$(ls "$B"/aar-jars/*.jar | tr '\n' ':')
cp=$(echo "$MVNCP" | tr ':' '\n' | grep -v '\.aar$' | tr '\n' ':')
echo "-classpath $B/classes:$cp$jars" > "$B/android-classpath.args"
# Surefire gets the AAR jars through a manifest-only jar
printf 'Manifest-Version: 1.0\nClass-Path: %s\n' "$(cd "$B" && ls aar-jars/*.jar | tr '\n' ' ')" | fold -w 70 | sed '3,$s/^/ /' > "$B/aar-classpath.mf"
(cd "$B" && rm -f aar-classpath.jar && jar cfm aar-classpath.jar aar-classpath.mf)
cat > "$B/android-test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_resources=$ROOT/src/main/res
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$B/resources.ap_
android_custom_package=com.example
PROPS
