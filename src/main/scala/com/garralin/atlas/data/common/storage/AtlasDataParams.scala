/*
 * Keys for data URL and partition settings, plus getDataUrl on a parameter map, which returns null
 * when no URL is set.
 */
package com.garralin.atlas.data.common.storage

object AtlasDataParams {
  val DATA_URL = "atlas.data.url"
  val ATLAS_PARTITION_MODE = "atlas.partition.mode"
  val ATLAS_PARTITION_PARAMS = "atlas.partition.params"

  implicit class RichDataParams(params: Map[String, String]) {
    def getDataUrl: String = params.getOrElse(DATA_URL, null)
  }
}
