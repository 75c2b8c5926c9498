/*
 * Chooses and builds HDFS-backed ORC read and write DAOs. canProcess and globalCanProcess decide
 * from a storage name or a parameter map whether a request targets HDFS. The two create methods
 * then build the HDFS reader or writer with the given schemas and storage parameters.
 */
package com.garralin.atlas.data.vector.orc.hdfs.dao

import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.orc.dao.{OrcDMDaoFacotry, OrcDMRDao, OrcDMWDao}
import com.garralin.atlas.data.vector.orc.datastore.OrcAtlasDataStore

class OrcDMHdfsDaoFactory extends OrcDMDaoFacotry {
  override def createDMRDao[F](atlasVectorSchema: AtlasSchema,
                               storageParams: Map[String, String]): OrcDMRDao[F] =
    // The cast is unchecked because F is erased at runtime; the DAO it returns is always built
    // over Path.
    new OrcDMHdfsRDao(atlasVectorSchema, storageParams).asInstanceOf[OrcDMRDao[F]]

  override def createDMWDao[F](storageName: AtlasDataName,
                               atlasVectorSchema: AtlasSchema,
                               createSchema: AtlasSchema,
                               storageParams: Map[String, String]): OrcDMWDao[F] =
    new OrcDMHdfsWDao(storageName,
      atlasVectorSchema,
      createSchema,
      storageParams).asInstanceOf[OrcDMWDao[F]]

  /**
   * Null-tolerant and case-insensitive: a null storage gives false, and any case variant of the
   * HDFS name gives true.
   */
  override def canProcess(storage: String): Boolean =
    HdfsStorageInfo.STORAGE_NAME.equalsIgnoreCase(storage)

  /**
   * Both keys must be present. The format must match the ORC format constant and the storage class
   * must match the HDFS name, each compared ignoring case; a missing key gives false.
   */
  override def globalCanProcess(params: Map[String, String]): Boolean =
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(x => OrcAtlasDataStore.ORC_STORAGE_FORMAT.equalsIgnoreCase(x)) &&
      params.get(FileSystemStorageInfo.STORAGE_CLASS).exists(HdfsStorageInfo.STORAGE_NAME.equalsIgnoreCase)
}
