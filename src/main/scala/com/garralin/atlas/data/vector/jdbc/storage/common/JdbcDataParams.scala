/*
 * Translates user parameters for JDBC vector data. The data url is split into namespace and table,
 * connection keys are copied through, and read and create options are picked out under their
 * internal names. canProcess accepts only the JDBC store format.
 */
package com.garralin.atlas.data.vector.jdbc.storage.common

import com.garralin.atlas.common.error.ParamException
import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.dataset.AtlasDataSetProvider
import com.garralin.atlas.data.common.storage.AtlasDataParams.RichDataParams
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo}
import com.garralin.atlas.data.vector.jdbc.dao.JdbcDMRDao
import com.garralin.atlas.data.vector.jdbc.datastore.JdbcAtlasDataStore
import com.garralin.atlas.dataset.vector.common.AbstractVectorDataParams
import org.geotools.jdbc.JDBCDataStoreFactory

import scala.collection.mutable

/**
 * jdbc的数据参数：数据url为 <命名空间>/<表名>，连接由 host、port、database、schema、user、passwd 参数给出，
 * dbtype缺省为postgis，schema缺省为命名空间
 */
class JdbcDataParams extends AbstractVectorDataParams {
  /**
   * Keys of the GeoTools JDBC factory parameters. Only these are forwarded as connection settings.
   */
  private val connectKeys = Seq(JDBCDataStoreFactory.HOST, JDBCDataStoreFactory.PORT, JDBCDataStoreFactory.DATABASE,
    JDBCDataStoreFactory.SCHEMA, JDBCDataStoreFactory.USER, JDBCDataStoreFactory.PASSWD).map(_.key)

  override def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String]) = {
    // Empty segments are dropped, so /ns//table/ still gives [ns, table]. A null url gives no
    // parts.
    val parts = Option(params.getDataUrl).map(_.split("/").filter(_.nonEmpty)).getOrElse(Array.empty[String])
    // Exactly two parts are required, so a/b/c fails. Then dbtype, defaulting to postgis, becomes
    // the storage format, and the schema falls back to the namespace, e.g. gis/roads gives schema
    // gis unless one is given.
    if (parts.length != 2) throw ParamException(s"数据url必须为<命名空间>/<表名>:${params.getDataUrl}")
    (AtlasDataName(parts(0), parts(1)), params ++ Map(
      AtlasStorageInfo.STORAGE_FORMAT -> params.getOrElse(JDBCDataStoreFactory.DBTYPE.key, "postgis"),
      JDBCDataStoreFactory.SCHEMA.key -> params.getOrElse(JDBCDataStoreFactory.SCHEMA.key, parts(0))))
  }

  override def extractConnectParams(params: Map[String, String]): Map[String, String] = {
    val map = mutable.HashMap[String, String]()
    // Carries the storage format produced by extractUrlParams into the connection params under the
    // same key.
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_FORMAT, map, AtlasStorageInfo.STORAGE_FORMAT)
    // Only connection keys present in params are copied, and they keep their names.
    connectKeys.foreach(key => AtlasParams.putIfExist(params, key, map, key))
    map.toMap
  }

  /**
   * 分区方式、分区参数、分区列与首选分区数
   */
  override def extractReadParams(params: Map[String, String]): Map[String, String] = {
    val map = mutable.HashMap[String, String]()
    // The generic partition mode and params keys are renamed to the JDBC reader's keys. The
    // partition column and preferred partition count keep their names.
    AtlasParams.putIfExist(params, AtlasDataParams.ATLAS_PARTITION_MODE, map, JdbcDMRDao.JDBC_PARTITION_MODE)
    AtlasParams.putIfExist(params, AtlasDataParams.ATLAS_PARTITION_PARAMS, map, JdbcDMRDao.JDBC_PARTITION_PARAMS)
    AtlasParams.putIfExist(params, JdbcStorageInfo.ATLAS_PARTITION_COLUMN, map, JdbcStorageInfo.ATLAS_PARTITION_COLUMN)
    AtlasParams.putIfExist(params, AtlasDataSetProvider.PREFER_PARTITION_NUM, map, AtlasDataSetProvider.PREFER_PARTITION_NUM)
    map.toMap
  }

  override def canProcess(params: Map[String, String]): Boolean =
    // Matches the store format ignoring case. An absent key gives false.
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(JdbcAtlasDataStore.JDBC_STORAGE_FORMAT.equalsIgnoreCase)

  /**
   * Schema reads take no extra parameters, and neither do writes.
   */
  override protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String] = Map.empty

  override protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String] =
    // Keeps only the primary key column, primary key name and spatial index options for table
    // creation.
    params.filterKeys(Set(JdbcStorageInfo.ATLAS_PK_COLUMN, JdbcStorageInfo.ATLAS_PK_NAME, JdbcStorageInfo.ATLAS_SPATIAL_INDEX)).toMap

  override protected def _extractWriteParams(params: Map[String, String]): Map[String, String] = Map.empty
}
