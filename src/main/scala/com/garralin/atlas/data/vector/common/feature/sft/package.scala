/*
 * Defines user-data keys for count, range, geometry type, dimension and CRS. It also adds typed
 * accessors that store these values in a feature type's user data.
 */
package com.garralin.atlas.data.vector.common.feature

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKTReader
import org.opengis.feature.simple.SimpleFeatureType

package object sft {

  /**
   * 通用的用户数据键
   */
  object commonOpt {
    val COUNT = "atlas.count"
    val GEOMETRY_TYPE = "atlas.geometry.type"
    val GEOMETRY_DIMENSION = "atlas.geometry.dimension"
  }

  /**
   * 空间相关的用户数据键
   */
  object spatialOpt {
    val RANGE = "atlas.range"
    val SELECT_RANGE = "atlas.select.range"
    val CRS_CORD = "atlas.crs.cord"
  }

  /**
   * 数量、范围、几何类型与维度保存在用户数据中；从字符串还原的结构中它们是字符串
   */
  implicit class RichSimpleFeatureType(sft: SimpleFeatureType) {
    /**
     * An absent key and a null value both give None.
     */
    private def get(key: String): Option[AnyRef] = Option(sft.getUserData.get(key))

    /**
     * Parses via toString, so both the boxed Long set here and a string restored from a spec work.
     * A non-numeric value throws NumberFormatException.
     */
    def getCount: Option[Long] = get(commonOpt.COUNT).map(_.toString.toLong)

    def setCount(count: Long): Unit = sft.getUserData.put(commonOpt.COUNT, Long.box(count))

    /**
     * A stored Geometry is returned as is. Any other value is read as WKT text.
     */
    def getRange: Option[Geometry] = get(spatialOpt.RANGE).map {
      case g: Geometry => g
      case wkt => new WKTReader().read(wkt.toString)
    }

    def setRange(range: Geometry): Unit = sft.getUserData.put(spatialOpt.RANGE, range)

    /**
     * Values outside -128..127 fail the Byte parse.
     */
    def getGeometryType: Option[Byte] = get(commonOpt.GEOMETRY_TYPE).map(_.toString.toByte)

    def setGeometryType(geometryType: Byte): Unit = sft.getUserData.put(commonOpt.GEOMETRY_TYPE, Byte.box(geometryType))

    def getGeometryDimension: Option[Int] = get(commonOpt.GEOMETRY_DIMENSION).map(_.toString.toInt)

    def setGeometryDimension(dimension: Int): Unit = sft.getUserData.put(commonOpt.GEOMETRY_DIMENSION, Int.box(dimension))
  }
}
