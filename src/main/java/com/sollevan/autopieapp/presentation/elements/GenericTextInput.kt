/*
 * Provides Compose form pieces: labelled text fields, a masked password field, a labelled switch
 * row, and icon buttons that open the system document, multi-document and folder pickers. Each
 * text field draws an optional title and subtitle above an OutlinedTextField bound to a
 * caller-owned MutableState<String>. On each edit the field writes that state first and then calls
 * onValueChange. The picker buttons turn each returned URI into a path through Utils, relative or
 * absolute per useRelativePaths, and pass on only the paths that resolve.
 * GenericTextAndSelectorFormField joins the two by placing MultiFilePicker in its field, so picked
 * paths overwrite the same state the user types into.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.R
import com.sollevan.utils.Utils
import timber.log.Timber

/**
 * Lays out an optional title, subtitle and extra content above the text field, all stacked
 * vertically. The caller's modifier is chained after fillMaxWidth rather than replacing it.
 * minLines defaults from singleLine, which is declared earlier: 1 for single-line and 2 otherwise.
 */
@Composable
fun GenericTextFormField(
    state: MutableState<String>,
    title: String,
    subtitle: String? = null,
    placeholder: String? = null,
    maxLines : Int? = null,
    singleLine: Boolean = true,
    isError: Boolean = false,
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    trailingIcon: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    minLines : Int = if(singleLine) 1 else 2
) {
    Column {
        // A blank title skips both the text and its 3dp spacer, so a field without a title sits
        // 10dp below whatever precedes it.
        if (title.isNotBlank()) {
            Text(
                text = title,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(3.dp))
        }
        // The subtitle must be non-null and non-blank; the string "   " hides it just like null
        // does.
        if (subtitle != null && subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
        // The content slot sits between the subtitle and the field and gets its own 8dp gap, added
        // only when content is given.
        if (content != null) {
            Spacer(modifier = Modifier.height(8.dp))
            content()
        }
        Spacer(modifier = Modifier.height(10.dp))
        // When maxLines is null, it becomes 1 for a single-line field and Int.MAX_VALUE otherwise.
        // For example, singleLine = false with no maxLines gives minLines 2 and no upper limit.
        // Only the unfocused outline colour is changed: the primary colour at 75% alpha.
        OutlinedTextField(
            value = state.value,
            onValueChange = {
                state.value = it
                onValueChange(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .then(modifier),
            placeholder = {
                if(placeholder != null) Text(text = placeholder)
            },
            trailingIcon = trailingIcon,
            isError = isError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = singleLine,
            maxLines = maxLines ?: if (singleLine) 1 else Int.MAX_VALUE,
            minLines = minLines,
            shape = RoundedCornerShape(15.dp),
            colors = OutlinedTextFieldDefaults.colors().copy(
                unfocusedIndicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.75f),
            )
        )
    }
}
// The file picker trailing icon is only shown on API 29 and above
@Composable
fun GenericTextAndSelectorFormField(
    state: MutableState<String>,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    placeholder: String? = null,
    maxLines : Int? = null,
    singleLine: Boolean = true,
    isError: Boolean = false,
    useRelativePaths: Boolean = false,
    onValueChange: (String) -> Unit = {},
) {
    // Differs from GenericTextFormField in its line limits. A null maxLines always becomes
    // Int.MAX_VALUE, whatever singleLine is, and minLines is fixed at 2. It has no content slot,
    // and its trailing icon is fixed to the picker.
    Column {
        if (title.isNotBlank()) {
            Text(
                text = title,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(3.dp))
        }
        if (subtitle != null && subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The field stays editable by hand, so the state can hold typed text, picked paths, or a
        // mix if the user edits after picking.
        OutlinedTextField(
            value = state.value,
            onValueChange = {
                state.value = it
                onValueChange(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .then(modifier),
            placeholder = {
                if(placeholder != null) Text(text = placeholder)
            },
            trailingIcon = {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // Each pick overwrites the field with the resolved paths joined by "," (two
                    // picks give "a,b"). It writes state directly, so onValueChange is not called
                    // for picked files. A dismissed picker, or picks that all fail to resolve,
                    // yield an empty list, which leaves the field as it was.
                    MultiFilePicker(
                        useRelativePaths = useRelativePaths,
                        onFilesPicked = { pickedList -> 
                            if (pickedList.isNotEmpty()) state.value = pickedList.joinToString(",") 
                        }
                    )
                }
            },
            isError = isError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = singleLine,
            maxLines = maxLines ?: Int.MAX_VALUE,
            minLines = 2,
            shape = RoundedCornerShape(15.dp),
            colors = OutlinedTextFieldDefaults.colors().copy(
                unfocusedIndicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.75f),
            )
        )
    }
}


@Composable
fun MultiFilePicker(
    useRelativePaths: Boolean = false,
    mimeType: String = "*/*",
    onFilesPicked: (List<String>) -> Unit
) {
    val context = LocalContext.current
    // The fallback is computed once per composition and captured by the click handler, so the
    // launch below always gets a non-blank type.
    val safeMimeType = if (mimeType.isNotBlank()) mimeType else "*/*"
    
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        Timber.tag("UriResolver").d("Multi-file picker returned %d URI(s): %s", uris.size, uris)
        // Paths keep the order of the returned URIs. A URI that does not resolve is skipped, so
        // three picks with one failure give a two-element list.
        val paths = mutableListOf<String>()
        for (uri in uris) {
            Timber.tag("UriResolver").d(
                "Processing selected URI: uri=%s mimeType=%s useRelativePaths=%s",
                uri,
                context.contentResolver.getType(uri),
                useRelativePaths
            )
            // The flag is read at result time, from the value captured when this result callback
            // was built.
            val path = if (useRelativePaths) {
                Utils.getRelativePathFromUri(context, uri)
            } else {
                Utils.getAbsolutePathFromUri(context, uri)
            }
            Timber.tag("UriResolver").d("Multi-file picker resolved URI: uri=%s path=%s", uri, path)
            if (path != null) {
                paths.add(path)
            }
        }
        Timber.tag("UriResolver").d("Multi-file picker final paths: %s", paths)
        // Called on every result, including an empty list when nothing is picked or nothing
        // resolves. Callers must therefore treat an empty list as "no change", as
        // GenericTextAndSelectorFormField does.
        onFilesPicked(paths)
    }
    remember { launcher }

    IconButton(
        onClick = {
            Timber.tag("UriResolver").d(
                "Launching multi-file picker with MIME type: %s",
                safeMimeType
            )
            launcher.launch(arrayOf(safeMimeType))
        }
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_attach_24),
            contentDescription = "Attach files"
        )
    }
}

@Composable
fun SingleFilePicker(
    useRelativePaths: Boolean = false,
    mimeType: String = "*/*",
    onFilePicked: (String) -> Unit
) {
    val context = LocalContext.current
    val safeMimeType = if (mimeType.isNotBlank()) mimeType else "*/*"
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        Timber.tag("UriResolver").d(
            "Single-file picker returned URI: uri=%s mimeType=%s useRelativePaths=%s",
            uri,
            uri?.let(context.contentResolver::getType),
            useRelativePaths
        )
        // A null URI means the picker was dismissed. In that case and when resolution fails,
        // onFilePicked is not called at all.
        if (uri != null) {
            // Relative or absolute resolution follows useRelativePaths, the same choice the
            // multi-file picker makes for each URI.
            val path = if (useRelativePaths) {
                Utils.getRelativePathFromUri(context, uri)
            } else {
                Utils.getAbsolutePathFromUri(context, uri)
            }
            Timber.tag("UriResolver").d("Single-file picker resolved URI: uri=%s path=%s", uri, path)
            // An unresolved URI only produces a warning log. The caller gets no signal, so its
            // field keeps its previous value.
            if (path != null) {
                onFilePicked(path)
            } else {
                Timber.tag("UriResolver").w("Single-file picker dropped unresolved URI: %s", uri)
            }
        } else {
            Timber.tag("UriResolver").w("Single-file picker was dismissed without a URI")
        }
    }
    remember { launcher }
    IconButton(
        onClick = {
            Timber.tag("UriResolver").d(
                "Launching single-file picker with MIME type: %s",
                safeMimeType
            )
            launcher.launch(arrayOf(safeMimeType))
        }
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_attach_24),
            contentDescription = "Attach files"
        )
    }
}

/**
 * Lets the user choose a directory through the document-tree contract. The returned tree URI goes
 * through the same Utils resolution as single files. The callback runs only for a non-null URI
 * that resolves to a path.
 */
@Composable
fun FolderPicker(
    useRelativePaths: Boolean = false,
    onFolderPicked: (String) -> Unit
) {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        Timber.tag("UriResolver").d(
            "Folder picker returned URI: uri=%s useRelativePaths=%s",
            uri,
            useRelativePaths
        )
        // A null URI means the folder picker closed without a choice; this is logged and no
        // callback is made.
        if (uri != null) {
            val path = if (useRelativePaths) {
                Utils.getRelativePathFromUri(context, uri)
            } else {
                Utils.getAbsolutePathFromUri(context, uri)
            }
            Timber.tag("UriResolver").d("Folder picker resolved URI: uri=%s path=%s", uri, path)
            if (path != null) {
                onFolderPicked(path)
            } else {
                Timber.tag("UriResolver").w("Folder picker dropped unresolved URI: %s", uri)
            }
        } else {
            Timber.tag("UriResolver").w("Folder picker was dismissed without a URI")
        }
    }
    
    IconButton(
        onClick = {
            Timber.tag("UriResolver").d("Launching folder picker")
            launcher.launch(null)
        }
    ) {
        Icon(
            imageVector = Icons.Rounded.Folder,
            contentDescription = "Select folder"
        )
    }
}

/**
 * Overload chosen when the subtitle is an AnnotatedString, so styled spans can be shown. Here the
 * subtitle is required, and only blankness hides it. There is no trailing icon or content slot,
 * minLines is fixed at 2, and a null maxLines becomes Int.MAX_VALUE.
 */
@Composable
fun GenericTextFormField(
    state: MutableState<String>,
    title: String,
    subtitle: AnnotatedString,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    maxLines : Int? = null,
    singleLine: Boolean = true,
    isError: Boolean = false,
    onValueChange: (String) -> Unit = {},
) {
    Column {
        if (title.isNotBlank()) {
            Text(
                text = title,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(3.dp))
        }
        // AnnotatedString is a CharSequence, so isNotBlank checks only its text and ignores its
        // styles.
        if (subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        OutlinedTextField(
            value = state.value,
            onValueChange = {
                state.value = it
                onValueChange(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .then(modifier),
            placeholder = {
                if(placeholder != null) Text(text = placeholder)
            },
            isError = isError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = singleLine,
            maxLines = maxLines ?: Int.MAX_VALUE,
            minLines = 2,
            shape = RoundedCornerShape(15.dp),
            colors = OutlinedTextFieldDefaults.colors().copy(
                unfocusedIndicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.75f),
            )
        )
    }
}

/**
 * Shows a label and a Switch on one row, pushed to opposite ends by SpaceBetween. The caller's
 * modifier controls the row width, so the spread only shows if that modifier gives the row room.
 */
@Composable
fun GenericFormSwitch(
    text: String,
    switchState: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    onChange: (Boolean) -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            fontSize = 16.4.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The switch reads switchState but never writes it. onChange must set switchState.value,
        // or the switch snaps back to its old position on the next recomposition.
        Switch(
            checked = switchState.value,
            onCheckedChange = { onChange(it) }
        )
    }
}

/**
 * Same layout and line-limit rules as the String-subtitle GenericTextFormField. The difference is
 * that every character is drawn as mask and the password keyboard type is requested.
 */
@Composable
fun PasswordFormField(
    state: MutableState<String>,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    placeholder: String? = null,
    maxLines: Int? = null,
    singleLine: Boolean = true,
    isError: Boolean = false,
    onValueChange: (String) -> Unit = {},
    trailingIcon: (@Composable () -> Unit)? = null,
    mask: Char = '⬤', // Large filled circle as the masking character
    minLines: Int = if (singleLine) 1 else 2
) {
    Column {
        if (title.isNotBlank()) {
            Text(
                text = title,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(3.dp))
        }
        if (subtitle != null && subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The masking is visual only. state.value and onValueChange receive the real typed text,
        // not the mask characters.
        OutlinedTextField(
            value = state.value,
            onValueChange = {
                state.value = it
                onValueChange(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .then(modifier),
            placeholder = {
                if (placeholder != null) Text(text = placeholder)
            },
            trailingIcon = trailingIcon,
            isError = isError,
            visualTransformation = PasswordVisualTransformation(mask),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = singleLine,
            maxLines = maxLines ?: if (singleLine) 1 else Int.MAX_VALUE,
            minLines = minLines,
            shape = RoundedCornerShape(15.dp),
            colors = OutlinedTextFieldDefaults.colors().copy(
                unfocusedIndicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.75f),
            )
        )
    }
}
