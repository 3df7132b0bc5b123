/*
 * Works out which requested pkg and pip packages are not installed, using one shell from
 * getNewShell that the finally block shuts down whether the checks finish or throw. Each name is
 * passed through shellQuote and probed with dpkg -s or pip show, and a failing command marks that
 * package as missing.
 */
package com.sollevan.autopieapp.data.services

internal suspend fun ProcessManagerService.findMissingTermuxDependencies(
    pkgPackages: List<String>,
    pipPackages: List<String>,
): MissingTermuxDependencies {
    // Duplicates are dropped, so each package is probed once; for example, [git, git] runs a
    // single dpkg check.
    val normalizedPkgPackages = pkgPackages.distinct()
    val normalizedPipPackages = pipPackages.distinct()
    // When both lists are empty, the function returns early and no shell is started.
    if (normalizedPkgPackages.isEmpty() && normalizedPipPackages.isEmpty()) {
        return MissingTermuxDependencies()
    }

    val checkShell = getNewShell()
    try {
        val missingPkg = normalizedPkgPackages.filter { pkg ->
            !checkShell.run(
                "dpkg -s ${shellQuote(pkg)} >/dev/null 2>&1",
                silentShellConfig()
            ).isSuccess()
        }
        val missingPip = normalizedPipPackages.filter { pkg ->
            !checkShell.run(
                "pip show ${shellQuote(pkg)} >/dev/null 2>&1",
                silentShellConfig()
            ).isSuccess()
        }
        return MissingTermuxDependencies(
            missingPkg,
            missingPip,
        )
    } finally {
        checkShell.shutdown()
    }
}
