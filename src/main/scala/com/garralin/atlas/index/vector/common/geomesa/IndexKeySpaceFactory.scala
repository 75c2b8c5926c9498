/*
 * Defines the row-key contract a spatial index supplies, which is pre-split points plus a key per
 * feature. The factory picks the implementation from the atlas.index.spatial parameter and uses
 * XZ2 when that parameter is absent.
 */
package com.garralin.atlas.index.vector.common.geomesa

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.vector.common.geomesa.xz2.XZ2IndexKeySpaceFactory
import org.opengis.feature.simple.SimpleFeature

/**
 * 行键空间：预分区与要素的行键
 */
trait KeyIndexSpace {
  def getSplits(): Seq[Array[Byte]]

  def getIndexKey(sf: SimpleFeature): Array[Byte]
}

/**
 * 按空间索引类型创建行键空间，缺省为XZ2
 */
case class IndexKeySpaceFactory(params: Map[String, String]) {
  def createKeyIndexSpace(avs: AtlasVectorSchema, createParams: Map[String, String]): KeyIndexSpace =
    // Only xz2 is accepted, and any other value throws NotSupportException. The index type is read
    // from the factory params, while createParams are passed on to the chosen factory.
    params.getOrElse(IndexKeySpaceFactory.SPATIAL_KEY, XZ2IndexKeySpaceFactory.NAME) match {
      case XZ2IndexKeySpaceFactory.NAME => XZ2IndexKeySpaceFactory.createKeyIndexSpace(avs, createParams)
      case v => throw NotSupportException(s"不支持当前空间索引类型:$v")
    }
}

object IndexKeySpaceFactory {
  //空间索引类型
  val SPATIAL_KEY = "atlas.index.spatial"
}
