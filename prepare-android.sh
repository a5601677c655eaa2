#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar/{main,test}/ into
# what a plain Maven build can use. Run by exec-maven-plugin in generate-sources:
#   - classes.jar and libs/*.jar of each AAR  -> target/classes (main) or target/test-classes (test)
#   - res/ of every AAR + src/main/res         -> target/android/resources.ap_ (aapt2, Debian package "aapt")
#   - R.java for the app and every AAR package -> target/generated-sources/r (compiled by javac)
#   - target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
target=${1:?usage: prepare-android.sh TARGET_DIR BASE_DIR}
base=${2:?usage: prepare-android.sh TARGET_DIR BASE_DIR}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt2 unzip; do
  command -v $tool >/dev/null || { echo "prepare-android.sh: $tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "prepare-android.sh: $framework missing: apt-get install android-framework-res" >&2; exit 1; }

out=$target/android
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out/flat" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
unz() {   # unzip quietly; exit code 11 (nothing to extract, e.g. an empty -ktx classes.jar) is fine
  local rc=0
  unzip -q -o "$@" 2>"$out/unzip.err" || rc=$?
  grep -v 'excluded filename not matched' "$out/unzip.err" >&2 || true
  [ $rc = 0 ] || [ $rc = 11 ]
}
overlays=() packages=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$out/$scope/$name
    mkdir -p "$dir" && unz "$aar" -d "$dir"
    # classes: merge into the output folder; *.kotlin_module files get unique names so none overwrites another
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unz "$jar" -d "$classes" -x 'META-INF/*'
      for m in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
        mkdir -p "$classes/META-INF" && unzip -p "$jar" "$m" > "$classes/META-INF/$name-$(basename "$m")"
      done
    done
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
      # core declares android:lStar (API 31), unknown to Debian's API 29 framework-res.apk: keep the
      # R field ColorStateListItem_android_lStar but back it with a local attribute.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
      aapt2 compile --dir "$dir/res" -o "$out/flat/$scope-$name.zip"
      overlays+=(-R "$out/flat/$scope-$name.zip")
    fi
  done
done
# overlays: AARs (alphabetical, main then test), then the app's own res/, which wins over all
aapt2 compile --dir "$base/src/main/res" -o "$out/flat/app.zip"
# The app's R is the hand-written src/main/java/app/rial/sample/R.java: every resource it names keeps
# its id there (aapt2 --stable-ids), and the R.java that aapt2 writes for the app's package is dropped.
rjava=$base/src/main/java/app/rial/sample/R.java
awk '/static final class/ {type=$5} /public static int/ {sub(/;/, "", $6); print "app.rial.sample:" type "/" $4 " = " $6}' "$rjava" > "$out/stable-ids.txt"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$out/resources.ap_" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" -R "$out/flat/app.zip" --stable-ids "$out/stable-ids.txt" \
  --java "$target/generated-sources/r" --extra-packages "$extra"
rm -f "$target/generated-sources/r/app/rial/sample/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
EOF
echo "prepare-android.sh: $(ls "$target/aar/main"/*.aar "$target/aar/test"/*.aar 2>/dev/null | wc -l) AARs, R for ${#packages[@]} packages"
