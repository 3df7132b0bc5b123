/*
 * ShellConstruct.constructs reads partial shell input and returns the constructs that are still
 * open, innermost last: unclosed loops, if/else branches, case blocks, braces and a trailing
 * line-continuation backslash. Input whose constructs are all closed gives an empty list.
 */
package com.sollevan.terminal.terminal

import com.sollevan.terminal.terminal.ShellConstruct.Backslash
import com.sollevan.terminal.terminal.ShellConstruct.Case
import com.sollevan.terminal.terminal.ShellConstruct.Curly
import com.sollevan.terminal.terminal.ShellConstruct.Else
import com.sollevan.terminal.terminal.ShellConstruct.If
import com.sollevan.terminal.terminal.ShellConstruct.While
import org.junit.Assert.assertEquals
import org.junit.Test

class ShellConstructTest {
    @Test
    fun constructsListWhatIsStillOpen() {
        // "else" replaces its "if" rather than stacking on it, while a closed elif chain leaves
        // nothing open.
        val cases = mapOf(
            "while true; do" to listOf(While),
            "for i in 1 2; do echo \$i; done" to emptyList(),
            "if a; then\n  while b; do" to listOf(If, While),
            "if a; then\n x\nelse" to listOf(Else),
            "if a; then\n x\nelif b; then\n y\nfi" to emptyList(),
            "case \$x in\n a) echo;;" to listOf(Case),
            "case \$x in\n a) echo;;\nesac" to emptyList(),
            "echo a \\" to listOf(Backslash),
            "echo a \\\n b" to emptyList(),
            "f() {" to listOf(Curly),
            "f() {\n echo\n}" to emptyList(),
        )
        // The input doubles as the assertion message, so a failure names the case.
        cases.forEach { (input, open) -> assertEquals(input, open, ShellConstruct.constructs(input)) }
    }
}
