/*
 * A single-line search field whose text lives in a caller-owned MutableState, and doSearch runs
 * after every edit, on the keyboard's search action and when the field is cleared. The trailing
 * button clears the field when it holds non-blank text. When the text is blank, it shows a search
 * icon and a tap does nothing.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * doSearch takes no argument, so any query it needs must come from searchQuery, which is written
 * before each doSearch call here.
 */
@Composable
fun SearchBar(searchQuery: MutableState<String>, placeholder: String, doSearch: () -> Unit) {
	// The focus manager is read during composition so the button's click lambda can use it later.
	val focusManager = LocalFocusManager.current;

	OutlinedTextField(
		value = searchQuery.value,
		onValueChange = {
			searchQuery.value = it
			doSearch()
		},
		placeholder = { Text(text = placeholder) },
		trailingIcon = {
			Button(onClick = {
				if (!searchQuery.value.isBlank()) {
					// The empty string is stored before doSearch runs, so the search sees the
					// cleared query rather than the old text.
					searchQuery.value = ""
					doSearch()
					// Dropping focus after clearing leaves the field unfocused.
					focusManager.clearFocus()
				}
			},
				colors = ButtonDefaults.buttonColors(Color.Transparent),
				modifier = Modifier
					.fillMaxHeight()
					.width(60.dp),
				contentPadding = PaddingValues(0.dp)
			) {
				// This uses the same blank check as onClick, so the clear icon appears only when a
				// tap would clear. For example, "  " is blank: the search icon shows and the
				// spaces stay.
				if (!searchQuery.value.isBlank())
					Icon(
						imageVector = Icons.Filled.Clear,
						"Clear Search",
						modifier = Modifier.size(25.dp),
						tint = MaterialTheme.colorScheme.onSurface
					)
				else
					Icon(
						imageVector = Icons.Filled.Search,
						"Search",
						modifier = Modifier.size(25.dp),
						tint = MaterialTheme.colorScheme.onSurface
					)
			}
		},
		modifier = Modifier.fillMaxWidth(),
		keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
		keyboardActions = KeyboardActions(onSearch = { doSearch() }),
		singleLine = true,
		shape = RoundedCornerShape(15.dp),
		colors = OutlinedTextFieldDefaults.colors().copy(unfocusedIndicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.75f))
	)
}
