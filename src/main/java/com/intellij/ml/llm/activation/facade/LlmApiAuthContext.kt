package com.intellij.ml.llm.activation.facade

import com.intellij.ml.llm.activation.data.model.SimpleHttpHeaders

/** The signed-in user's LLM API base URL and auth headers. */
data class LlmApiAuthContext(
  val baseUrl: String,
  val authHeaders: SimpleHttpHeaders,
)
