#!/usr/bin/env bash
# Installs what the build needs that Maven does not fetch: Debian's aapt and the framework resources it links against,
# and the payment host stand-in's npm packages.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
if [ -f stubs/host/package.json ] && [ ! -d stubs/host/node_modules ]; then
  (cd stubs/host && npm ci --no-audit --no-fund)
fi
