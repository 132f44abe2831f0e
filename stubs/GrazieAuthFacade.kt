// Stand-in for the account sign-in, not rebuilt.
package com.intellij.ml.llm.grazie.auth

import com.intellij.ml.llm.activation.facade.LlmApiAuthContext

/** The signed-in user's auth context. */
object GrazieAuthFacade {
  var authContext: LlmApiAuthContext? = null

  fun getInstance() = this

  fun currentGrazieApiAuth() = authContext
}
