/*
 * Abstract storage backend. It connects, creates, lists, updates, deletes and describes data sets,
 * and hands out read and write DAOs. The companion chooses an implementation from the classpath by
 * format and by _canProcess, which also records the storage parameters.
 */
package com.garralin.atlas.data.common.storage

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

import scala.collection.JavaConverters._

/**
 * 存储信息：数据集的创建、删除、查询结构与读写接口
 */
abstract class AtlasStorageInfo extends LazyLogging with Serializable {
  /**
   * Opens the backend connection and reports whether it succeeded.
   */
  def connection(): Boolean

  def close(): Unit

  /**
   * 是否可以处理，同时设置存储参数
   */
  def _canProcess(params: Map[String, String]): Boolean

  def getDataStoreFormat: String

  def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit

  def deleteSchema(storageName: AtlasDataName): Boolean

  def existSchema(storageName: AtlasDataName): Boolean

  /**
   * Takes both the storage name and the data name, which can differ.
   */
  def getSchema(storageName: AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema

  def getAllDataSetNames(storageNameSpace: String): Array[String]

  def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit

  def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao

  def getAtlasDataSetWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao

  def getStorageParams: Map[String, String]

  def getDaoFactoryParams: Map[String, String]
}

object AtlasStorageInfo {
  /**
   * Parameter keys for the storage format, root path, configuration directory, append mode and
   * forced writes.
   */
  val STORAGE_FORMAT = "atlas.storage.format"
  val STORAGE_PATH = "atlas.storage.path"
  val STORAGE_CONF_DIR = "atlas.storage.conf.dir"
  val STORAGE_IS_APPEND = "atlas.storage.is.append"
  val STORAGE_WRITE_FORCE = "atlas.storage.write.force"

  /**
   * 通过ServiceLoader选取数据格式相同且_canProcess为true的存储信息
   */
  def apply(params: Map[String, String]): AtlasStorageInfo = {
    // A missing format gives null, which equalsIgnoreCase never matches, so the lookup then ends
    // in NotFoundException.
    val format = params.getOrElse(AtlasDataStore.DATA_STORE_FORMAT, null)
    // Providers are tried in classpath order and the first match wins. && ensures _canProcess runs
    // only on a provider whose format matches, so no other provider records the params.
    ServiceLoader.load(classOf[AtlasStorageInfo]).iterator().asScala
      .find(info => info.getDataStoreFormat.equalsIgnoreCase(format) && info._canProcess(params))
      .getOrElse(throw NotFoundException(s"未找到可以处理当前参数的存储信息:$params"))
  }
}
