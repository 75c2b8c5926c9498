/*
 * Contract for a pluggable data store that callers choose by canProcess. The store is connected
 * first, which makes atlasStorageInfo usable, then schemas are created or updated, and finally the
 * store is closed.
 */
package com.garralin.atlas.data.common.data

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.index.common.AtlasIndex

/**
 * 数据存储，由调用平台通过ServiceLoader按canProcess选取
 */
trait AtlasDataStore {
  def atlasStorageInfo: AtlasStorageInfo

  /**
   * 数据存储格式
   */
  def getDataStoreFormat: String

  def getDataIoName: String

  def canProcess(params: Map[String, String]): Boolean

  /**
   * 连接存储
   */
  def connect(params: Map[String, String]): Boolean

  def createSchema(storageName: AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit

  def updateSchema[Q, R](storageName: AtlasDataName, atlasSchema: AtlasSchema, atlasIndex: AtlasIndex[Q, R],
                         params: Map[String, String]): Unit

  def close(): Unit
}

object AtlasDataStore {
  /**
   * Parameter key holding the data store format. Callers set it when choosing a store, and stores
   * rewrite it when connecting.
   */
  val DATA_STORE_FORMAT = "atlas.data.store.format"

  object DataIoName {
    val VECTOR_IO = "vector"
  }
}
