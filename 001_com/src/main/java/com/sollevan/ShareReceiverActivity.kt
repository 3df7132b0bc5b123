package com.sollevan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.ui.theme.AutoPieTheme
import com.sollevan.utils.Utils
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

class ShareReceiverActivity : ComponentActivity() {

    // holds both the new intent AND a counter that forces re-creation
    private data class ShareRequest(val intent: Intent?, val version: Int)
    /**
     * Writing this Compose state recomposes the setContent block; version 0 marks the launch
     * intent.
     */
    private var shareRequest by mutableStateOf(ShareRequest(null, 0))


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 1. Handle the initial launch
        shareRequest = ShareRequest(intent, 0)

        setContent {
            // 2. Extract the shared text and files of the current request
            val currentRequest = shareRequest
            val activeIntent = currentRequest.intent
            val inputText     = activeIntent?.getStringExtra(Intent.EXTRA_TEXT)
            // Keyed on the intent, so files are extracted once per request, not on every
            // recomposition.
            val inputFiles     = remember(activeIntent) {
                extractInputFiles(currentRequest.intent, inputText)
            }

            // 3. Get the ViewModel
            val shareReceiverVM = koinViewModel<ShareReceiverViewModel>()

            // Keyed on the version, so this runs once per request; version 0 is skipped because
            // there is no earlier sheet to abandon.
            LaunchedEffect(currentRequest.version) {
                // Only runs for requests that arrived after the first one.
                // It ensures the old sheet is cleared so the new data can take over.
                if (currentRequest.version > 0) {
                    shareReceiverVM.abandonCurrentInvocation()
                }
            }

            // 4. Apply unique key to the Theme/Sheet container
            AutoPieTheme {
                // A new version drops all remembered state inside the sheet instead of reusing it
                // for the new data.
                key(currentRequest.version) {
                    ShareContextMenuBottomSheet(inputText, inputFiles)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the latest share.
        setIntent(intent)
        // Bumping the version restarts the LaunchedEffect and the keyed sheet, so a share that
        // arrives while the activity is open replaces the old sheet.
        shareRequest = ShareRequest(intent, shareRequest.version + 1)
    }


    /**
     * Returns an empty list for a null intent or any action other than the three handled. A URI
     * fragment is kept, so "a/b" with fragment "p2" gives "a/b#p2".
     */
    private fun extractInputFiles(intent: Intent?, inputText: String?): List<String> {

        Timber.d(intent.toString())
        Timber.d(intent?.extras.toString())
        Timber.d("View data: ${intent?.data}")

        if (intent == null) return emptyList();

        val fileList = arrayListOf<String>()

        when(intent.action) {
            Intent.ACTION_SEND, Intent.ACTION_VIEW -> {
                @Suppress("DEPRECATION")
                val attachedFile: Uri? = intent.getParcelableExtra("extra_file_uris")
                Timber.d("${intent.action} PATH: $attachedFile")
                // Keep the fragment, if any, appended to the path
                attachedFile?.path?.let { attachedFilePath ->
                    fileList.add(
                        element = attachedFile.getFragment()?.let { "$attachedFilePath#$it"} ?: attachedFilePath
                    )
                }

                // Fall back to the paths in the intent's ClipData
                if (attachedFile == null && inputText == null) {
                    // ClipData is read only when there is neither a file extra nor EXTRA_TEXT.
                    fileList.addAll(
                        Utils.getPathsFromClipData(applicationContext, intent)
                    )
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                val attachedFiles: ArrayList<Uri>? = intent.getParcelableArrayListExtra("extra_file_uris")
                Timber.d("ACTION_SEND_MULTIPLE PATH: $attachedFiles")

                attachedFiles?. let { files ->
                    files.forEach { fileUri ->
                        // Keep the fragment, if any, appended to the path
                        fileUri.path?.let { filePath ->
                            fileList.add(
                                element = fileUri.getFragment()?.let { "$filePath#$it"} ?: filePath
                            )
                        }
                    }
                }

                // Fall back to the paths in the intent's ClipData
                if (attachedFiles == null && inputText == null) {
                    fileList.addAll(
                        Utils.getPathsFromClipData(applicationContext, intent)
                    )
                }

            }
        }
        Timber.d("Intent EXTRA_TEXT: $inputText")
        Timber.d("Intent FILES: $fileList")
        return fileList
    }
}
