// Stand-in for the Mellum client SDK's models.
package cloud.jetbrains.ml.mellum.client.model

/** A code completion request. */
class CodeCompleteApiRequestV3 {
  /** Builds a request. */
  class Builder {
    var prefix = ""
  }
}

/** One completion. */
class CodeCompleteApiResponseV4(val text: String)
