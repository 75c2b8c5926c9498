/*
 * Caller-side data set contract used by write DAOs: it splits into per-partition parameter maps
 * and clears its staged data, plus a serializable write-result marker.
 */
package com.garralin.atlas.data.common.dataset

/**
 * 调用方交给写入接口的数据集
 */
trait AtlasDataSet[Q, R, T] {
  /**
   * 每个分区一个参数map，包含分区id
   */
  def partition(params: Map[String, String], partitionNum: Int): Seq[Map[String, String]]

  /**
   * 清空临时数据
   */
  def clearTempData(): Unit
}

/**
 * 写入结果元数据
 */
trait AtlasResultMetadata extends Serializable

object AtlasDataSetProvider {
  /**
   * Parameter key for a preferred partition count.
   */
  val PREFER_PARTITION_NUM = "atlas.dataset.prefer.partition.num"
}
