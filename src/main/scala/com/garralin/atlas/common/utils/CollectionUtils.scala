/*
 * Null-safe emptiness check that treats a null array as empty.
 */
package com.garralin.atlas.common.utils

object CollectionUtils {
  def nonEmpty[T](array: Array[T]): Boolean = array != null && array.nonEmpty
}
