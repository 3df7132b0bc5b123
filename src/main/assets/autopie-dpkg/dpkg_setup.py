"""Wraps the dpkg of an AutoPie prefix so that it uses that prefix's package database.

Run by AutoPieDpkgInstaller.ensureInstalled:
    python dpkg_setup.py --prefix PREFIX --wrapper DPKG_PY [--am AM AM_APK]

The bootstrap's dpkg looks for its database under the Termux prefix it was built for. This
moves the prefix's bin/dpkg to libexec/autopie/dpkg.real (once), stages DPKG_PY next to it and
puts a small bin/dpkg in its place that runs DPKG_PY. With --am it installs the am binary as
bin/am and its APK as libexec/termux-am/am.apk. Running it again only refreshes the staged
files. Exit status 0 on success, 1 when the prefix has no dpkg.
"""
import argparse
import os
import shutil
import stat
import sys

MARKER = "# AUTOPIE-DPKG-WRAPPER"


def is_wrapper(path):
    try:
        with open(path, "r", encoding="utf-8", errors="replace") as handle:
            return MARKER in handle.read(4096)
    except OSError:
        return False


def make_executable(path):
    mode = os.stat(path).st_mode
    os.chmod(path, mode | stat.S_IXUSR | stat.S_IXGRP | stat.S_IXOTH)


def write_file(path, text):
    temporary = path + ".tmp"
    with open(temporary, "w", encoding="utf-8") as handle:
        handle.write(text)
    os.replace(temporary, path)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--prefix", required=True)
    parser.add_argument("--wrapper", required=True)
    parser.add_argument("--am", nargs=2, metavar=("AM", "AM_APK"))
    args = parser.parse_args()

    prefix = os.path.abspath(args.prefix)
    bin_dir = os.path.join(prefix, "bin")
    libexec = os.path.join(prefix, "libexec", "autopie")
    os.makedirs(libexec, exist_ok=True)
    os.makedirs(os.path.join(prefix, "var", "lib", "dpkg"), exist_ok=True)

    dpkg = os.path.join(bin_dir, "dpkg")
    real = os.path.join(libexec, "dpkg.real")
    if not is_wrapper(dpkg):
        if not os.path.lexists(dpkg):
            print("no dpkg in " + bin_dir, file=sys.stderr)
            return 1
        # A symlink is moved as a symlink, so it keeps pointing at the same program.
        if os.path.lexists(real):
            os.remove(real)
        os.rename(dpkg, real)
    elif not os.path.lexists(real):
        print("dpkg wrapper present but " + real + " is missing", file=sys.stderr)
        return 1

    wrapper = os.path.join(libexec, "dpkg.py")
    shutil.copyfile(args.wrapper, wrapper)
    python = os.path.join(bin_dir, "python")
    write_file(dpkg, "\n".join([
        "#!" + os.path.join(bin_dir, "sh"),
        MARKER,
        'AUTOPIE_PREFIX="%s" AUTOPIE_DPKG_REAL="%s" exec "%s" "%s" "$@"' % (prefix, real, python, wrapper),
        "",
    ]))
    make_executable(dpkg)

    if args.am:
        am_binary, am_apk = args.am
        shutil.copyfile(am_binary, os.path.join(bin_dir, "am"))
        make_executable(os.path.join(bin_dir, "am"))
        am_dir = os.path.join(prefix, "libexec", "termux-am")
        os.makedirs(am_dir, exist_ok=True)
        shutil.copyfile(am_apk, os.path.join(am_dir, "am.apk"))

    print("dpkg wrapped in " + prefix)
    return 0


if __name__ == "__main__":
    sys.exit(main())
