/*
 * Closes an AutoCloseable without throwing. apply returns any non-fatal close failure as an
 * Option, and raise rethrows it.
 */
package com.garralin.atlas.common.io

import scala.util.control.NonFatal

/**
 * 静默关闭资源
 */
object CloseQuietly {
  /**
   * 关闭资源，关闭时的错误以Option返回
   */
  def apply(closeable: AutoCloseable): Option[Throwable] = {
    try {
      if (closeable != null) closeable.close()
      None
    } catch {
      // NonFatal lets fatal errors such as OutOfMemoryError propagate instead of returning them; a
      // null resource yields None.
      case NonFatal(e) => Some(e)
    }
  }

  /**
   * 关闭资源，关闭时的错误重新抛出
   */
  def raise(closeable: AutoCloseable): Unit = apply(closeable).foreach(e => throw e)
}
