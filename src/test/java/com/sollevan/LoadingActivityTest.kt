/*
 * Launches LoadingActivity and SmallLoadingActivity the way a script would, with a processId and a
 * message. It checks that the message is drawn in the theme's onSurface colour, then sends a
 * CommandFailed event for that process id through MainViewModel and waits for the screen to
 * finish. ProcessManagerService is fetched from Koin before any screen starts, so it exists when
 * the event is sent.
 */
package com.sollevan

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sollevan.autopieapp.data.JobType
import com.sollevan.autopieapp.data.services.ProcessManagerService
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.presentation.viewModels.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The loading screens that a command's script starts show their message and close when its process ends. */
@RunWith(RobolectricTestRunner::class)
class LoadingActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs the node's GetTextLayoutResult action and reads the colour from the style the text was
     * laid out with, i.e. the colour actually used.
     */
    private fun textColor(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first().layoutInput.style.color
    }

    @Test
    fun showsReadableMessageAndClosesWhenProcessEnds() {
        // The service collects the process events that close the screens.
        KoinJavaComponent.get<ProcessManagerService>(ProcessManagerService::class.java)
        val main = KoinJavaComponent.get<MainViewModel>(MainViewModel::class.java)
        // forEachIndexed gives the two screens process ids 0 and 1, so each event targets only the
        // screen just launched.
        listOf(LoadingActivity::class.java, SmallLoadingActivity::class.java).forEachIndexed { processId, screen ->
            // As a script starts it: am start -n $LOADING_ACTIVITY --es processId N --es message ...
            val intent = Intent(app, screen).putExtra("processId", "$processId").putExtra("message", "Converting")
            ActivityScenario.launch<Activity>(intent).use { scenario ->
                // Nothing stored means the dark theme: text in its colour for the card.
                assertEquals(screen.simpleName, darkColorScheme().onSurface, textColor("Converting"))
                // The instance is captured so its isFinishing flag can be polled after the event.
                lateinit var activity: Activity
                scenario.onActivity { activity = it }
                main.dispatchEvent(ViewModelEvent.CommandFailed(processId, JobType.TEXT))
                // Each check idles the main looper, so the event's handling can run; after 10
                // seconds the wait fails.
                compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.isFinishing }
            }
        }
    }
}
