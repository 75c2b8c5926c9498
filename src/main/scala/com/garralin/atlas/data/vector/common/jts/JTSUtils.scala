/*
 * Unions a sequence of JTS geometries in one pass with UnaryUnionOp.
 */
package com.garralin.atlas.data.vector.common.jts

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.operation.union.UnaryUnionOp

import scala.collection.JavaConverters._

object JTSUtils {
  /**
   * An empty sequence gives null.
   */
  def toUnionGeometry(geometries: Seq[Geometry]): Geometry = UnaryUnionOp.union(geometries.asJava)
}
