/*
 * Checks that GeometryDimension turns a geometry into one of a requested dimension, 0 for points,
 * 1 for lines and 2 for polygons, using a precision model with scale 1000. The target helper reads
 * WKT, converts it and returns WKT, so each result is compared as a string.
 */
package com.garralin.atlas.data.vector.common

import com.garralin.atlas.data.vector.common.geom.GeometryDimension
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.{GeometryFactory, PrecisionModel}
import org.locationtech.jts.io.WKTReader

class GeometryDimensionTest {
  private val reader = new WKTReader()
  private val gf = new GeometryFactory()
  /**
   * A scale of 1000 means a grid cell of 0.001, which is the size the hole test relies on.
   */
  private val pm = new PrecisionModel(1000)

  private def target(wkt: String, dimension: Int) =
    GeometryDimension.getTargetDimension(reader.read(wkt), dimension, gf, pm).toText

  @Test
  def targetDimensionOfSingleAndMultiTypes(): Unit = {
    assertEquals("POINT (1 1)", target("POINT (1 1)", 0))
    assertEquals("MULTIPOINT ((1 1), (2 2))", target("MULTIPOINT ((1 1), (2 2))", 0))
    assertEquals("LINESTRING (0 0, 1 1)", target("LINESTRING (0 0, 1 1)", 1))
    assertEquals("MULTILINESTRING ((0 0, 1 1), (2 2, 3 3))", target("MULTILINESTRING ((0 0, 1 1), (2 2, 3 3))", 1))
    assertEquals("POLYGON ((0 0, 0 1, 1 1, 1 0, 0 0))", target("POLYGON ((0 0, 0 1, 1 1, 1 0, 0 0))", 2))
    assertEquals("MULTIPOLYGON (((0 0, 0 1, 1 1, 0 0)), ((5 5, 5 6, 6 6, 5 5)))",
      target("MULTIPOLYGON (((0 0, 0 1, 1 1, 0 0)), ((5 5, 5 6, 6 6, 5 5)))", 2))
    // A point requested as dimension 2 yields an empty polygon, and an empty point requested as
    // dimension 1 yields an empty line string.
    assertEquals("POLYGON EMPTY", target("POINT (1 1)", 2))
    assertEquals("LINESTRING EMPTY", target("POINT EMPTY", 1))
  }

  @Test
  def geometryCollectionIsSplitIntoItsParts(): Unit = {
    val collection = "GEOMETRYCOLLECTION (POINT (1 1), LINESTRING (0 0, 1 1), POINT (2 2), POLYGON ((0 0, 0 1, 1 1, 0 0)))"
    // Only the collection parts of the requested dimension are kept: the two points merge into a
    // multipoint, and the single line stays a line string.
    assertEquals("MULTIPOINT ((1 1), (2 2))", target(collection, 0))
    assertEquals("LINESTRING (0 0, 1 1)", target(collection, 1))
    val parts = reader.read(collection)
    // getHighDimension over all parts keeps the polygon, the part with the highest dimension.
    assertEquals("POLYGON ((0 0, 0 1, 1 1, 0 0))",
      GeometryDimension.getHighDimension((0 until parts.getNumGeometries).map(parts.getGeometryN), pm).toText)
  }

  @Test
  def holesSmallerThanOneGridCellAreDropped(): Unit = {
    // The first hole is 0.0005 on a side, smaller than one 0.001 cell, so it is removed; the
    // 1-by-1 hole stays.
    val polygon = "POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0), (1 1, 1 1.0005, 1.0005 1.0005, 1.0005 1, 1 1), (5 5, 5 6, 6 6, 6 5, 5 5))"
    assertEquals("POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0), (5 5, 5 6, 6 6, 6 5, 5 5))", target(polygon, 2))
  }
}
