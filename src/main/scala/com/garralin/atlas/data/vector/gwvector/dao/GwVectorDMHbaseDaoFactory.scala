/*
 * Provides the HBase implementation of the factory. It accepts a storage name that matches the
 * HBase storage name, ignoring case, and builds new read and write DAOs from the schema and
 * parameters it is given. globalCanProcess is a separate check that reads a parameter map instead
 * of a storage name.
 */
package com.garralin.atlas.data.vector.gwvector.dao

import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.nosql.common.NoSqlStorageInfo
import com.garralin.atlas.data.storage.nosql.hbase.HbaseStorageInfo
import com.garralin.atlas.data.vector.gw.datastore.GwVectorAtlasDataStore

class GwVectorDMHbaseDaoFactory extends GwVectorDMDaoFactory{
  /**
   * 是否支持
    *
   * @param storage
   * @return
   */
  override def canProcess(storage: String): Boolean = {
    // The comparison ignores case, so "HBASE" and "hbase" both match, and a null storage gives
    // false.
    HbaseStorageInfo.STORAGE_NAME.equalsIgnoreCase(storage)
  }

  /**
   * 创建读取dao
    *
   * @param atlasSchema
   * @param params
   * @tparam F
   * @return
   */
  override def createDMRDao[F](atlasSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao =
    // Each call returns a new reader built from the schema and params as passed.
    new GwVectorDMHbaseRDao(atlasSchema, params)

  /**
   * 创建写入dao
    *
   * @param atlasSchema
   * @param params
   * @tparam F
   * @return
   */
  override def createDMWDao[F](storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelWDao =
    // The writer also receives the target name and a second schema, passed as createSchema.
    new GwVectorDMHbaseWDao(storageName, atlasSchema, createSchema, params)

  /**
   * 全局判定
    *
   * @param params
   * @return
   */
  override def globalCanProcess(params: Map[String, String]): Boolean = {
    // Both keys must be present and must match, ignoring case. For example, a matching format with
    // no storage class entry gives false.
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(GwVectorAtlasDataStore.GW_VECTOR_STORAGE_FORMAT.equalsIgnoreCase) &&
      params.get(NoSqlStorageInfo.STORAGE_CLASS).exists(HbaseStorageInfo.STORAGE_NAME.equalsIgnoreCase)
  }
}
