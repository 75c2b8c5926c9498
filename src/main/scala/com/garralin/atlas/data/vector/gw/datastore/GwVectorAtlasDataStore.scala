/*
 * Declares the gw-vector data store. It accepts a parameter map only when its data-store format
 * equals "gw-vector", ignoring case, and it reports vector IO as its data IO name. Closing is
 * handed to its storage info, and it does nothing before a schema is created or updated.
 */
package com.garralin.atlas.data.vector.gw.datastore

import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.data.AtlasDataStore.DataIoName
import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

/**
 * gw-vector格式矢量数据存储
 */
class GwVectorAtlasDataStore extends AbstractAtlasDataStore {

  override def getDataStoreFormat: String = GwVectorAtlasDataStore.GW_VECTOR_STORAGE_FORMAT

  override def preSchemaCreate(storageName: AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit = {
  }

  override def preSchemaUpdate[Q, R](storageName: AtlasDataName, atlasSchema: AtlasSchema, atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Unit = {
  }

  /**
   * For example, a map whose DATA_STORE_FORMAT is "GW-Vector" gives true, while a map without that
   * key gives false through Option.exists.
   */
  override def canProcess(params: Map[String, String]): Boolean = {
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(_.equalsIgnoreCase(GwVectorAtlasDataStore.GW_VECTOR_STORAGE_FORMAT))
  }

  override def close(): Unit = atlasStorageInfo.close()

  override def getDataIoName: String = DataIoName.VECTOR_IO
}

object GwVectorAtlasDataStore extends Serializable {
  val GW_VECTOR_STORAGE_FORMAT = "gw-vector"
}
