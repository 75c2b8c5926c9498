/*
 * Converts a vector schema to a JSON string and back. The attribute layout is stored as a GeoMesa
 * spec string. Each geometry attribute's coordinate reference system is stored as an EPSG code
 * when FIND_SRID returns a positive id, and as WKT otherwise. User data entries are kept when the
 * key is a string and the value is a string, number, boolean or geometry, each written as text.
 * Decoding reads the JSON into SftSpec, rebuilds the type from the spec, puts back each stored
 * CRS, and then replaces the user data with the stored strings.
 */
package com.garralin.atlas.dataset.vector.common

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.crs.FIND_SRID
import org.geotools.feature.AttributeTypeBuilder
import org.geotools.feature.simple.SimpleFeatureTypeBuilder
import org.geotools.referencing.CRS
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

/**
 * 矢量结构与字符串的互转：属性定义由GeoMesa的spec表示，另存各几何字段的坐标系与字符串键的用户数据
 */
object AtlasVectorSchemas {
  /**
   * json4s needs these implicit formats to read and write SftSpec.
   */
  private implicit val formats: DefaultFormats.type = DefaultFormats

  /**
   * JSON shape of an encoded schema. crs maps a geometry attribute name to an EPSG code or to WKT,
   * and userData holds values that are already strings.
   */
  private case class SftSpec(nameSpace: String, localName: String, spec: String,
                             crs: Map[String, String], userData: Map[String, String])

  /**
   * The name comes from the data name's namespace and local name, not from the feature type's own
   * name.
   */
  def encode(avs: AtlasVectorSchema): String =
    encode(avs.getDataName.nameSpace, avs.getDataName.localName, avs)

  def decode(str: String): AtlasVectorSchema = {
    val sftSpec = Serialization.read[SftSpec](str)
    val avs = new AtlasVectorSchema(AtlasDataName(sftSpec.nameSpace, sftSpec.localName))
    avs.setSimpleFeatureType(decodeSft(sftSpec))
    avs
  }

  def encodeSft(sft: SimpleFeatureType): String =
    encode(sft.getName.getNamespaceURI, sft.getName.getLocalPart, sft)

  def decodeSft(str: String): SimpleFeatureType = decodeSft(Serialization.read[SftSpec](str))

  private def encode(nameSpace: String, localName: String, sft: SimpleFeatureType): String = {
    val crs = sft.getAttributeDescriptors.asScala.collect {
      case gd: GeometryDescriptor if gd.getCoordinateReferenceSystem != null =>
        val crs = gd.getCoordinateReferenceSystem
        val srid = FIND_SRID(crs)
        // For example, an SRID of 4326 is stored as EPSG:4326, while a result of zero or less
        // keeps the full WKT.
        gd.getLocalName -> (if (srid > 0) s"EPSG:$srid" else crs.toWKT)
    }.toMap
    //只保存字符串键、简单值的用户数据
    val userData = sft.getUserData.asScala.collect {
      case (k: String, v@(_: CharSequence | _: Number | _: java.lang.Boolean | _: Geometry)) => k -> v.toString
    }.toMap
    Serialization.write(SftSpec(nameSpace, localName, SimpleFeatureTypes.encodeType(sft), crs, userData))
  }

  private def decodeSft(sftSpec: SftSpec): SimpleFeatureType = {
    val sft = SimpleFeatureTypes.createType(sftSpec.nameSpace, sftSpec.localName, sftSpec.spec)
    val builder = new SimpleFeatureTypeBuilder()
    builder.init(sft)
    //还原几何字段的坐标系
    sftSpec.crs.foreach { case (attr, code) =>
      // The true argument asks for longitude-first axis order when decoding an EPSG code. WKT
      // entries are parsed as written.
      val crs = if (code.startsWith("EPSG:")) CRS.decode(code, true) else CRS.parseWKT(code)
      val attributeBuilder = new AttributeTypeBuilder()
      attributeBuilder.init(sft.getDescriptor(attr))
      attributeBuilder.setCRS(crs)
      builder.set(attr, attributeBuilder)
    }
    val result = builder.buildFeatureType()
    // The user data is cleared before copying, so the rebuilt type carries only the stored
    // entries, and each value comes back as a string whatever its original type.
    result.getUserData.clear()
    sftSpec.userData.foreach { case (k, v) => result.getUserData.put(k, v) }
    result
  }
}
