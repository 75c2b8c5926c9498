/*
 * Serves the data store whose format is jdbc. A parameter map is accepted only when its data store
 * format entry equals jdbc, ignoring case. Reads and writes go to the vector IO namespace, and
 * closing the store closes atlasStorageInfo.
 */
package com.garralin.atlas.data.vector.jdbc.datastore

import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.vector.jdbc.datastore.JdbcAtlasDataStore.JDBC_STORAGE_FORMAT
import com.garralin.atlas.index.common.AtlasIndex

/**
 * jdbc数据源处理器
 */
class JdbcAtlasDataStore extends AbstractAtlasDataStore {
  /**
   * 数据源类型 jdbc
   */
  override def getDataStoreFormat: String = JDBC_STORAGE_FORMAT

  /**
   * This format needs no preparation before a schema is created or updated, so both hooks do
   * nothing.
   */
  override def preSchemaCreate(storageName: AtlasDataName,
                               schema: AtlasSchema,
                               params: Map[String, String]): Unit = {}
  override def preSchemaUpdate[Q, R](storageName: AtlasDataName,
                                     atlasSchema: AtlasSchema,
                                     atlasIndex: AtlasIndex[Q, R],
                                     params: Map[String, String]): Unit = {}

  /**
   * 检查是否能够进行该类型存储源的处理
   */
  override def canProcess(params: Map[String, String]): Boolean = {
    // A map with no format entry gives false instead of failing; values such as "JDBC" or "Jdbc"
    // are accepted.
    params.get(AtlasDataStore.DATA_STORE_FORMAT)
      .exists(_.equalsIgnoreCase(JDBC_STORAGE_FORMAT))
  }
  /**
   * 关闭
   */
  override def close(): Unit = atlasStorageInfo.close()

  /**
   * 获取数据读写名称空间
   *
   */
  override def getDataIoName: String = AtlasDataStore.DataIoName.VECTOR_IO
}

object JdbcAtlasDataStore extends Serializable {
  /**
   * Kept in the companion object so that getDataStoreFormat and canProcess compare against the
   * same literal.
   */
  val JDBC_STORAGE_FORMAT: String = "jdbc"
}
