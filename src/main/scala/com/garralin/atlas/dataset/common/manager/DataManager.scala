/*
 * Gives the user-data key and the values marking a schema as vector or plain data.
 */
package com.garralin.atlas.dataset.common.manager

object DataManager {
  val DATA_TYPE = "atlas.data.type"

  object DataType {
    val VECTOR = "VECTOR"
    val NORMAL = "NORMAL"
  }
}
