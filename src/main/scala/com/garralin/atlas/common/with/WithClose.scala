/*
 * Applies a function to a resource and closes the resource afterwards, even when the function
 * throws. A null resource is passed to the function but not closed.
 */
package com.garralin.atlas.common.`with`

/**
 * 执行完成后关闭资源
 */
object WithClose {
  def apply[C <: AutoCloseable, T](resource: C)(f: C => T): T = {
    try {
      f(resource)
    } finally {
      if (resource != null) resource.close()
    }
  }
}
