#!/usr/bin/env bash
# ./launch.sh [eclipse arguments]: starts the Eclipse IDE with this plug-in on Equinox, from
# target/plugins plus the install's dropins/ (the install is target/). Arguments go on to
# Eclipse, e.g. "./launch.sh -product gama.ui.export.product -showsplash splash.bmp", the player
# with its splash (through the native library in target/launcher; -nosplash otherwise). Exit
# code 23 (restart) starts it again. WORK_DIR names the folder of the workspace (ws/) and configuration (default: work/);
# TEST_PLUGINS names one more folder of bundles.
set -uo pipefail
root=$(cd "$(dirname "$0")" && pwd)
install=$root/target
work=$(mkdir -p "${WORK_DIR:-$root/work}" && cd "${WORK_DIR:-$root/work}" && pwd)
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
osgi=$(ls "$install"/plugins/org.eclipse.osgi-[0-9]*.jar | head -1)
launcher=$(ls "$install"/plugins/org.eclipse.equinox.launcher-[0-9]*.jar | head -1)
application=(-application org.eclipse.ui.ide.workbench)
[[ " $* " == *" -application "* || " $* " == *" -product "* ]] && application=()
splash=(-nosplash)
[[ " $* " == *" -showsplash "* ]] && splash=()
while :; do
  # config.ini lists every bundle jar, those of dropins/ included, so a restart loads new ones
  entries=()
  for jar in "$install"/plugins/*.jar "$install"/dropins/*.jar ${TEST_PLUGINS:+"$TEST_PLUGINS"/*.jar}; do
    [ -f "$jar" ] || continue
    bsn=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g' \
      | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
    case "$bsn" in
      ''|org.eclipse.osgi|org.eclipse.equinox.launcher) ;;
      org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) entries+=("reference:file:$jar@2:start") ;;
      org.eclipse.core.runtime) entries+=("reference:file:$jar@start") ;;
      *) entries+=("reference:file:$jar") ;;
    esac
  done
  rm -rf "$work/configuration" && mkdir -p "$work/configuration"
  printf '%s\n' "osgi.bundles=$(IFS=,; echo "${entries[*]}")" osgi.bundles.defaultStartLevel=4 \
    osgi.framework.activeThreadType=normal eclipse.ignoreApp=false > "$work/configuration/config.ini"
  "$JAVA" ${JVM_ARGS:-} --enable-native-access=ALL-UNNAMED -Dosgi.framework="file:$osgi" -jar "$launcher" \
    -install "$install" -configuration "$work/configuration" -data "$work/ws" -consoleLog \
    --launcher.library "$install/launcher" "${splash[@]}" "${application[@]}" "$@"
  rc=$?
  [ $rc -eq 23 ] || exit $rc
done
