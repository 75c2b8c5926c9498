/*
 * Decodes EPSG:4490 into a GeoTools CRS, renders it as one-line WKT and passes that to
 * WKT_TO_SRID.
 */
package com.garralin.atlas.data.vector.common.api

import com.garralin.atlas.data.vector.common.crs.{RichCRS, WKT_TO_SRID}
import org.geotools.referencing.CRS

object VectorInitApi {
  /**
   * Init vector api
   */
  def init(): Unit = {
    // The true flag makes GeoTools use longitude-first axis order.
    val c = CRS.decode(s"EPSG:4490", true)
    val wkt = RichCRS(c).toLineWKT()
    WKT_TO_SRID(wkt)
  }
}
