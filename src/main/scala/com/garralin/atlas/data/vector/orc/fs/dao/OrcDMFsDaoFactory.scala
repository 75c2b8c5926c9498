package com.garralin.atlas.data.vector.orc.fs.dao

import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.orc.dao.{OrcDMDaoFacotry, OrcDMRDao, OrcDMWDao}
import com.garralin.atlas.data.vector.orc.datastore.OrcAtlasDataStore

/**
 * 文件系统Orc格式数据访问接口创建类
 */
class OrcDMFsDaoFactory extends OrcDMDaoFacotry {
  /**
   * 创建读取接口
   *
   * @param atlasSchema   矢量数据存储表结构
   * @param storageParams 文件ORC路径等信息
   * @tparam F 存储格式的Dataset，比如MysqlStorage时，对应的是DataFrame
   * @return 返回读取接口实例
   */
  override def createDMRDao[F](atlasSchema: AtlasSchema, storageParams: Map[String, String]): OrcDMRDao[F] = {
    // The cast to a generic type is unchecked because of erasure, so it cannot fail here.
    new OrcDMFsRDao(atlasSchema, storageParams).asInstanceOf[OrcDMRDao[F]]
  }

  /**
   * 创建写入接口
   *
   * @param storageName      待创建的数据集名称
   * @param atlasVectorSchema 矢量图层对应属性结构
   * @param createSchema      创建的数据SCHEMA
   * @param storageParams     文件ORC路径等信息
   * @tparam F 存储格式的Dataset，比如MysqlStorage时，对应的是DataFrame
   * @return 返回写入接口实例
   */
  override def createDMWDao[F](storageName: AtlasDataName, atlasVectorSchema: AtlasSchema, createSchema: AtlasSchema,
                               storageParams: Map[String, String]): OrcDMWDao[F] = {
    new OrcDMFsWDao(
      storageName,
      atlasVectorSchema,
      createSchema,
      storageParams).asInstanceOf[OrcDMWDao[F]]
  }

  /**
   * 当前注册类是否支持该存储方式
   *
   * @param storage 存储类型
   * @return 支持返回true，不支持返回false
   */
  override def canProcess(storage: String): Boolean = {
    // Case-insensitive; a null storage name gives false instead of throwing.
    FsStorageInfo.STORAGE_NAME.equalsIgnoreCase(storage)
  }

  /**
   * 全局是否支持判断
   *
   * @param params 系统参数
   * @return 支持结果
   */
  override def globalCanProcess(params: Map[String, String]): Boolean = {
    // Both keys must be present and match: the data store format must be orc, and the storage
    // class must be the filesystem name, which _getDaoFactoryParams in OrcFsStorageInfo supplies.
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(OrcAtlasDataStore.ORC_STORAGE_FORMAT.equalsIgnoreCase)&&
      params.get(FileSystemStorageInfo.STORAGE_CLASS).exists(FsStorageInfo.STORAGE_NAME.equalsIgnoreCase)
  }
}
