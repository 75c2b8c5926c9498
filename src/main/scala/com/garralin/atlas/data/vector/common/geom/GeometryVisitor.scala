package com.garralin.atlas.data.vector.common.geom

import org.locationtech.jts.geom.Geometry

/**
 * 几何访问者
 */
trait GeometryVisitor {
  /**
   * 具体操作逻辑
   *
   * @param geometry 图形
   */
  def visitor(geometry: Geometry): Unit
}
