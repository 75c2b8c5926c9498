/*
 * Holds the geometry metadata of one column. Geometry types and bounding box are vars, so they can
 * be reassigned after construction.
 */
package com.garralin.data.vector.parquet.common.io

case class GeoColumnMetadata(encoding: String,
                             var geometry_types: Array[String],
                             crs: org.json4s.JsonAST.JValue,
                             orientation: String,
                             var bbox: Array[Double],
                             covering: Map[String,Map[String,Array[String]]])
