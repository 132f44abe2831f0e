package com.intellij.ml.llm.activation.data.model

/** HTTP header values by name. */
typealias SimpleHttpHeaders = Map<String, String>
