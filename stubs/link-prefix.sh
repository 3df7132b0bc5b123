#!/bin/sh
# Stand-in for the Termux bootstrap (see stubs/termux-prefix/): builds the prefix <filesDir>/usr
# that the app runs commands in. Its bin/ links to this machine's programs (every program in
# /usr/bin, so bash, sh, env, coreutils, dpkg, ...), then to the stand-ins in
# stubs/termux-prefix/bin (python, pkg, pip, ...), which take precedence. It also makes
# <filesDir>/home, <filesDir>/usr/tmp and an empty dpkg database (var/lib/dpkg/status).
# Running it again refreshes the links and keeps what the app wrote into the prefix.
#
# Usage: stubs/link-prefix.sh <filesDir>
set -eu

if [ $# -ne 1 ]; then
    echo "usage: $0 <filesDir>" >&2
    exit 2
fi

stubs_dir=$(cd "$(dirname "$0")" && pwd)
files_dir=$1
usr="$files_dir/usr"

mkdir -p "$usr/bin" "$usr/lib" "$usr/etc" "$usr/tmp" "$usr/libexec" "$usr/var/lib/dpkg/info" "$files_dir/home"
[ -e "$usr/var/lib/dpkg/status" ] || : > "$usr/var/lib/dpkg/status"

# This machine's programs. A program that dpkg_setup.py has wrapped (bin/dpkg) stays wrapped.
for program in /usr/bin/*; do
    name=${program##*/}
    target="$usr/bin/$name"
    if [ -L "$target" ] || [ ! -e "$target" ]; then
        ln -sfn "$program" "$target"
    fi
done

# The stand-ins, over any program of the same name.
for stub in "$stubs_dir"/termux-prefix/bin/*; do
    ln -sfn "$stub" "$usr/bin/${stub##*/}"
done

echo "prefix ready: $usr"
