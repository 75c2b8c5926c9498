/*
 * Declares the vector data store for the "geojson" format. Its schema create and update hooks do
 * nothing, and close() delegates to the inherited storage info. canProcess claims a parameter map
 * only when its data-store-format entry equals "geojson", ignoring case.
 */
package com.garralin.atlas.data.vector.geojson.datastore

import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

class GeoJsonAtlasDataStore extends AbstractAtlasDataStore{
  override def preSchemaCreate(storageName: AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit = {

  }

  override def preSchemaUpdate[Q,R](storageName: AtlasDataName, atlasSchema: AtlasSchema,
                                    atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Unit = {

  }

  /**
   * 关闭操作
   */
  override def close(): Unit = {
    atlasStorageInfo.close()
  }

  override def canProcess(params: Map[String, String]): Boolean = {
    // A missing format key gives false rather than an exception, so "GeoJSON" matches while a map
    // without the key does not.
    params
      .get(AtlasDataStore.DATA_STORE_FORMAT)
      .exists(_.equalsIgnoreCase(GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT))
  }

  override def getDataStoreFormat: String = GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT

  override def getDataIoName: String = AtlasDataStore.DataIoName.VECTOR_IO
}

object GeoJsonAtlasDataStore extends Serializable{
  val GEOJSON_STORAGE_FORMAT = "geojson"
}
