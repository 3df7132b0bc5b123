package com.sollevan.autopieapp.data

data class ExecAndCommand(
    val type: ExecType,
    val executable: String,
    val command: String,
)
