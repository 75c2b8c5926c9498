/*
 * Visitor that appends each Point it receives to the caller's shared buffer and logs a warning for
 * any other geometry, leaving the buffer unchanged; the companion apply is shorthand for the
 * constructor.
 */
package com.garralin.atlas.data.vector.common.geom.visitor

import com.garralin.atlas.data.vector.common.geom.GeometryVisitor
import org.locationtech.jts.geom.{Geometry, Point}
import org.slf4j.LoggerFactory

import scala.collection.mutable

class PointAddVisitor(points:mutable.Buffer[Geometry]) extends GeometryVisitor{
  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
    * 具体操作逻辑
    *
    * @param geometry 图形
    */
  override def visitor(geometry: Geometry): Unit = {
    geometry match {
      case point:Point=> points.append(point)
      case _ => logger.warn("无法添加当前图斑到结果中!")
    }
  }
}

object PointAddVisitor{
  def apply(points:mutable.Buffer[Geometry]): PointAddVisitor
  = new PointAddVisitor(points)
}
