/*
 * Builds the read and write parquet DAOs for local file-system storage, and is chosen among
 * factories by storage name. canProcess tests only the storage class name, while globalCanProcess
 * needs both the parquet data-store format and that storage class in one parameter map. The
 * created DAOs are typed to File and cast to the requested F.
 */
package com.garralin.atlas.data.vector.parquet.fs.dao

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.data.AtlasDataStore.DATA_STORE_FORMAT
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo.STORAGE_CLASS
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo.STORAGE_NAME
import com.garralin.atlas.data.vector.parquet.dao.{ParquetDMDaoFacotry, ParquetDMRDao, ParquetDMWDao}
import com.garralin.atlas.data.vector.parquet.datastore.ParquetAtlasDataStore.PARQUET_STORAGE_FORMAT

class ParquetDMFsDaoFactory extends ParquetDMDaoFacotry{
  /**
   * 创建只读数据访问类
   *
   * @param atlasSchema 表结构
   */
  override def createDMRDao[F](atlasSchema: AtlasSchema, storageParams: Map[String, String]): ParquetDMRDao[F] ={
    // The reader keeps the schema and storage parameters and builds a parquet reader for each
    // partition file when asked.
    new ParquetDMFsRDao(atlasSchema, storageParams).asInstanceOf[ParquetDMRDao[F]]
  }

  /**
   * 创建只写数据访问类
   *
   * @param storageName      数据集名称
   * @param atlasVectorSchema  矢量表结构
   * @param createSchema       创建表结构
   */
  override def createDMWDao[F](storageName: AtlasDataName,
                      atlasVectorSchema: AtlasSchema,
                      createSchema: AtlasSchema, storageParams: Map[String, String]): ParquetDMWDao[F] = {
    // Both the vector schema and the schema to create are passed to the writer unchanged.
    new ParquetDMFsWDao(storageName, atlasVectorSchema, createSchema, storageParams).asInstanceOf[ParquetDMWDao[F]]
  }

  /**
   * 根据数据存储类型判断是否可以处理
   *
   * @param storage 存储类型
   */
  override def canProcess(storage: String): Boolean = {
    // The comparison ignores case, and a null argument gives false because equalsIgnoreCase
    // returns false for null.
    STORAGE_NAME.equalsIgnoreCase(storage)
  }

  override def globalCanProcess(params: Map[String, String]): Boolean = {
    // Example: a map with format "Parquet" and the file-system class name passes; if either key is
    // dropped, its Option is empty and exists gives false.
    params.get(DATA_STORE_FORMAT).exists(PARQUET_STORAGE_FORMAT.equalsIgnoreCase) &&
      params.get(STORAGE_CLASS).exists(STORAGE_NAME.equalsIgnoreCase)
  }
}
