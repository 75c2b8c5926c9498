/*
 * Renders a geometry as WKT with a new default JTS writer on each call.
 */
package com.garralin.atlas.data.vector.common.wkt

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKTWriter

object WktUtils {
  def write(geometry: Geometry): String = new WKTWriter().write(geometry)
}
