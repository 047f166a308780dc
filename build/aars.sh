#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aars (their classes onto the class path), links
# the app's resources with aapt into R.java and resources.ap_, and writes the file through which
# Robolectric finds them. Run by exec-maven-plugin in generate-sources; $1 is the build directory.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
work=$target/aar-unpacked
classes=$target/classes
testclasses=$target/test-classes
testlibs=$target/test-libs
rdir=$target/generated-sources/r
mkdir -p "$work" "$classes" "$testlibs" "$rdir" "$testclasses/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  # Test-only libraries (Robolectric's androidx.test ones) go to surefire's extra class path.
  case "$name" in androidx.test.*) out=$testlibs ;; *) out=$classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  # androidx.* resources re-declare the support-28 attributes, which aapt rejects.
  case "$name" in androidx.*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# R classes only for the library packages whose bytecode asks for them.
extra=()
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  if grep -rlqF "${pkg//.//}/R\$" "$classes"; then extra+=("$pkg"); fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$rdir" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F "$target/resources.ap_"

cat > "$testclasses/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
EOF
