/*
 * Treats GeoJSON text passed in the storage path as a read-only storage. _canProcess must succeed
 * first: it stores the coder and content that every later call reads. readFeatures decodes that
 * content into features. getSchema derives a feature type with count, extent and geometry metadata
 * from them, and reads are delegated to the coder's DAO factory. Schema creation and deletion
 * always throw.
 */
package com.garralin.atlas.data.vector.geojson.storage.common

import java.nio.charset.StandardCharsets
import java.util.Base64

import com.garralin.atlas.common.error.{NotImplementedException, NotSupportException}
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.vector.common.envelope.RichEnvelope
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.geojson.dao.GeoJsonDMDaoFactory
import com.garralin.atlas.data.vector.geojson.datastore.GeoJsonAtlasDataStore
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemaUtils}
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import com.garralin.atlas.index.common.AtlasIndex
import org.geotools.feature.simple.SimpleFeatureTypeBuilder
import org.geotools.referencing.CRS
import org.json4s._
import org.json4s.jackson.JsonMethods.{compact, parse, render}
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.locationtech.jts.io.geojson.GeoJsonReader
import org.opengis.feature.simple.SimpleFeatureType

/**
 * GeoJSON存储：数据内容随URL给出（clob:为文本，blob:为UTF-8字节的Base64），只能读取
 */
class GeoJsonStorageInfo extends AtlasStorageInfo {
  //扩展参数：编码方式与数据内容
  protected var storageParams: Map[String, String] = _

  /**
   * The data is already in the parameters, so there is nothing to connect and the result is always
   * true.
   */
  override def connection(): Boolean = true

  override def close(): Unit = {}

  override def _canProcess(params: Map[String, String]): Boolean = {
    // An unrecognised format leaves storageParams unchanged and returns false.
    val coderOpt = params.get(AtlasStorageInfo.STORAGE_FORMAT).filter(GeoJsonStorageInfo.isCoder)
    coderOpt.foreach { coder =>
      // A missing storage path becomes empty content, which fails later when parsed.
      storageParams = Map(
        GeoJsonDataParams.DATA_CODER -> coder,
        GeoJsonDataParams.DATA_CONTEXT -> params.getOrElse(AtlasStorageInfo.STORAGE_PATH, ""))
    }
    coderOpt.isDefined
  }

  override def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit =
    throw NotSupportException(GeoJsonStorageInfo.READ_ONLY)

  override def deleteSchema(storageName: AtlasDataName): Boolean = throw NotSupportException(GeoJsonStorageInfo.READ_ONLY)

  /**
   * Always true, since the content itself is the dataset.
   */
  override def existSchema(storageName: AtlasDataName): Boolean = true

  /**
   * 结构由内容生成：各要素的属性按首次出现的顺序，最后是几何字段
   */
  override def getSchema(storageName: AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema = {
    // Re-decodes the whole content on every call.
    val oSft = GeoJsonStorageInfo.getSimpleFeatureType(dataName, GeoJsonStorageInfo.readFeatures(storageParams))
    AtlasVectorSchemaUtils.createVectorSchema(dataName, storageName, oSft, params)
  }

  override def getAllDataSetNames(storageNameSpace: String): Array[String] = {
    throw NotImplementedException("暂未实现当前接口!")
  }

  override def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit = {
    throw NotImplementedException("未实现索引更新方法")
  }

  override def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    // Relies on _canProcess having stored the coder; otherwise storageParams holds no coder to
    // look up.
    val factory = GeoJsonDMDaoFactory.getDao(storageParams(GeoJsonDataParams.DATA_CODER))
    // Call params are merged over the stored ones, so a caller's key replaces a stored one.
    WithTargetClass[AtlasVectorSchema](schema)(avs => factory.createDMRDao(avs, storageParams ++ params))
  }

  override def getAtlasDataSetWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao =
    GeoJsonDMDaoFactory.getDao(storageParams(GeoJsonDataParams.DATA_CODER)).createDMWDao(storageName, atlasSchema, createSchema, storageParams)

  override def getDataStoreFormat: String = GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT

  override def getStorageParams: Map[String, String] = storageParams

  override def getDaoFactoryParams: Map[String, String] = Map(
    AtlasDataStore.DATA_STORE_FORMAT -> GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT,
    GeoJsonDataParams.DATA_CODER -> storageParams(GeoJsonDataParams.DATA_CODER))
}

object GeoJsonStorageInfo {
  //几何字段名称
  val GEOMETRY_FIELD = "geometry"

  val READ_ONLY = "随URL给出的GeoJSON数据只能读取，不支持创建、写入或删除!"

  /**
   * 一个GeoJSON要素：id成员、属性（按出现顺序）与几何（没有时为null）
   */
  case class GeoJsonFeature(id: Option[String], properties: List[(String, JValue)], geometry: Geometry)

  /**
   * Ignores case, and a null coder gives false.
   */
  def isCoder(coder: String): Boolean =
    GeoJsonDataParams.BLOB_CODER.equalsIgnoreCase(coder) || GeoJsonDataParams.CLOB_CODER.equalsIgnoreCase(coder)

  /**
   * 解码数据内容，读出FeatureCollection的各要素或单个Feature
   */
  def readFeatures(storageParams: Map[String, String]): List[GeoJsonFeature] = {
    // Absent content is treated as empty text, which fails parsing and ends as
    // NotSupportException.
    val context = storageParams.getOrElse(GeoJsonDataParams.DATA_CONTEXT, "")
    try {
      val text =
        // Blob content is trimmed, Base64-decoded and read as UTF-8. Any other coder takes the
        // text as is.
        if (GeoJsonDataParams.BLOB_CODER.equalsIgnoreCase(storageParams(GeoJsonDataParams.DATA_CODER)))
          new String(Base64.getDecoder.decode(context.trim), StandardCharsets.UTF_8)
        else context
      val document = parse(text)
      val features = document \ "type" match {
        // A features member that is not an array fails the cast, and the catch below turns that
        // into NotSupportException.
        case JString("FeatureCollection") => (document \ "features").asInstanceOf[JArray].arr
        case JString("Feature") => List(document)
        // Any other type value, including a missing one or e.g. a bare Point, is rejected.
        case other => throw new IllegalArgumentException(s"type为${compact(render(other))}")
      }
      // One reader is reused for every feature's geometry.
      val reader = new GeoJsonReader()
      features.map { feature =>
        val id = feature \ "id" match {
          case JString(s) => Some(s)
          case JNothing | JNull => None
          // Non-string ids keep their compact JSON text, e.g. the number 7 becomes "7".
          case other => Some(compact(render(other)))
        }
        val properties = feature \ "properties" match {
          case JObject(fields) => fields
          case _ => Nil
        }
        val geometry = feature \ "geometry" match {
          // The geometry object is re-serialized and parsed by JTS. A null or absent geometry
          // gives null.
          case g: JObject => reader.read(compact(render(g)))
          case _ => null
        }
        GeoJsonFeature(id, properties, geometry)
      }
    } catch {
      case e: Exception =>
        // Every failure, including bad Base64 or JSON, is reported as NotSupportException carrying
        // the cause's message.
        throw NotSupportException(s"数据内容不是GeoJSON的FeatureCollection或Feature:${e.getMessage}")
    }
  }

  /**
   * JSON值对应的属性值：字符串、整数为Long、其他数值为Double、布尔，其余为JSON文本
   */
  def toValue(value: JValue): AnyRef = value match {
    case JString(s) => s
    // Integers wider than Long lose their high bits in toLong.
    case JInt(i) => Long.box(i.toLong)
    case JLong(l) => Long.box(l)
    case JDouble(d) => Double.box(d)
    // Decimals are narrowed to Double and may lose precision.
    case JDecimal(d) => Double.box(d.toDouble)
    case JBool(b) => Boolean.box(b)
    case JNothing | JNull => null
    // Arrays and objects are kept as compact JSON text.
    case other => compact(render(other))
  }

  /**
   * 属性类型取首个非空值的类型；几何字段为各要素共同的几何类型（不同时为Geometry），EPSG:4326经度在前
   */
  def getSimpleFeatureType(dataName: AtlasDataName, features: List[GeoJsonFeature]): SimpleFeatureType = {
    val builder = new SimpleFeatureTypeBuilder()
    builder.setName(dataName.localName)
    builder.setNamespaceURI(dataName.nameSpace)
    // Names come in first-seen order across all features, e.g. features with {a,b} then {b,c} give
    // a, b, c.
    features.flatMap(_.properties.map(_._1)).distinct.foreach { name =>
      // The first non-null value decides the class, so values 1 then 1.5 give Long. Names whose
      // values are all null default to String.
      val valueOpt = features.flatMap(_.properties.filter(_._1 == name)).map(p => toValue(p._2)).find(_ != null)
      builder.add(name, valueOpt.map(_.getClass).getOrElse(classOf[String]))
    }
    val geometries = features.map(_.geometry).filter(_ != null)
    val binding = geometries.map(_.getClass).distinct match {
      // One shared class wins, e.g. all Point. Mixed classes or no geometries give Geometry.
      case List(geometryClass) => geometryClass
      case _ => classOf[Geometry]
    }
    // Uses EPSG:4326 with longitude first, the axis order of GeoJSON coordinates.
    builder.add(GEOMETRY_FIELD, binding, CRS.decode("EPSG:4326", true))
    builder.setDefaultGeometry(GEOMETRY_FIELD)
    val sft = builder.buildFeatureType()

    //数量、范围、几何类型与维度，与写入时的元数据一致
    sft.setCount(features.size)
    // Grows by each geometry's envelope. With no geometries it stays null and no range is stored.
    val envelope = new Envelope()
    geometries.foreach(g => envelope.expandToInclude(g.getEnvelopeInternal))
    if (!envelope.isNull) sft.setRange(RichEnvelope(envelope).toGeometry)
    if (geometries.nonEmpty) {
      // The highest topological dimension present: 0 for points, 1 for lines, 2 for polygons.
      val dimension = geometries.map(_.getDimension).max
      sft.setGeometryType(geometries.map(AtlasVectorResultMetadata.getGeoType).distinct match {
        // A single shared non-zero code is used. Mixed or zero codes fall back to dimension + 1,
        // e.g. a maximum dimension of 1 gives 2.
        case List(geoType) if geoType != 0 => geoType
        case _ => (dimension + 1).toByte
      })
      // Stored shifted left by two, e.g. dimension 2 is stored as 8.
      sft.setGeometryDimension(dimension << 2)
    }
    sft
  }
}
