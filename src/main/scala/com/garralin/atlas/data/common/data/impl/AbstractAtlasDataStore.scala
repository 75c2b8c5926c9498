/*
 * Base data store that keeps an AtlasStorageInfo built at connect time and delegates schema
 * creation and update to it. A subclass hook runs before each delegated call.
 */
package com.garralin.atlas.data.common.data.impl

import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.{AtlasStorageInfo, AtlasStorageInfoFactory}
import com.garralin.atlas.index.common.AtlasIndex

abstract class AbstractAtlasDataStore extends AtlasDataStore {
  /**
   * Null until connect runs, so createSchema and updateSchema before connect fail on it.
   */
  var atlasStorageInfo: AtlasStorageInfo = _

  /**
   * schema创建之前的操作
   */
  def preSchemaCreate(storageName: AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit

  /**
   * schema更新之前的操作
   */
  def preSchemaUpdate[Q, R](storageName: AtlasDataName, atlasSchema: AtlasSchema, atlasIndex: AtlasIndex[Q, R],
                            params: Map[String, String]): Unit

  override def connect(params: Map[String, String]): Boolean = {
    // The store's own format replaces any format in params, so the storage info is chosen for this
    // store.
    atlasStorageInfo = AtlasStorageInfoFactory.createAtlasStorageInfo(params + (AtlasDataStore.DATA_STORE_FORMAT -> getDataStoreFormat))
    atlasStorageInfo.connection()
  }

  override def createSchema(storageName: AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit = {
    // The hook runs first, so an exception from it stops the storage info from creating the
    // schema.
    preSchemaCreate(storageName, schema, params)
    atlasStorageInfo.createSchema(schema, storageName, params)
  }

  override def updateSchema[Q, R](storageName: AtlasDataName, atlasSchema: AtlasSchema, atlasIndex: AtlasIndex[Q, R],
                                  params: Map[String, String]): Unit = {
    preSchemaUpdate(storageName, atlasSchema, atlasIndex, params)
    // Only the name and index reach the storage info; the schema and params go to the hook alone.
    atlasStorageInfo.update(storageName, atlasIndex)
  }
}
