/*
 * Visitor that appends polygons to a shared buffer after dropping small holes, with the precision
 * model setting the area threshold. Non-polygons are logged and skipped, and empty polygons or
 * those with three or fewer points are dropped silently.
 */
package com.garralin.atlas.data.vector.common.geom.visitor

import com.garralin.atlas.data.vector.common.geom.GeometryVisitor
import org.locationtech.jts.geom.{Geometry, GeometryFactory, LinearRing, Polygon, PrecisionModel}
import org.slf4j.LoggerFactory

import scala.collection.mutable

/**
  * 提出面状几何图形通过过滤小于阈值的岛屿
  */
class PolygonAddVisitor(polygons:mutable.Buffer[Geometry],pm: PrecisionModel) extends GeometryVisitor{
  private val logger = LoggerFactory.getLogger(this.getClass)
  private val gf = new GeometryFactory()

  /**
   * Area of one grid cell: scale 100 gives side 0.01 and limit 0.0001, while a floating model
   * gives 0, so only zero-area holes fail the test.
   */
  private val limit = if(!pm.isFloating) {
    math.pow(1/pm.getScale, 2)   // 容差值
  }else{
    0
  }

  /**
    * 具体操作逻辑
    *
    * @param geometry 图形
    */
  override def visitor(geometry: Geometry): Unit = {
    geometry match {
      case polygon:Polygon =>
        if(!polygon.isEmpty && polygon.getNumPoints > 3){  //符合条件的面
          val interiorRings = mutable.Buffer[LinearRing]()
          var isRebuild = false
          if(polygon.getNumInteriorRing > 0){
            var n = polygon.getNumInteriorRing
            var i = 0
            while(i < n){
              val interiorRing = polygon.getInteriorRingN(i)
              val numPoints = interiorRing.getNumPoints
              // Holes of three or fewer points are dropped, holes of 4 to 20 points are dropped
              // when their area is at most limit, and larger holes are kept untested.
              if(numPoints <= 3){  //不构成面
                isRebuild = true
              }else if(numPoints <= 20){
                if(gf.createPolygon(interiorRing).getArea <= limit) { //面积小于一个像元
                  isRebuild = true
                }else{
                  interiorRings.append(interiorRing)
                }
              }else{
                interiorRings.append(interiorRing)
              }
              i += 1
            }
          }

          // The polygon is rebuilt only when a hole was dropped, using this visitor's default
          // factory rather than the input's; otherwise the original instance is appended.
          if(isRebuild)
            polygons.append(gf.createPolygon(polygon.getExteriorRing,interiorRings.toArray))
          else
            polygons.append(polygon)

        }
      case _ => logger.warn("无法添加当前图斑到结果中!")
    }
  }

}

object PolygonAddVisitor{
  def apply(polygons:mutable.Buffer[Geometry],pm: PrecisionModel): PolygonAddVisitor
  = new PolygonAddVisitor(polygons, pm)
}
