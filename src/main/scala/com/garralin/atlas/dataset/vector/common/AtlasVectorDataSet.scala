/*
 * Defines the partition-id parameter key and an implicit reader that returns it, or None when it
 * is unset.
 */
package com.garralin.atlas.dataset.vector.common

object AtlasVectorDataSet {
  val PARTITION_ID = "atlas.dataset.partition.id"

  implicit class RichAtlasVectorDataSetParams(params: Map[String, String]) {
    def getPartitionId: Option[String] = params.get(PARTITION_ID)
  }
}
