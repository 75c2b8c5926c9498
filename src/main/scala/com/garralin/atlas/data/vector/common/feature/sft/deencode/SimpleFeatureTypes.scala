/*
 * Converts feature types to and from GeoMesa spec strings while carrying extra user data and the
 * geometry's coordinate system. encodeType writes a copy holding filtered user data, the CRS text
 * and a prefix list, so that GeoMesa keeps those keys in the spec. createType parses the spec.
 * When the type has a geometry and a stored CRS, it rebuilds the geometry attribute with that CRS.
 */
package com.garralin.atlas.data.vector.common.feature.sft.deencode

import com.garralin.atlas.data.vector.common.feature.sft.spatialOpt
import org.geotools.feature.AttributeTypeBuilder
import org.geotools.feature.simple.SimpleFeatureTypeBuilder
import org.geotools.referencing.CRS
import org.locationtech.geomesa.utils.geotools.{SimpleFeatureTypes => GeoMesaSimpleFeatureTypes}
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

/**
 * 结构与spec字符串的互转，由GeoMesa的spec完成；用户数据中的字符串键值都带入spec，
 * 默认几何字段的坐标系以 spatialOpt.CRS_CORD 保存
 */
object SimpleFeatureTypes {
  //spec中需要保留的用户数据前缀
  private val USER_DATA_PREFIX = "geomesa.user-data.prefix"

  def encodeType(sft: SimpleFeatureType, includeUserData: Boolean): String = {
    if (!includeUserData) return GeoMesaSimpleFeatureTypes.encodeType(sft)
    val builder = new SimpleFeatureTypeBuilder()
    builder.init(sft)
    val copy = builder.buildFeatureType()
    val userData = sft.getUserData.asScala.collect {
      // Keeps only string, number, boolean and geometry values whose keys do not start with
      // geomesa., each stored as its toString text. Entries with non-string keys are dropped.
      case (k: String, v@(_: CharSequence | _: Number | _: java.lang.Boolean | _: Geometry)) if !k.startsWith("geomesa.") => k -> v.toString
    }
    userData.foreach { case (k, v) => copy.getUserData.put(k, v) }
    Option(sft.getCoordinateReferenceSystem).foreach { crs =>
      // A full-scan EPSG match is stored as e.g. EPSG:4326. Without a match, the WKT text is
      // stored instead.
      val srid = Option(CRS.lookupEpsgCode(crs, true)).map(c => s"EPSG:$c").getOrElse(crs.toWKT)
      copy.getUserData.put(spatialOpt.CRS_CORD, srid)
    }
    // A prefix is the key text before its first dot, e.g. atlas.crs.cord gives atlas. geomesa is
    // always included.
    val prefixes = (copy.getUserData.asScala.keys.collect { case k: String => k.split('.').head }.toSet + "geomesa").mkString(",")
    copy.getUserData.put(USER_DATA_PREFIX, prefixes)
    GeoMesaSimpleFeatureTypes.encodeType(copy, true)
  }

  def createType(nameSpace: String, name: String, spec: String): SimpleFeatureType = {
    val sft = GeoMesaSimpleFeatureTypes.createType(nameSpace, name, spec)
    val crsOpt = Option(sft.getUserData.get(spatialOpt.CRS_CORD)).map(_.toString)
    if (sft.getGeometryDescriptor == null || crsOpt.isEmpty) return sft
    // EPSG: values are decoded longitude-first, matching the flag used when the code was looked
    // up. Any other value is parsed as WKT.
    val crs = if (crsOpt.get.startsWith("EPSG:")) CRS.decode(crsOpt.get, true) else CRS.parseWKT(crsOpt.get)
    val builder = new SimpleFeatureTypeBuilder()
    builder.init(sft)
    val attributeBuilder = new AttributeTypeBuilder()
    attributeBuilder.init(sft.getGeometryDescriptor)
    attributeBuilder.setCRS(crs)
    // Replaces the geometry attribute with a copy carrying the decoded CRS.
    builder.set(sft.getGeometryDescriptor.getLocalName, attributeBuilder)
    val result = builder.buildFeatureType()
    // The parsed user data is copied onto the rebuilt type, so keys such as the CRS entry stay
    // available.
    result.getUserData.putAll(sft.getUserData)
    result
  }
}
