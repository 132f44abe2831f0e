// Stand-in for the IDE platform's registry: a key is read from the system property of its name.
package com.intellij.openapi.util.registry

/** Registry keys. */
object Registry {
  fun `is`(key: String, defaultValue: Boolean) = System.getProperty(key)?.toBoolean() ?: defaultValue
}
