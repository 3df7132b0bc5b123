"""dpkg for an AutoPie prefix: runs the real dpkg with this prefix's database.

Installed by dpkg_setup.py; bin/dpkg runs it with AUTOPIE_PREFIX and AUTOPIE_DPKG_REAL set.
An --admindir given by the caller wins.
"""
import os
import sys


def main():
    prefix = os.environ["AUTOPIE_PREFIX"]
    real = os.environ["AUTOPIE_DPKG_REAL"]
    args = sys.argv[1:]
    if not any(arg == "--admindir" or arg.startswith("--admindir=") for arg in args):
        args = ["--admindir=" + os.path.join(prefix, "var", "lib", "dpkg")] + args
    os.execv(real, [real] + args)


if __name__ == "__main__":
    main()
