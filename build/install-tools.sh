#!/usr/bin/env bash
# Debian's aapt and the framework resources it compiles against (API 29), if missing.
set -euo pipefail
if command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ]; then exit 0; fi
SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
$SUDO apt-get install -y aapt android-framework-res || { $SUDO apt-get update && $SUDO apt-get install -y aapt android-framework-res; }
