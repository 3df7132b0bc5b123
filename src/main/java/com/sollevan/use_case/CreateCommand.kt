package com.sollevan.use_case

import java.text.Normalizer
import java.util.Locale

// Builds a slug-style local id from a command name, stripping accents and non-alphanumerics.
fun localCommandId(commandName: String): String = "local." +
    Normalizer.normalize(commandName.trim(), Normalizer.Form.NFKD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)
        .replace("[^a-z0-9]+".toRegex(), "-")
        .trim('-')
        .ifBlank { "command" }
