/*
 * Produces a random UUID as 32 hex characters, with the hyphens removed.
 */
package com.garralin.atlas.common.utils

import java.util.UUID

object UUIDUtils {
  def getUUID: String = UUID.randomUUID().toString.replace("-", "")
}
