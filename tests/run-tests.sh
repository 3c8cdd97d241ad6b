#!/usr/bin/env bash
# Runs the test bundle inside the plug-in's Equinox runtime, under Xvfb when there is no display.
root=$(cd "$(dirname "$0")/.." && pwd)
export WORK_DIR=$root/target/test-run TEST_PLUGINS=$root/target/test-plugins
rm -rf "$WORK_DIR"
cmd=(timeout "${TEST_TIMEOUT:-900}" "$root/launch.sh" -application gama.ui.export.tests.runner)
if [ -n "${DISPLAY:-}" ]; then exec "${cmd[@]}"; else exec xvfb-run -a -s "-screen 0 1400x900x24" "${cmd[@]}"; fi
