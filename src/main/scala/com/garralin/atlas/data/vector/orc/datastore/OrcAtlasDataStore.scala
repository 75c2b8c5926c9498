/*
 * Registers the ORC vector data store. It accepts any parameter map whose data-store format is
 * "orc" in any letter case and reports the vector IO name. Its schema create and update hooks do
 * nothing, and closing releases the storage info inherited from the base class.
 */
package com.garralin.atlas.data.vector.orc.datastore

import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

/**
 * Orc格式的AtlasDataStore实现
 */
class OrcAtlasDataStore extends AbstractAtlasDataStore {

  override def getDataStoreFormat: String = OrcAtlasDataStore.ORC_STORAGE_FORMAT

  override def preSchemaCreate(storageName: AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit = {}

  override def preSchemaUpdate[Q, R](storageName: AtlasDataName, atlasSchema: AtlasSchema, atlasIndex: AtlasIndex[Q, R],
                                     params: Map[String, String]): Unit = {
  }

  override def canProcess(params: Map[String, String]): Boolean = {
    // A missing format key yields false rather than an error, and "ORC" matches as well as "orc".
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(_.equalsIgnoreCase(OrcAtlasDataStore.ORC_STORAGE_FORMAT))
  }

  override def close(): Unit = {
    atlasStorageInfo.close()
  }

  override def getDataIoName: String = AtlasDataStore.DataIoName.VECTOR_IO
}

object OrcAtlasDataStore extends Serializable {
  val ORC_STORAGE_FORMAT = "orc"
}
