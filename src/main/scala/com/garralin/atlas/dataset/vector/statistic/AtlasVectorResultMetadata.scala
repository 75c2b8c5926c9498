/*
 * Holds the result of a vector write: a success flag, the extent, the feature count, the geometry
 * dimension and a one-byte geometry class. Companion helpers classify a geometry and fold classes
 * together.
 */
package com.garralin.atlas.dataset.vector.statistic

import com.garralin.atlas.data.common.dataset.AtlasResultMetadata
import org.locationtech.jts.geom.{Envelope, Geometry, Lineal, Polygonal, Puntal}

/**
 * 矢量写入结果：是否成功、范围、数量、几何维度与几何类别
 */
case class AtlasVectorResultMetadata(private val isSuccess: Boolean,
                                     private val range: Envelope,
                                     private val total: Long,
                                     private val geometryDimension: Int,
                                     private val geometryClass: Byte) extends AtlasResultMetadata {
  def envelope(): Envelope = range

  def count(): Long = total

  def dimension(): Int = geometryDimension

  def geoByte(): Byte = geometryClass
}

object AtlasVectorResultMetadata {
  /**
   * Starting value for merging: success, a null envelope, a count of zero, dimension -1 and class
   * 0, meaning no class yet.
   */
  def getInitMetadata: AtlasVectorResultMetadata = AtlasVectorResultMetadata(true, new Envelope(), 0, -1, 0)

  /**
   * 几何类别：1 点，2 线，3 面，0 未知
   */
  def getGeoType(geometry: Geometry): Byte = geometry match {
    case _: Puntal => 1
    case _: Lineal => 2
    case _: Polygonal => 3
    case _ => 0
  }

  /**
   * 合并几何类别：尚无类别(0)时取新类别，类别不同则为0
   */
  def mergeGeometryClass(geoType: Byte, mergedType: Byte): Byte =
    // For example, geoType 2 with merged 0 gives 2, with merged 2 gives 2, and with merged 1 gives
    // 0.
    if (mergedType == 0 || mergedType == geoType) geoType else 0
}
