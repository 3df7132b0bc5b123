package com.sollevan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.ui.theme.AutoPieTheme
import java.util.concurrent.ConcurrentHashMap
import timber.log.Timber

/**
 * Open loading screens by process id. A screen started without a process id (NO_PROCESS) is
 * closed by the end of any process. Ids that ended before their screen came up are kept for a
 * while, so a late screen closes at once.
 */
internal class LoadingScreens {
    private val open = ConcurrentHashMap<Activity, Int>()
    private val ended = ArrayDeque<Int>()

    /** Returns false when the process has already ended and the screen should close. */
    fun register(activity: Activity, processId: Int): Boolean {
        synchronized(ended) {
            if (processId != NO_PROCESS && processId in ended) return false
        }
        open[activity] = processId
        return true
    }

    fun unregister(activity: Activity) {
        open.remove(activity)
    }

    /** May be called from any thread; finishing happens on each activity's UI thread. */
    fun dismiss(processId: Int) {
        synchronized(ended) {
            ended.addLast(processId)
            while (ended.size > MAX_ENDED) ended.removeFirst()
        }
        open.filterValues { it == processId || it == NO_PROCESS }.keys.forEach { activity ->
            Timber.d("Dismissing ${activity.javaClass.simpleName} of process $processId")
            activity.runOnUiThread { activity.finish() }
        }
    }

    companion object {
        const val NO_PROCESS = -1
        private const val MAX_ENDED = 64

        /** "processId" as an Int extra, or as a String extra (am start --es). */
        fun processIdOf(intent: Intent): Int =
            intent.getIntExtra("processId", NO_PROCESS).takeIf { it != NO_PROCESS }
                ?: intent.getStringExtra("processId")?.toIntOrNull()
                ?: NO_PROCESS
    }
}

/**
 * Full-screen loading overlay that a command's script starts ($LOADING_ACTIVITY). It closes when
 * the process ends (ProcessEventCollector calls dismiss) or on back.
 */
class LoadingActivity : ComponentActivity() {

    companion object {
        private val screens = LoadingScreens()

        fun dismiss(processId: Int) = screens.dismiss(processId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val processId = LoadingScreens.processIdOf(intent)
        val message = intent.getStringExtra("message")
        Timber.d("LoadingActivity for process $processId")
        if (!screens.register(this, processId)) {
            finish()
            return
        }
        setContent {
            AutoPieTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(24.dp))
                            .background(MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp))
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(50.dp), strokeWidth = 3.dp)
                        Spacer(Modifier.height(20.dp))
                        Text(text = message ?: "Running command…", fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        screens.unregister(this)
        super.onDestroy()
    }
}
