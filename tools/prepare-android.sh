#!/usr/bin/env bash
# Does what the Android Gradle plugin would do for this Maven build (run by maven-antrun-plugin in
# generate-sources, from the project root): unpacks the AARs that maven-dependency-plugin copied to
# target/aars/<scope>, puts their classes on the class path, makes R and BuildConfig, the resource apk and
# the test_config.properties that Robolectric reads.
# Arguments: framework-res.apk, version code, version name.
set -euo pipefail
framework_res=$1 version_code=$2 version_name=$3
target=target
unpacked=$target/aar-unpacked
stamp=$unpacked/.done
mkdir -p "$target/classes" "$target/test-classes"

if [ ! -f "$stamp" ] || [ pom.xml -nt "$stamp" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$stamp" 2>/dev/null)" ]; then
  rm -rf "$unpacked"
  mkdir -p "$unpacked"
  res_args=() packages=()
  for scope in compile test; do
    [ -d "$target/aars/$scope" ] || continue
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
      dir=$unpacked/$(basename "$aar" .aar)
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*'
      done
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 knows neither <id name=".."/> nor android:lStar (API 31; framework-res is API 29).
        find "$dir/res" -name '*.xml' -exec sed -i \
          -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
          -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    done
  done

  gen=$target/generated-sources/android
  rm -rf "$gen" && mkdir -p "$gen/com/jalnono/laoxueng"
  cat > "$gen/com/jalnono/laoxueng/BuildConfig.java" <<EOF
package com.jalnono.laoxueng;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.jalnono.laoxueng";
    public static final int VERSION_CODE = $version_code;
    public static final String VERSION_NAME = "$version_name";
}
EOF
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework_res" -J "$gen" \
    --extra-packages "$extra" --version-code "$version_code" --version-name "$version_name" \
    -S src/main/res "${res_args[@]}" -F "$target/resources.ap_"
  javac -nowarn -encoding UTF-8 -d "$target/classes" $(find "$gen" -name '*.java')

  config=$target/test-classes/com/android/tools
  mkdir -p "$config"
  cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.jalnono.laoxueng
EOF
  touch "$stamp"
fi
