/*
 * Checks how CompatibilityVersion parses and orders version strings, and how
 * CloudCommandCompatibility uses those versions as inclusive minimum and maximum bounds with "x"
 * or "*" wildcards. When a bound or the app version cannot be read, the result is null rather than
 * false.
 */
package com.sollevan.autopieapp.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The version rules that the catalog's compatibility warning rests on. */
class CompatibilityVersionTest {
    /**
     * The !! fails the test at once if a string that should parse does not.
     */
    private fun v(text: String) = CompatibilityVersion.parse(text)!!

    @Test
    fun versionsOrderWithPreReleasesBeforeTheirRelease() {
        // Already in ascending order: a pre-release sorts before its release, a shorter identifier
        // list before a longer one with the same start, numeric identifiers numerically (beta.2
        // before beta.11) and before alphanumeric ones, a leading "v" is accepted, and 0.21.10
        // sorts above 0.21.2.
        val ordered = listOf(
            "0.9", "0.21.2-alpha", "0.21.2-alpha.1", "0.21.2-alpha.beta", "0.21.2-beta",
            "0.21.2-beta.2", "0.21.2-beta.11", "0.21.2-rc.1", "v0.21.2", "0.21.10", "1",
        ).map(::v)
        // The fixed seed makes the shuffle the same on every run.
        assertEquals(ordered, ordered.shuffled(java.util.Random(7)).sorted())
        // Build metadata after "+" is ignored and a missing patch counts as zero, so 1.2+build.5
        // equals 1.2.0.
        assertEquals(0, v("1.2+build.5").compareTo(v("v1.2.0")))
        // The input is also the assertion message, so a failure names the string that parsed.
        listOf("", "1.2.3.4", "1.-2", "1.2.3-", "a.b", "1..2").forEach { assertNull(it, CompatibilityVersion.parse(it)) }
    }

    @Test
    fun compatibilityChecksInclusiveAndWildcardBounds() {
        val app = "0.21.2-beta"
        // With the app at 0.21.2-beta, each call builds a bound pair and asks for a decision.
        fun check(min: String?, max: String?) = CloudCommandCompatibility(min, max).isCompatibleWith(app)
        assertEquals(true, check(null, null))
        assertEquals(true, check("0.20.0", null))
        assertEquals(false, check("9.0.0", null))
        // The release of the minimum is above its own pre-release.
        assertEquals(false, check("0.21.2", null))
        // Both bounds are inclusive: a range of exactly the app version passes.
        assertEquals(true, check("0.21.2-beta", "0.21.2-beta"))
        // A wildcard maximum covers the whole minor line, pre-releases included.
        assertEquals(true, check(null, "0.21.x"))
        assertEquals(true, check("0.*", "x"))
        // 0.21.2-beta is above every 0.20 version, so this maximum rejects it.
        assertEquals(false, check(null, "0.20.*"))
        // A wildcard minimum starts at 0.22, above the app.
        assertEquals(false, check("0.22.x", null))
        // Unreadable bounds or app versions give no decision, so no warning.
        assertNull(check("1.x.2", null))
        assertNull(check(null, "latest"))
        assertNull(CloudCommandCompatibility("0.1.0").isCompatibleWith("dev"))
    }
}
