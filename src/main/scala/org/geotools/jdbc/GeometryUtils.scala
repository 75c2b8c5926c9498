/*
 * Replaces a geometry that implements GeoTools CurvedGeometry with its linearized form and returns
 * any other geometry unchanged; the crs argument is not consulted.
 */
package org.geotools.jdbc

import org.geotools.geometry.jts.CurvedGeometry
import org.locationtech.jts.geom.Geometry
import org.opengis.referencing.crs.CoordinateReferenceSystem

object GeometryUtils {
  /**
   * 曲线几何转为折线几何，其他几何原样返回
   */
  def getLinearizeIfHasCurved(geometry: Geometry, crs: CoordinateReferenceSystem): Geometry = geometry match {
    case curved: CurvedGeometry[_] => curved.linearize().asInstanceOf[Geometry]
    case _ => geometry
  }
}
