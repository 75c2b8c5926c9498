/*
 * Adds coordinate reference system helpers: a single-line WKT rendering, and EPSG code lookups
 * that return -1 instead of throwing.
 */
package com.garralin.atlas.data.vector.common

import org.geotools.referencing.CRS
import org.geotools.referencing.wkt.Formattable
import org.opengis.referencing.crs.CoordinateReferenceSystem

import scala.util.Try

package object crs {

  /**
   * 单行WKT
   */
  implicit class RichCRS(crs: CoordinateReferenceSystem) {
    /**
     * Formattable systems print WKT with indentation 0, which gives one line. For other
     * implementations, line breaks and the whitespace around them are stripped.
     */
    def toLineWKT(): String = crs match {
      case f: Formattable => f.toWKT(0)
      case _ => crs.toWKT.replaceAll("\\s*[\\r\\n]+\\s*", "")
    }
  }

  /**
   * WKT对应的EPSG编码，无法识别时为-1
   */
  object WKT_TO_SRID {
    def apply(wkt: String): Int = Try(FIND_SRID(CRS.parseWKT(wkt))).getOrElse(-1)
  }

  /**
   * 坐标系对应的EPSG编码，无法识别时为-1
   */
  object FIND_SRID {
    def apply(crs: CoordinateReferenceSystem): Int =
      // Uses a full-scan lookup. A null crs, a null code or any lookup exception all become -1.
      if (crs == null) -1 else Try(Option(CRS.lookupEpsgCode(crs, true)).map(_.intValue()).getOrElse(-1)).getOrElse(-1)
  }
}
