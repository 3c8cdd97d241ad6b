#!/usr/bin/env bash
# Runs the test bundle inside the plug-in's Equinox runtime, under Xvfb when there is no display.
root=$(cd "$(dirname "$0")/.." && pwd)
export GAMA_WORK=$root/target/test-run GAMA_TEST_PLUGINS=$root/target/test-plugins
rm -rf "$GAMA_WORK"
cmd=(timeout "${TEST_TIMEOUT:-900}" "$root/launch.sh" -application gama.ui.export.tests.runner)
if [ -n "${DISPLAY:-}" ]; then exec "${cmd[@]}"; else exec xvfb-run -a -s "-screen 0 1400x900x24" "${cmd[@]}"; fi
