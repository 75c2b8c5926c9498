/*
 * Walks a geometry depth-first and hands every non-collection part to the visitor.
 */
package com.garralin.atlas.data.vector.common.geom

import org.locationtech.jts.geom.{Geometry, GeometryCollection}

object VisitGeometry {
  /**
   * 访问几何的每个单一部分，集合逐层展开
   */
  def visitorGeometry(geometry: Geometry, visitor: GeometryVisitor): Unit = geometry match {
    // Multi geometries are GeometryCollection subclasses, so a MultiPolygon is split into polygons
    // and nested collections recurse.
    case collection: GeometryCollection =>
      (0 until collection.getNumGeometries).foreach(n => visitorGeometry(collection.getGeometryN(n), visitor))
    case _ => visitor.visitor(geometry)
  }
}
