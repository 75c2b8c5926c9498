package com.garralin.atlas.data.vector.shapefile.datastore

import com.garralin.atlas.data.common.data.AtlasDataStore.DataIoName
import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT
import com.garralin.atlas.index.common.AtlasIndex

class ShapeFileAtlasDataStore extends AbstractAtlasDataStore {
  /**
   * Schema创建前置操作
   *
   * @param storageName    存储的数据对象
   * @param schema    AtlasSchema
   * @param params    附加参数
   */
  override def preSchemaCreate(storageName:AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit = {}

  /**
   * 更新索引前置操作
   *
   * @param storageName    存储的数据对象
   * @param atlasSchema    schema
   * @param atlasIndex     更新的索引
   * @param params    附加参数
   * @tparam Q IndexQuery
   * @tparam R IndexResult
   */
  override def preSchemaUpdate[Q, R](storageName:AtlasDataName, atlasSchema: AtlasSchema, atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Unit = {}

  /**
   * 关闭存储空间连接
   */
  override def close(): Unit = {
    // Closing is delegated entirely to the inherited atlasStorageInfo.
    this.atlasStorageInfo.close()
  }

  /**
   * 检查构造存储间是否需要该AtlasDataStore处理
   *
   * @param params 参数
   * @return true：需要处理，false：不需要处理
   */
  override def canProcess(params: Map[String, String]): Boolean =
    // Case-insensitive match, so "Shapefile" also selects this store; a missing format key gives
    // false, not an error.
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(x=>x.equalsIgnoreCase(SHAPE_STORAGE_FORMAT))

  /**
   * 获取数据存储空间格式
   *
   * @return
   */
  override def getDataStoreFormat: String = SHAPE_STORAGE_FORMAT

  override def getDataIoName: String = DataIoName.VECTOR_IO
}

object ShapeFileAtlasDataStore extends Serializable {
  /**
   * Also checked by ShapeFileDMFsDaoFactory.globalCanProcess, so renaming it changes which
   * parameters select both classes.
   */
  val SHAPE_STORAGE_FORMAT = "shapefile"
}
