/*
 * Plain JUnit checks, without Robolectric, of CommandModel's step walking, the test for unset
 * required extras, shell-style expansion of extra values, parsing and joining of multi-select
 * values, and the reading of stored inputs. Each test builds its models in code and checks one
 * family of functions against traced values.
 */
package com.sollevan.autopieapp.data

import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The step, extra and input rules that the share sheet, the extras sheet and the runs rest on. */
class CommandRulesTest {
    /**
     * The step's name and command are the same string, so a step's identity can be read back from
     * its name.
     */
    private fun step(name: String, multiStage: Boolean = false) = CommandModel(name = name, command = name, multiStage = multiStage)

    @Test
    fun stepsWalkInOrderAndShareTheChainsMultiStage() {
        // "gone" has no resolved model, and the expectations show it is skipped: the walk goes a,
        // b, c.
        val chain = CommandModel(
            name = "chain", multiStage = true,
            steps = listOf(CommandStep("a", step("a")), CommandStep("gone"), CommandStep("b", step("b")), CommandStep("c", step("c")))
        )
        val first = chain.firstStepOrSelf()
        assertEquals("a", first.name)
        assertEquals(listOf("b", "c"), first.pendingSteps?.map { it.name })
        // The chain's multiStage is carried onto each step even though step builds them with
        // multiStage false.
        assertTrue(first.multiStage == true)
        val second = first.nextStepOrNull()!!
        assertEquals("b" to listOf("c"), second.name to second.pendingSteps?.map { it.name })
        assertTrue(second.multiStage == true)
        assertTrue(hasNextStep(second))
        val third = second.nextStepOrNull()!!
        assertFalse(hasNextStep(third))
        assertNull(third.nextStepOrNull())
        // Without resolved steps a command is its own (only) step.
        val plain = step("plain")
        // A command without resolved steps comes back as the very same instance, through both the
        // top-level and the extension form.
        assertSame(plain, firstStepOrSelf(plain))
        assertNull(plain.nextStepOrNull())
        val unresolved = CommandModel(name = "x", command = "x", steps = listOf(CommandStep("gone")))
        assertSame(unresolved, unresolved.firstStepOrSelf())
    }

    @Test
    fun onlyRequiredUserFacingTextLikeExtrasWithoutDefaultAreUnset() {
        // Wraps the extras in an otherwise default model so only the extra rules decide the
        // result.
        fun unset(vararg extras: CommandExtra) = CommandModel(extras = extras.toList()).hasUnsetRequiredExtras()
        assertTrue(unset(CommandExtra(name = "A", type = "text", required = true)))
        // A blank default such as " " still leaves a required select unset.
        assertTrue(unset(CommandExtra(name = "A", type = "select", required = true, default = " ")))
        assertFalse(unset(CommandExtra(name = "A", type = "text", required = true, default = "x")))
        assertFalse(unset(CommandExtra(name = "A", type = "text")))
        // Boolean and slider extras never count as unset, even when required.
        assertFalse(unset(CommandExtra(name = "A", type = "Boolean", required = true), CommandExtra(name = "B", type = "slider", required = true)))
        // INTERNAL_CONFIG extras are not user facing, so they neither count as unset nor make
        // hasUserFacingExtras true.
        assertFalse(unset(CommandExtra(name = "A", type = "text", required = true, flags = ExtraFlags.INTERNAL_CONFIG)))
        assertFalse(CommandModel(extras = listOf(CommandExtra(name = "A", flags = ExtraFlags.INTERNAL_CONFIG))).hasUserFacingExtras())
        assertFalse(CommandModel().hasUnsetRequiredExtras())
    }

    @Test
    fun extraValuesExpandShellVariablesAndJoinSelections() = runBlocking {
        val env = mapOf("HOME" to "/h\n", "DIR" to "d")
        val resolve: suspend (String) -> String? = { env[it] }
        // Trace: $HOME gives "/h\n" but only "/h" lands in the result, ${DIR} gives "d", and
        // $MISSING becomes empty, leaving "/h/d-x: ". A lone "$" not followed by a name stays as
        // written.
        assertEquals("/h/d-x: ", resolveEnvironmentBackedValue("\$HOME/\${DIR}-x: \$MISSING", resolve))
        assertEquals("plain \$ text", resolveEnvironmentBackedValue("plain \$ text", resolve))
        val options = linkedMapOf("a" to "Apple", "b" to "Banana", "c" to "Cherry")
        // Trace: each token is trimmed; "c" matches a key and gives Cherry, "Apple" matches a
        // label, "zz" matches nothing and is dropped, and "a" repeats Apple and is dropped, so
        // input order gives [Cherry, Apple].
        val selected = resolveMultiSelectableDefaults(" c, Apple ,zz,a", options)
        assertEquals(listOf("Cherry", "Apple"), selected)
        // Values are joined by a bare comma, and an empty selection joins to "".
        assertEquals("Cherry,Apple", selected.toMultiSelectableValue())
        assertEquals("", emptyList<String>().toMultiSelectableValue())
    }

    @Test
    fun storedInputsComeBackWithoutNulls() {
        // Old rows may hold explicit nulls; a missing selection falls back to the extra's value.
        val stored = Gson().fromJson(
            """{"key": "WHO", "value": "def", "originalValue": null, "type": null, "id": null}""", CommandExtraInput::class.java
        )
        // The null originalValue falls back to the value "def", and the null type and id come back
        // as CommandExtraInput's own defaults, so the row equals a freshly built input.
        assertEquals(CommandExtraInput(key = "WHO", value = "def", originalValue = "def"), stored.toInputs())
    }
}
