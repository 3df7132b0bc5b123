package com.sollevan.autopieapp.domain.model

/**
 * A file a router uploads as multipart form data: its bytes and its name without extension.
 */
class FileUploadGenericDto(
    val bytes: ByteArray,
    val fileName: String = "",
)
