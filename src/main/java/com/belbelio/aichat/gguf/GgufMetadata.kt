package com.belbelio.aichat.gguf

/**
 * What the key/value section of a GGUF file says about its model.
 */
data class GgufMetadata(
    val basic: BasicInfo,
    /** Null when the file names no general.architecture. */
    val architecture: ArchitectureInfo?
) {
    data class BasicInfo(
        /** general.uuid */
        val uuid: String?,
        /** general.name */
        val name: String?,
        /** general.size_label, e.g. "7B" */
        val sizeLabel: String?
    )

    data class ArchitectureInfo(
        /** general.architecture, e.g. "llama" */
        val architecture: String
    )
}
