#!/bin/sh
# Builds the dialog stand-ins into the folder $1 (the Maven build gives target/native): the three
# libraries XDialog loads, from empty.c, and the dialog program xgui, from xgui.c.
set -e
dir=$(dirname "$0")
for lib in zlib clientutil xgui; do
  gcc -shared -fPIC -o "$1/lib$lib.so" "$dir/empty.c"
done
gcc -O2 -o "$1/xgui" "$dir/xgui.c"
