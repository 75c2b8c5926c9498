/*
 * Reads GeoJSON features from the storage parameters and turns them into simple features of the
 * output schema. query decodes every feature and builds values in the order of the first original
 * type. It then reorders them by name into the output schema and builds each feature with its
 * GeoJSON id. There is always one partition, and afterRead strips the origin name, types and user
 * data.
 */
package com.garralin.atlas.data.vector.geojson.dao

import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.AtlasDataModelRDao
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.geojson.storage.common.GeoJsonStorageInfo
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.common.AtlasIndex

import scala.collection.JavaConverters._

/**
 * GeoJSON读取：内容在存储参数中，只有一个分区，按选中列返回要素
 *
 * @param aSchema       图层SCHEMA
 * @param storageParams 编码方式与数据内容
 */
class GeoJsonDMRDao(override var aSchema: AtlasSchema, storageParams: Map[String, String])
  extends AtlasDataModelRDao with LazyLogging {

  /**
   * Throws ClassCastException unless the schema is a vector schema.
   */
  val atlasVectorSchema: AtlasVectorSchema = aSchema.asInstanceOf[AtlasVectorSchema]

  override def query[Q, R, T](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Iterator[T] = {
    // The first original feature type fixes the order of the values built below. transform then
    // maps that order onto the output schema.
    val oSft = atlasVectorSchema.getSimpleFeatureTypes.head
    val transform = Transform.getTransform(oSft, atlasVectorSchema)
    val sfb = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(atlasVectorSchema)
    val names = oSft.getAttributeDescriptors.asScala.map(_.getLocalName)
    GeoJsonStorageInfo.readFeatures(storageParams).map { feature =>
      val values = names.map { name =>
        // The geometry field takes the parsed geometry. A property missing from a feature becomes
        // null, and for repeated names the first one wins.
        if (name == GeoJsonStorageInfo.GEOMETRY_FIELD) feature.geometry
        else feature.properties.find(_._1 == name).map(p => GeoJsonStorageInfo.toValue(p._2)).orNull
      }
      // A feature without an id passes null, leaving the id choice to the builder.
      SimpleFeatureBuilderUtils.createSimpleFeature(sfb, transform.eval(values), feature.id.orNull)
    }.iterator.asInstanceOf[Iterator[T]]
  }

  override def partition[Q, R](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Array[Map[String, String]] =
    // One partition whatever the input. It carries only the CQL filter, which is null when absent.
    Array(Map(AtlasVectorSchema.SCHEMA_FILTER_CQL -> params.getOrElse(AtlasVectorSchema.SCHEMA_FILTER_CQL, null)))

  override def afterRead(): Unit = {
    // After reading, the schema keeps no origin name or types and no user data such as count or
    // range.
    atlasVectorSchema.setOriginDataName(null)
    atlasVectorSchema.setSimpleFeatureTypes(null)
    atlasVectorSchema.getSimpleFeatureType.getUserData.clear()
  }
}
