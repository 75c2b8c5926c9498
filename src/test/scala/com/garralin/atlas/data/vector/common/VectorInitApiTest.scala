/*
 * Checks that after VectorInitApi.init, an EPSG:4490 CRS in longitude-first order renders as
 * single-line WKT that WKT_TO_SRID maps back to 4490, while text that is not a CRS maps to -1.
 */
package com.garralin.atlas.data.vector.common

import com.garralin.atlas.data.vector.common.api.VectorInitApi
import com.garralin.atlas.data.vector.common.crs.{RichCRS, WKT_TO_SRID}
import org.geotools.referencing.CRS
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class VectorInitApiTest {
  @Test
  def initThenOneLineWktGivesItsSrid(): Unit = {
    VectorInitApi.init()
    val wkt = CRS.decode("EPSG:4490", true).toLineWKT()
    assertFalse(wkt.contains("\n"))
    assertEquals(4490, WKT_TO_SRID(wkt))
    assertEquals(-1, WKT_TO_SRID("not a crs"))
  }
}
