/*
 * Parses a bundled JSON resource once, on first use of ProjJson, and returns the entry stored
 * under a CRS code key.
 */
package com.garralin.data.vector.parquet.common.crs

import org.json4s._
import org.json4s.jackson.JsonMethods._

import scala.io.Source
import scala.util.Using

object ProjJsonUtils {
  private val EmbeddedProjConfigFile: String = "com/garralin/data/vector/parquet/epsg_projjson.json"
  lazy val ProjJson: JValue = {
    val content = Using(Source.fromResource(EmbeddedProjConfigFile, getClass.getClassLoader)) { source =>
      source.getLines().mkString("")
    }.get
    parse(content)
  }

  def getProjJson(crsCode: String): JValue = {
    // An unknown code yields JNothing rather than throwing.
    ProjJson \ crsCode
  }
}
