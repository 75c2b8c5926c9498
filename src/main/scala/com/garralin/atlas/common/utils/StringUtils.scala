/*
 * Returns name when it is unused, otherwise the first free numeric suffix. For example, "a" with
 * names ["a", "a_1"] gives "a_2".
 */
package com.garralin.atlas.common.utils

object StringUtils {
  /**
   * 获取不在names中的唯一名称：name本身，或name加数字后缀
   */
  def getUniqueStringFromSeq(name: String, names: Seq[String]): String = {
    if (!names.contains(name)) {
      name
    } else {
      Iterator.from(1).map(i => s"${name}_$i").find(!names.contains(_)).get
    }
  }
}
