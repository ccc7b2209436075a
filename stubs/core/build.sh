#!/bin/bash
# Stand-in for the maker's native library "core": builds <outdir>/libcore.so from core.c.
# Usage: bash stubs/core/build.sh <outdir> <java.home>
set -e
out="$1"
jhome="$2"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jhome/include" -I"$jhome/include/linux" -pthread \
    -o "$out/libcore.so" "$(dirname "$0")/core.c" -lm
