/*
 * Creates shapefile read and write DAOs backed by java.io.File. canProcess matches on the storage
 * name alone. globalCanProcess needs both the shapefile data-store format and the fs storage class
 * in the params. Both create methods build the File-typed DAO and cast it to the F the caller asks
 * for.
 */
package com.garralin.atlas.data.vector.shapefile.fs.dao

import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.shapefile.dao.{ShapeFileDMDaoFactory, ShapeFileDMRDao, ShapeFileDMWDao}
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore

class ShapeFileDMFsDaoFactory extends ShapeFileDMDaoFactory{
  /**
   * 获取读取矢量DM数据的Dao
   *
   * @param atlasSchema   Atlas元数据信息
   * @param storageParams 存储配置参数，具体配置由实现类确定
   * @tparam F 读取元数据的数据类型
   * @return
   */
  override def createDMRDao[F](atlasSchema: AtlasSchema, storageParams: Map[String, String]): ShapeFileDMRDao[F] = {
    // Because of erasure, the cast to ShapeFileDMRDao[F] is not checked at runtime, so F is never
    // compared with File here.
    new ShapeFileDMFsRDao(atlasSchema, storageParams).asInstanceOf[ShapeFileDMRDao[F]]
  }

  /**
   * 获取写入矢量DM数据的Dao
   *
   * @param atlasVectorSchema Atlas矢量结构
   * @param storageParams     存储配置参数，具体配置由实现类确定
   * @tparam F 写入元数据的数据类型
   * @return
   */
  override def createDMWDao[F](storageName:AtlasDataName,atlasVectorSchema: AtlasSchema,createSchema: AtlasSchema, storageParams: Map[String, String]): ShapeFileDMWDao[F] = {
    // The arguments are passed in order to the write DAO's overriding vars: the storage name, the
    // stored schema, and the schema to create.
    new ShapeFileDMFsWDao(storageName,atlasVectorSchema,createSchema,storageParams).asInstanceOf[ShapeFileDMWDao[F]]
  }

  /**
   * 该DaoFactory是否可以处理给定的数据存储格式
   *
   * @param storage AtlasStorage 数据存储类型
   * @return
   */
  override def canProcess(storage: String): Boolean = FsStorageInfo.STORAGE_NAME.equalsIgnoreCase(storage)

  /**
   * 该DaoFactory是否可以全局处理(不仅限于处理Dao层数据)
   *
   * @param params 参数
   * @return
   */
  override def globalCanProcess(params: Map[String, String]): Boolean = {
    // Both keys must be present and match regardless of case. For example, "SHAPEFILE" with the fs
    // storage class passes, while "shapefile" with no STORAGE_CLASS key fails.
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(x=>ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT.equalsIgnoreCase(x)) &&
      params.get(FileSystemStorageInfo.STORAGE_CLASS).exists(x=>FsStorageInfo.STORAGE_NAME.equalsIgnoreCase(x))
  }
}
