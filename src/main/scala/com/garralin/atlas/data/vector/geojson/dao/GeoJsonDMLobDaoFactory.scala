/*
 * Creates data access objects for GeoJSON content supplied inline as blob or clob. Reads get a
 * GeoJsonDMRDao, and write requests always throw with the read-only message.
 */
package com.garralin.atlas.data.vector.geojson.dao

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.vector.geojson.datastore.GeoJsonAtlasDataStore
import com.garralin.atlas.data.vector.geojson.storage.common.{GeoJsonDataParams, GeoJsonStorageInfo}

/**
 * blob/clob内容的GeoJSON数据访问接口创建类，只能读取
 */
class GeoJsonDMLobDaoFactory extends GeoJsonDMDaoFactory {
  override def createDMRDao[F](atlasSchema: AtlasSchema, storageParams: Map[String, String]): AtlasDataModelRDao =
    new GeoJsonDMRDao(atlasSchema, storageParams)

  override def createDMWDao[F](storageName: AtlasDataName, atlasVectorSchema: AtlasSchema, createSchema: AtlasSchema,
                               storageParams: Map[String, String]): AtlasDataModelWDao =
    throw NotSupportException(GeoJsonStorageInfo.READ_ONLY)

  /**
   * Accepts the blob or clob coder, ignoring case.
   */
  override def canProcess(storage: String): Boolean = GeoJsonStorageInfo.isCoder(storage)

  override def globalCanProcess(params: Map[String, String]): Boolean =
    // Both must hold: the store format is GeoJSON ignoring case, and the coder is blob or clob. A
    // missing key on either side gives false.
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT.equalsIgnoreCase) &&
      params.get(GeoJsonDataParams.DATA_CODER).exists(canProcess)
}
