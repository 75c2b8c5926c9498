/*
 * Builds the Parquet-on-HDFS read and write DAOs and decides whether a storage name or a parameter
 * map targets Parquet on HDFS. The two create methods construct the concrete DAOs and cast them to
 * the caller's type parameter. The two predicates only compare strings, ignoring case.
 */
package com.garralin.atlas.data.vector.parquet.hdfs.dao

import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.parquet.dao.{ParquetDMDaoFacotry, ParquetDMRDao, ParquetDMWDao}
import com.garralin.atlas.data.vector.parquet.datastore.ParquetAtlasDataStore

class ParquetDMHdfsDaoFactory extends ParquetDMDaoFacotry{
  override def createDMRDao[F](atlasVectorSchema: AtlasSchema, storageParams: Map[String, String]): ParquetDMRDao[F] = {
    // The cast is unchecked because of type erasure; both concrete DAOs fix their type argument to
    // Path.
    new ParquetDMHdfsRDao(atlasVectorSchema,storageParams).asInstanceOf[ParquetDMRDao[F]]
  }

  override def createDMWDao[F](storageName: AtlasDataName,atlasVectorSchema: AtlasSchema, createSchema: AtlasSchema, storageParams: Map[String, String]): ParquetDMWDao[F] = {
    new ParquetDMHdfsWDao(storageName,atlasVectorSchema,createSchema,storageParams).asInstanceOf[ParquetDMWDao[F]]
  }

  override def canProcess(storage: String): Boolean = {
    // Calling equalsIgnoreCase on the constant means a null storage yields false rather than
    // throwing.
    HdfsStorageInfo.STORAGE_NAME.equalsIgnoreCase(storage)
  }

  override def globalCanProcess(params: Map[String, String]): Boolean = {
    // Both keys must be present and match; a missing key makes its exists false, so the whole
    // check is false.
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(ParquetAtlasDataStore.PARQUET_STORAGE_FORMAT.equalsIgnoreCase) &&
      params.get(FileSystemStorageInfo.STORAGE_CLASS).exists(HdfsStorageInfo.STORAGE_NAME.equalsIgnoreCase)
  }
}
