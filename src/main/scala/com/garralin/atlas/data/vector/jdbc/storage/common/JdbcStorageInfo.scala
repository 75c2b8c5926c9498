/*
 * Exposes a JDBC database, reached through GeoTools, as a storage backend in which each table of
 * the connected database is a dataset. _canProcess is the only place that sets storageParams, so
 * it must succeed before any other method is used. Every schema operation borrows a JDBCDataStore
 * through the companion's withDataStore, which gets or builds a pooled DataSource keyed by the
 * connection URL and tears the store down after the callback. The read and write DAOs are given
 * the stored parameters. The companion also holds parameter keys and an implicit helper that
 * stores an attribute range in a partition parameter map and reads it back.
 */
package com.garralin.atlas.data.vector.jdbc.storage.common

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.jdbc.common.{ScalaGeoToolsJdbcDelegate, ScalaGeoToolsJdbcParams}
import com.garralin.atlas.data.vector.jdbc.dao.{JdbcDMRDao, JdbcDMWDao}
import com.garralin.atlas.data.vector.jdbc.datastore.JdbcAtlasDataStore
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemaUtils}
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.data.vector.jdbc.common.{JdbcHelper, JdbcPoolManager}
import org.geotools.jdbc.{AttributeRange, JDBCDataStore, JDBCDataStoreFactory, ScalaGeoToolsJdbcProxyUtils}

import scala.util.Try

/**
 * jdbc存储：数据集为数据库schema中的表，每次操作从连接池取得数据存储并在结束后释放
 */
class JdbcStorageInfo extends AtlasStorageInfo {
  //连接参数(dbtype、host、port、database、schema、user、passwd)与驱动参数
  protected var storageParams: Map[String, String] = _

  /**
   * Every call goes through the companion helper, so no data store outlives a single operation;
   * storageParams must already have been set by _canProcess.
   */
  private def withDataStore[T](f: JDBCDataStore => T): T = JdbcStorageInfo.withDataStore(storageParams)(f)


  /**
   * Listing the table names is the connection probe: any non-fatal exception while building the
   * store or reading the names becomes false instead of propagating.
   */
  override def connection(): Boolean = Try(withDataStore(_.getTypeNames)).isSuccess

  override def close(): Unit = {}

  override def _canProcess(params: Map[String, String]): Boolean = {
    val dbType = params.get(AtlasStorageInfo.STORAGE_FORMAT)
    // The - and ++ operators apply left to right, so the format key is removed first and then
    // re-added under the GeoTools dbtype key; {format: postgis, host: h} becomes {host: h, dbtype:
    // postgis}, and with no format key the map is left unchanged.
    val connectParams = params - AtlasStorageInfo.STORAGE_FORMAT ++ dbType.map(JDBCDataStoreFactory.DBTYPE.key -> _)
    val canProcess = Try(ScalaGeoToolsJdbcDelegate.getDataStoreFactorySpi[JDBCDataStoreFactory](connectParams)).isSuccess
    // Parameters are stored only when the factory lookup succeeds, so a rejected call keeps any
    // earlier storageParams; the driver map is on the right of ++ and overrides same-named user
    // keys.
    if (canProcess) storageParams = connectParams ++ ScalaGeoToolsJdbcParams.DRIVER_PARAM_MAP
    canProcess
  }

  override def getDataStoreFormat: String = JdbcAtlasDataStore.JDBC_STORAGE_FORMAT

  /**
   * 建表：主键列、主键名与是否建空间索引来自参数；非追加时已有表由强制写决定删除重建或抛出ExistException
   */
  override def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    // Append defaults to false and force-write to true; toBoolean throws IllegalArgumentException
    // for any text other than true or false, ignoring case.
    val isAppend = params.getOrElse(AtlasStorageInfo.STORAGE_IS_APPEND, "false").toBoolean
    val writeForce = params.getOrElse(AtlasStorageInfo.STORAGE_WRITE_FORCE, "true").toBoolean
    WithTargetClass[AtlasVectorSchema](schema) { avs =>
      // The helper gets the negation of append, the spatial index flag (default true), and the key
      // column and key name as options that are None when absent.
      withDataStore(dataStore => JdbcHelper.createSchema(dataStore, storageName, avs, !isAppend, writeForce,
        params.getOrElse(JdbcStorageInfo.ATLAS_SPATIAL_INDEX, "true").toBoolean,
        params.get(JdbcStorageInfo.ATLAS_PK_COLUMN), params.get(JdbcStorageInfo.ATLAS_PK_NAME)))
    }
  }

  override def deleteSchema(storageName: AtlasDataName): Boolean = withDataStore { dataStore =>
    // A table that does not exist is skipped, so the method returns true whether or not anything
    // was removed.
    if (dataStore.getTypeNames.contains(storageName.localName)) dataStore.removeSchema(storageName.localName)
    true
  }

  override def existSchema(storageName: AtlasDataName): Boolean =
    withDataStore(_.getTypeNames.contains(storageName.localName))

  override def getSchema(storageName: AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema = {
    val oSft = withDataStore { dataStore =>
      // The existence check runs on the same borrowed store, so a missing table surfaces as
      // NotFoundException with the table name.
      if (!dataStore.getTypeNames.contains(storageName.localName)) throw NotFoundException(s"未找到数据表:${storageName.localName}")
      dataStore.getSchema(storageName.localName)
    }
    // Conversion happens after the store has been disposed, so only the feature type returned by
    // getSchema is used from here on.
    AtlasVectorSchemaUtils.createVectorSchema(dataName, storageName, oSft, params)
  }

  /**
   * The namespace argument is ignored; every type name the connected store lists is returned.
   */
  override def getAllDataSetNames(storageNameSpace: String): Array[String] = withDataStore(_.getTypeNames)

  override def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit = {}

  override def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao =
    // Per-call params are merged after the storage parameters, so they win on duplicate keys.
    new JdbcDMRDao(schema, storageParams ++ params)

  override def getAtlasDataSetWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao =
    new JdbcDMWDao(storageName, atlasSchema, createSchema, storageParams)

  override def getStorageParams: Map[String, String] = storageParams

  override def getDaoFactoryParams: Map[String, String] = Map.empty
}

object JdbcStorageInfo {
  //数据库连接池标识前缀
  val ATLAS_JDBC_DRIVER_PREFIX = "JDBC:"
  //按数量划分分区时使用的数值列，缺省为主键
  val ATLAS_PARTITION_COLUMN = "atlas.data.vector.jdbc.partition.column"
  //建表参数
  val ATLAS_PK_COLUMN = "atlas.data.vector.jdbc.pk.column"
  val ATLAS_PK_NAME = "atlas.data.vector.jdbc.pk.name"
  val ATLAS_SPATIAL_INDEX = "atlas.data.vector.jdbc.spatial.index"

  private val INDEX_RANGE_COLUMN = "atlas.data.vector.jdbc.index.range.column"
  private val INDEX_RANGE_MIN = "atlas.data.vector.jdbc.index.range.min"
  private val INDEX_RANGE_MAX = "atlas.data.vector.jdbc.index.range.max"

  /**
   * 从连接池取得数据存储执行f，结束后解除连接池、释放计数并销毁数据存储
   */
  def withDataStore[T](storageParams: Map[String, String])(f: JDBCDataStore => T): T = {
    val factory = ScalaGeoToolsJdbcDelegate.getDataStoreFactorySpi[JDBCDataStoreFactory](storageParams)
    // The pool key is the prefix plus the URL the factory derives from the parameters, so calls
    // with the same URL use the same pool entry.
    val datasourceId = ATLAS_JDBC_DRIVER_PREFIX + ScalaGeoToolsJdbcDelegate.getDataStoreUrl(factory, storageParams)
    val dataSource = JdbcPoolManager.getDataSource(datasourceId, () => ScalaGeoToolsJdbcDelegate.getJdbcDataSource(storageParams))
    val (dataStore, _) = ScalaGeoToolsJdbcDelegate.getGeoToolsDataStore[JDBCDataStore, JDBCDataStoreFactory](
      ScalaGeoToolsJdbcParams.addDataSource(storageParams, dataSource), factory)
    // Cleanup runs whether f returns or throws: the store is detached from the data source, then
    // the pool entry for this id is removed, then the store is disposed; each step is wrapped in
    // Try so a non-fatal failure in one does not skip the others or replace the outcome of f.
    try f(dataStore) finally {
      Try(ScalaGeoToolsJdbcProxyUtils.setNullDataSource(dataStore))
      Try(JdbcPoolManager.removeDataSource(datasourceId))
      Try(dataStore.dispose())
    }
  }

  /**
   * 分区参数中的索引范围
   */
  implicit class RichQueryParams(params: Map[String, String]) {
    /**
     * All three keys must be present; a missing one throws NoSuchElementException from Map.apply.
     */
    def getIndexRange: AttributeRange =
      AttributeRange(params(INDEX_RANGE_COLUMN), params(INDEX_RANGE_MIN), params(INDEX_RANGE_MAX))

    /**
     * Min and max are stored with toString, so a range on column id from 1 to 500 adds the entries
     * id, "1" and "500", and getIndexRange reads back that same text.
     */
    def addIndexRange(range: AttributeRange): Map[String, String] = params ++ Map(
      INDEX_RANGE_COLUMN -> range.getAttributeName,
      INDEX_RANGE_MIN -> range.getMin.toString,
      INDEX_RANGE_MAX -> range.getMax.toString)
  }
}
