/*
 * Runs an in-app WebView browser whose current page URL and cookies become the inputs of the app's
 * commands. onCreate builds the WebView and its clients, which push the page URL and load progress
 * into Compose state that BrowserScreen draws. It also loads the command list on the IO
 * dispatcher. Picking a command takes one of two paths in runCommandOnPage. A bridge command is
 * evaluated in the page, and its postMessage calls reach BrowserBridge, which decodes them and
 * merges any cookies. Any other command gets a cookies.txt built by netscapeCookieEntries and
 * mergeNetscapeCookieFile and is handed to ShareReceiverViewModel. Both paths share
 * pendingBridgeCommand and the one cookie file in the cache folder.
 */
package com.telbevan.pie

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.sollevan.autopieapp.data.ShareInputs
import com.sollevan.autopieapp.data.firstStepOrSelf
import com.sollevan.autopieapp.data.hasUnsetRequiredExtras
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.data.services.fromJsonObjectEntries
import com.sollevan.autopieapp.presentation.screens.CommandExtrasBottomSheet
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.ui.theme.AutoPieTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.sollevan.autopieapp.data.CommandModel
import com.google.gson.JsonParser
import java.net.URI

/**
 * Name the bridge object is exposed under to page JavaScript, and also the text usesBrowserBridge
 * searches a script for.
 */
private const val BROWSER_BRIDGE_NAME = "AutoPieBridge"

/**
 * Plain substring test on the script text: any script mentioning AutoPieBridge.postMessage
 * anywhere, even inside a JS comment or string, is run in the page instead of through the view
 * model.
 */
private fun String.usesBrowserBridge(): Boolean {
    return contains("$BROWSER_BRIDGE_NAME.postMessage")
}

/**
 * One line of a Netscape cookies.txt (the format curl and yt-dlp read with --cookies). key is the
 * domain, path and name that identify the cookie, as netscapeCookieKey reads them from a line.
 */
internal data class NetscapeCookieEntry(
    val domain: String,
    val includeSubdomains: Boolean,
    val path: String,
    val secure: Boolean,
    val expires: Long,
    val name: String,
    val value: String,
) {
    /**
     * Domain, path and name joined by tabs, the same columns netscapeCookieKey reads from a file
     * line (0, 2 and 5), so an entry and an existing line for the same cookie compare equal.
     * Value, expiry and flags are left out, so a changed value replaces the old line.
     */
    val key: String
        get() = listOf(domain, path, name).joinToString(separator = "\t")

    /**
     * Seven tab-separated columns in cookies.txt order, with booleans as uppercase TRUE/FALSE,
     * e.g. example.com, FALSE, /, TRUE, 0, sid, abc.
     */
    fun toFileLine(): String = listOf(
        domain,
        if (includeSubdomains) "TRUE" else "FALSE",
        path,
        if (secure) "TRUE" else "FALSE",
        expires.toString(),
        name,
        value,
    ).joinToString(separator = "\t")
}

/**
 * value is the text to show; cookies is filled only when the posted message was a JSON object.
 */
data class BrowserJavascriptResult(
    val value: String,
    val cookies: Map<String, String>,
)

/**
 * A JSON null gives an empty value, a JSON string gives its unquoted contents, and anything else
 * gives its JSON text. Only an object also fills cookies, one per top-level key:
 * {"sid":"abc","n":1} gives that whole text as value and cookies sid=abc, n=1. If parsing throws,
 * the raw string comes back unchanged with no cookies.
 */
fun decodeBrowserJavascriptResult(rawResult: String): BrowserJavascriptResult {
    return runCatching {
        val element = JsonParser.parseString(rawResult)
        BrowserJavascriptResult(
            value = when {
                element.isJsonNull -> ""
                element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString
                else -> element.toString()
            },
            cookies = if (element.isJsonObject) {
                // Primitives go through asString, so 1 becomes "1" and true becomes "true"; nested
                // objects and arrays are kept as their JSON text.
                element.asJsonObject.entrySet().associate { (key, value) -> key to when {
                    value.isJsonNull -> ""
                    value.isJsonPrimitive -> value.asString
                    else -> value.toString()
                } }
            } else {
                emptyMap()
            },
        )
    }.getOrElse {
        BrowserJavascriptResult(value = rawResult, cookies = emptyMap())
    }
}

/**
 * Turns a Cookie-header string such as "a=1; b=2" into entries for the URL's host. The header
 * carries no path, scope or expiry, so each entry gets path "/", no subdomain flag and expiry 0.
 * secure is true only for an https URL. A URL that URI cannot parse, or one without a host such as
 * about:blank, gives an empty list.
 */
internal fun netscapeCookieEntries(url: String, cookieHeader: String): List<NetscapeCookieEntry> {
    val uri = runCatching { URI(url) }.getOrNull() ?: return emptyList()
    val domain = uri.host?.takeIf { it.isNotBlank() } ?: return emptyList()
    val secure = uri.scheme.equals("https", ignoreCase = true)
    return cookieHeader.split(";").mapNotNull { item ->
        val separator = item.indexOf('=')
        // -1 (no '=') or 0 (an item like "=x") drops the item. Only the first '=' splits, so "
        // tok=a=b" becomes name tok, value a=b.
        if (separator <= 0) {
            return@mapNotNull null
        }
        val name = item.substring(0, separator).trim()
        // Catches names that are only whitespace, e.g. " =x", where the separator is past 0 but
        // the trimmed name is empty.
        if (name.isBlank()) {
            return@mapNotNull null
        }
        NetscapeCookieEntry(
            domain = domain,
            includeSubdomains = false,
            path = "/",
            secure = secure,
            expires = 0,
            name = name,
            value = item.substring(separator + 1).trim(),
        )
    }
}

/**
 * Existing lines keep their order. A cookie line whose key matches a new entry is replaced in
 * place by that entry, and comments, blanks and other cookies pass through as they are. New
 * entries with no matching line are appended at the end, and the text ends with a newline.
 */
internal fun mergeNetscapeCookieFile(existingLines: List<String>, newEntries: List<NetscapeCookieEntry>): String {
    // associateBy keeps the last entry for a repeated key, so an in-place replacement takes the
    // last value given for that cookie.
    val newKeys = newEntries.associateBy { it.key }
    val retainedLines = mutableListOf<String>()
    val replacedKeys = mutableSetOf<String>()
    var hasHeader = false
    existingLines.forEach { line ->
        if (line.startsWith("# Netscape HTTP Cookie File")) {
            hasHeader = true
        }
        val lineKey = netscapeCookieKey(line)
        // Existing lines that repeat the same key are all rewritten with the new entry.
        if (lineKey != null && newKeys.containsKey(lineKey)) {
            retainedLines.add(newKeys.getValue(lineKey).toFileLine())
            replacedKeys.add(lineKey)
        } else {
            retainedLines.add(line)
        }
    }
    // The two header lines are inserted at the top only when no existing line starts with the
    // Netscape header, so a new or empty file gets one.
    if (!hasHeader) {
        retainedLines.add(0, "# Netscape HTTP Cookie File")
        retainedLines.add(1, "# Generated by AutoPie BrowserActivity.")
    }
    // replacedKeys doubles as a seen set. add returns false for a key already replaced above or
    // already appended by an earlier entry, so each cookie is written once.
    newEntries.forEach { entry ->
        if (replacedKeys.add(entry.key)) {
            retainedLines.add(entry.toFileLine())
        }
    }
    return retainedLines.joinToString(separator = "\n", postfix = "\n")
}

/**
 * Returns null for blank lines, any line starting with "#" and lines with fewer than seven tab
 * columns. Such lines never match a new entry and are kept unchanged.
 */
private fun netscapeCookieKey(line: String): String? {
    if (line.isBlank() || line.startsWith("#")) {
        return null
    }
    val parts = line.split("\t")
    if (parts.size < 7) {
        return null
    }
    return listOf(parts[0], parts[2], parts[5]).joinToString(separator = "\t")
}

/**
 * The caller owns the address text, the progress and the WebView, and gets edits, submits and menu
 * picks back through the callbacks. Only the menu's open flag lives here.
 */
@Composable
private fun BrowserScreen(
    commands: List<CommandModel>,
    webView: WebView,
    url: TextFieldValue,
    progress: Int,
    onUrlValueChange: (TextFieldValue) -> Unit,
    onUrlSubmit: (String) -> Unit,
    onCommandClick: (CommandModel) -> Unit,
) {
    var commandMenuExpanded by remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current

    Scaffold(
        bottomBar = {
            Column(
                modifier = Modifier.imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // loadProgress starts at 100, so the bar shows only for values 0 to 99, that is
                // while a page is loading.
                if (progress in 0..<100) {
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                BottomAppBar {
                    OutlinedTextField(
                        value = url,
                        onValueChange = onUrlValueChange,
                        modifier = Modifier.weight(1f)
                        // Select all the text when focus is gained
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused) {
                                // The selection goes back through the callback, so the caller's
                                // state stays the source of truth and typing replaces the whole
                                // URL.
                                onUrlValueChange(url.copy(selection = TextRange(0, url.text.length)))
                            }
                        },
                        textStyle = MaterialTheme.typography.bodyMedium,
                        placeholder = { Text(text = "输入 URL") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Go
                        ),
                        keyboardActions = KeyboardActions(
                            onGo = {
                                onUrlSubmit(url.text)
                                keyboardController?.hide()
                            }
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(15.dp)
                    )

                    // The Box makes the dropdown open anchored to the icon button.
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(
                            onClick = { commandMenuExpanded = true },
                            modifier = Modifier.padding(horizontal = 10.dp),
                            content = {
                                Icon(
                                    painter = painterResource(R.drawable.apps),
                                    contentDescription = "Apps"
                                )
                            })

                        DropdownMenu(
                            expanded = commandMenuExpanded,
                            onDismissRequest = { commandMenuExpanded = false },
                            modifier = Modifier.widthIn(min = 240.dp, max = 340.dp)
                        ) {
                            // A disabled placeholder is shown while the commands are still loading
                            // or when none could be read.
                            if (commands.isEmpty()) {
                                DropdownMenuItem(
                                    text = { Text("暂无命令") },
                                    onClick = {},
                                    enabled = false
                                )
                            } else {
                                // The menu is closed before onCommandClick, so it is already gone
                                // when the command starts.
                                commands.forEach { command ->
                                    DropdownMenuItem(
                                        text = { Text(text = command.name) },
                                        onClick = {
                                            commandMenuExpanded = false
                                            onCommandClick(command)
                                        },
                                        leadingIcon = {
                                            Icon(
                                                painter = painterResource(R.drawable.terminal),
                                                contentDescription = null
                                            )
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }

        }
    ) { innerPadding ->
        AndroidView(
            factory = { webView },
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    paddingValues = innerPadding
                )
        )
    }
}

/**
 * In-app browser: a URL bar, the page with its load progress, and a menu of the commands of
 * commands.json. A command runs on the current page the way the share sheet runs one: its input
 * text is the page URL and its one input file is a Netscape cookies.txt with the page's cookies
 * (merged into the file kept from earlier pages). A command whose script uses
 * AutoPieBridge.postMessage is JavaScript instead: it runs in the page, and what it posts through
 * the bridge is decoded (decodeBrowserJavascriptResult), its cookies added to the file, its value
 * shown.
 */
class BrowserActivity : ComponentActivity() {

    private val jsonService: JsonService by KoinJavaComponent.inject(JsonService::class.java)
    /**
     * Created once in onCreate and handed to AndroidView's factory, so recompositions reuse the
     * same page; onDestroy destroys it.
     */
    private lateinit var webView: WebView
    /**
     * Written on each page start, by loadPage and by the text field. currentPageUrl falls back to
     * it.
     */
    private val addressBar = mutableStateOf(TextFieldValue(""))
    /**
     * Starts at 100 so no progress bar shows before the first load.
     */
    private val loadProgress = mutableIntStateOf(100)
    /**
     * Filled once from commands.json on the IO dispatcher; empty until then.
     */
    private val commands = mutableStateOf<List<CommandModel>>(emptyList())

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CookieManager is process-wide. Accepting cookies lets pages set them so writeCookieFile
        // can read them back with getCookie.
        CookieManager.getInstance().setAcceptCookie(true)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, pageUrl: String?, favicon: Bitmap?) {
                    // Redirects and link clicks also reach here, so the bar follows the page
                    // actually loading.
                    pageUrl?.let { addressBar.value = TextFieldValue(it) }
                }

                override fun onPageFinished(view: WebView?, pageUrl: String?) {
                    // Writes the cookie store to persistent storage once each page finishes.
                    CookieManager.getInstance().flush()
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    loadProgress.intValue = newProgress
                }
            }
            // Injected into every page; messages are only acted on while a bridge command runs.
            addJavascriptInterface(BrowserBridge(), BROWSER_BRIDGE_NAME)
        }

        // Back walks the page history first.
        onBackPressedDispatcher.addCallback(this) {
            // With no history left, the callback disables itself and dispatches again so the next
            // handler, or the default finish, runs.
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }

        (intent?.dataString ?: intent?.getStringExtra("url"))
            ?.takeIf { it.isNotBlank() }
            ?.let { loadPage(it) }

        // Reading the config runs on IO; the assignment happens back on the main thread and
        // recomposes the menu.
        lifecycleScope.launch {
            commands.value = withContext(Dispatchers.IO) { readCommands() }
        }

        setContent {
            AutoPieTheme {
                // The same view model instance is passed to runCommandOnPage through the click
                // lambda, and its currentExtrasDetails drives the extras sheet.
                val shareReceiverViewModel = koinViewModel<ShareReceiverViewModel>()
                // confirmValueChange refuses Hidden, so the sheet state cannot hide itself; the
                // sheet is closed through isShowExtras instead.
                val extrasSheetState = rememberModalBottomSheetState(
                    skipPartiallyExpanded = true,
                    confirmValueChange = { it != SheetValue.Hidden })
                val isShowExtras = remember { mutableStateOf(false) }
                // Re-runs whenever currentExtrasDetails changes; a non-null value shows the sheet
                // and null hides it.
                LaunchedEffect(shareReceiverViewModel.currentExtrasDetails.value) {
                    isShowExtras.value = shareReceiverViewModel.currentExtrasDetails.value != null
                }

                BrowserScreen(
                    commands = commands.value,
                    webView = webView,
                    url = addressBar.value,
                    progress = loadProgress.intValue,
                    onUrlValueChange = { addressBar.value = it },
                    onUrlSubmit = { loadPage(it) },
                    onCommandClick = { runCommandOnPage(shareReceiverViewModel, it) },
                )

                if (isShowExtras.value) {
                    CommandExtrasBottomSheet(sheetState = extrasSheetState, isShow = isShowExtras)
                }
            }
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy.
        webView.destroy()
        super.onDestroy()
    }

    private fun loadPage(input: String) {
        val text = input.trim()
        if (text.isEmpty()) return
        // Text without a scheme is taken as a host name.
        val pageUrl = if (text.contains("://") || text.startsWith("about:")) text else "https://$text"
        addressBar.value = TextFieldValue(pageUrl)
        webView.loadUrl(pageUrl)
    }

    /** The commands of commands.json, each named by its key. */
    private fun readCommands(): List<CommandModel> = try {
        // A null config gives an empty list. Each command's name is replaced by its key in
        // commands.json, and any exception is logged and gives an empty list.
        jsonService.readCommandsConfig()
            ?.let { fromJsonObjectEntries(Gson(), it, CommandModel::class.java).values }
            ?.map { (key, command) -> command.copy(name = key) }
            .orEmpty()
    } catch (e: Exception) {
        Timber.e(e)
        emptyList()
    }

    /**
     * webView.url is null until a page has loaded; until then the typed address text is used.
     */
    private fun currentPageUrl(): String = webView.url ?: addressBar.value.text

    private fun runCommandOnPage(viewModel: ShareReceiverViewModel, command: CommandModel) {
        val pageUrl = currentPageUrl()
        if (pageUrl.isBlank()) {
            Toast.makeText(this, "Open a page first", Toast.LENGTH_SHORT).show()
            return
        }
        if (command.command.usesBrowserBridge()) {
            // Set before the script is evaluated, so a postMessage call made during evaluation
            // already finds it.
            pendingBridgeCommand = command
            // The value the script returns is only logged; what counts is what the script posts
            // through the bridge.
            webView.evaluateJavascript(command.command) { rawResult ->
                Timber.d("Bridge command %s returned %s", command.name, rawResult)
            }
            return
        }
        lifecycleScope.launch {
            // The cookie file is written on IO before the command is prepared, so the file exists
            // when its path is handed over.
            val cookieFile = withContext(Dispatchers.IO) { writeCookieFile(pageUrl, emptyMap()) }
            val inputFiles = listOf(cookieFile.absolutePath)
            // A null from prepareCommand ends the run with no toast.
            val preparedCommand = viewModel.prepareCommand(command) ?: return@launch
            // The extras check and the run use the result of firstStepOrSelf, not the picked
            // command itself.
            val commandToInvoke = firstStepOrSelf(preparedCommand)
            // If required extras are unset, the page URL and cookie file are handed to
            // openCommandExtras and nothing runs here.
            if (commandToInvoke.hasUnsetRequiredExtras()) {
                viewModel.openCommandExtras(commandToInvoke, ShareInputs(inputText = pageUrl, inputFiles = inputFiles))
                return@launch
            }
            viewModel.onCommandClick(
                card = commandToInvoke,
                inputFiles = inputFiles,
                inputText = pageUrl,
                onPostInvoke = {
                    Timber.d("Browser ran %s on %s", commandToInvoke.name, pageUrl)
                }
            )
            // The toast names the picked command, shown after onCommandClick returns.
            Toast.makeText(this@BrowserActivity, "Running ${command.name}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the page's cookies (and extra ones, e.g. from the bridge) into the cookies.txt kept in
     * the cache folder, replacing older lines for the same cookie, and returns the file.
     */
    private fun writeCookieFile(pageUrl: String, extraCookies: Map<String, String>): File {
        // Joins the manager's cookies for the URL with the extra cookies into one header.
        // listOfNotNull drops a missing part, so "a=1" plus {b=2} gives "a=1; b=2", and no cookies
        // at all gives an empty string.
        val cookieHeader = listOfNotNull(
            CookieManager.getInstance().getCookie(pageUrl),
            extraCookies.entries.joinToString("; ") { (name, value) -> "$name=$value" }.takeIf { it.isNotEmpty() }
        ).joinToString("; ")
        // One file in the cache folder for every page and run, so cookies from earlier sites stay
        // in it.
        val file = File(cacheDir, BROWSER_COOKIE_FILE)
        val existingLines = if (file.isFile) file.readLines() else emptyList()
        // The whole file is read and rewritten on every call; both callers run this on
        // Dispatchers.IO.
        file.writeText(mergeNetscapeCookieFile(existingLines, netscapeCookieEntries(pageUrl, cookieHeader)))
        return file
    }

    /**
     * Volatile because postMessage reads it on the WebView's JavaScript bridge thread while
     * runCommandOnPage writes it on the main thread.
     */
    @Volatile
    private var pendingBridgeCommand: CommandModel? = null

    /** The page side of AutoPieBridge: AutoPieBridge.postMessage(value) from the running script. */
    private inner class BrowserBridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            // Messages that arrive before any bridge command has been started are dropped.
            val command = pendingBridgeCommand ?: return
            val result = decodeBrowserJavascriptResult(message)
            // postMessage runs off the main thread, so the work moves to lifecycleScope. There
            // webView.url and the toast are reached on the main thread, and only the file write
            // goes to IO.
            lifecycleScope.launch {
                val pageUrl = currentPageUrl()
                withContext(Dispatchers.IO) { writeCookieFile(pageUrl, result.cookies) }
                Timber.d("Bridge message from %s: %s", command.name, result.value)
                // A blank posted value shows the command's name instead.
                Toast.makeText(this@BrowserActivity, result.value.ifBlank { command.name }, Toast.LENGTH_LONG).show()
            }
        }
    }
}

/**
 * File name inside cacheDir; writeCookieFile returns this file for every page.
 */
private const val BROWSER_COOKIE_FILE = "browser_cookies.txt"
