#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies
# copied the AARs to target/aar/main (compile+runtime) and target/aar/test (test only).
#  1. unzip each AAR; classes.jar + libs/*.jar -> target/classes (main) or target/test-classes (test)
#  2. aapt: R.java for the app package, com.jrummyapps.ui and each AAR package, resource APK
#     target/resources.ap_ (with the assets)
#  3. target/test-classes/com/android/tools/test_config.properties for Robolectric
set -eu
B=$(cd "${1:-.}" && pwd); T=$B/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
MANIFEST=$B/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
ASSETS=$B/src/main/assets; [ -d "$ASSETS" ] || { ASSETS=$T/empty-assets; mkdir -p "$ASSETS"; }

unpack() { # $1 = main|test, $2 = where the classes go
  mkdir -p "$T/aar/$1-x" "$2"
  for a in "$T/aar/$1"/*.aar; do
    [ -f "$a" ] || continue
    d=$T/aar/$1-x/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; (cd "$d" && "$JAR" xf "$a")
    rm -f "$a"  # copied afresh next build, so no stale version lingers
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && "$JAR" xf "$j"); fi
    done
    # aapt v1 does not know the <id name=".."/> short form that AGP writes into AARs
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack main "$T/classes"
unpack test "$T/test-classes"

# com.jrummyapps.ui: the UI library's resources, merged into the app's
RES="-S $B/src/main/res"; PKGS="com.jrummyapps.ui"
for d in "$T"/aar/main-x/*/; do
  [ -d "${d}res" ] && RES="$RES -S ${d}res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [ -s "${d}R.txt" ]; then  # the AAR's code uses its R
    case ":$PKGS:" in *":$p:"*) ;; *) PKGS="${PKGS:+$PKGS:}$p" ;; esac
  fi
done
GEN=${R_OUT:-$T/generated-sources/r}; rm -rf "$GEN"; mkdir -p "$GEN"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" $RES -A "$ASSETS" \
  -J "$GEN" ${PKGS:+--extra-packages "$PKGS"} -F "${AP_OUT:-$T/resources.ap_}"

CFG=$T/test-classes/com/android/tools; mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
