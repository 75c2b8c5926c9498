package com.garralin.atlas.index.vector.common.geomesa

object IndexKeySpaceFactory {
  //空间索引类型
  val SPATIAL_KEY = "atlas.index.spatial"
}
