/*
 * Registers a data store for the parquet format: it accepts any parameter map whose data-store
 * format entry equals "parquet", ignoring case, and reports that format and the vector I/O name.
 * The schema creation and update hooks do nothing, so schemas reach the base class unchanged, and
 * closing is passed on to the storage info object.
 */
package com.garralin.atlas.data.vector.parquet.datastore

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.atlas.data.common.data.AtlasDataStore.DATA_STORE_FORMAT
import com.garralin.atlas.data.common.data.AtlasDataStore.DataIoName.VECTOR_IO

class ParquetAtlasDataStore extends AbstractAtlasDataStore {
  /**
   * 数据存储格式
   */
  override def getDataStoreFormat: String = ParquetAtlasDataStore.PARQUET_STORAGE_FORMAT

  /**
   * schema创建之前的操作
   */
  override def preSchemaCreate(storageName: AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit = {}

  /**
   * schema更新之前的操作
   */
  override def preSchemaUpdate[Q, R](storageName: AtlasDataName,
                                     atlasSchema: AtlasSchema,
                                     atlasIndex: AtlasIndex[Q, R],
                                     params: Map[String, String]): Unit = {}

  /**
   * 是否可以处理
   */
  override def canProcess(params: Map[String, String]): Boolean = {
    // A missing format key yields false rather than an error; "PARQUET" and "parquet" both match.
    params.get(DATA_STORE_FORMAT).exists(_.equalsIgnoreCase(ParquetAtlasDataStore.PARQUET_STORAGE_FORMAT))
  }
  /**
   * 关闭数据连接
   */
  override def close(): Unit = {
    // Only the storage info is closed here; this class holds no other resource.
    atlasStorageInfo.close()
  }

  override def getDataIoName: String = VECTOR_IO
}

object ParquetAtlasDataStore extends Serializable {
  /**
   * Lower-case format name shared by getDataStoreFormat, canProcess and the file-system DAO
   * factory's globalCanProcess.
   */
  val PARQUET_STORAGE_FORMAT = "parquet"
}
