/*
 * Connects gw-vector storage to HBase. _canProcess accepts parameters whose storage format names
 * HBase, then resolves the ZooKeeper quorum and builds storageParams. The connection, admin, meta
 * table, table and close calls all look up the cached connection by that quorum, so they depend on
 * _canProcess having set it. close releases the admin, meta table and connection in turn, and
 * getSplits derives split keys from the schema's key index space.
 */
package com.garralin.atlas.data.vector.gwvector

import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.common.error.NotMatchException
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.nosql.common.NoSqlStorageInfo
import com.garralin.atlas.data.storage.nosql.hbase.HbaseStorageInfo
import com.garralin.atlas.data.vector.gwvector.storage.common.{GwVectorDataParams, GwVectorStorageInfo}
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.vector.common.geomesa.IndexKeySpaceFactory
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.hbase.TableName
import org.apache.hadoop.hbase.client.{BufferedMutator, Table}

/**
  * gw-vector存储在hbase中
  */
class GwVectorHbaseStorageInfo extends GwVectorStorageInfo[BufferedMutator, Table] with HbaseStorageInfo {

  var zkQuorum: String = _

  override def connection(): Boolean = {
    // Connects with the parameters built in _canProcess, then creates the metadata table if
    // absent; it returns true unless one of these calls throws.
    connectionHbase(storageParams)
    _createMetaIfNotExist()
    true
  }

  override def _getAdmin = getHbaseAdmin(zkQuorum)

  override protected def _getMetaTable = getHbaseMetaTable(zkQuorum)

  override protected def _getDaoFactoryParams(): Map[String, String] =
    Map(NoSqlStorageInfo.STORAGE_CLASS -> HbaseStorageInfo.STORAGE_NAME)

  /**
   * Each resource is set to null after release, so a second close skips it. An aborted admin, or a
   * connection that is already closed or aborted, is dropped without calling close on it.
   */
  override def close(): Unit = {
    val connStub = cacheConnection(zkQuorum)
    if (connStub != null) {
      if (connStub.admin != null) {
        if (!connStub.admin.isAborted) {
          connStub.admin.close()
        }
        connStub.admin = null
      }
      if (connStub.metaTable != null) {
        connStub.metaTable.close()
        connStub.metaTable = null
      }
      if (connStub.conn != null) {
        if (!connStub.conn.isClosed && !connStub.conn.isAborted) {
          connStub.conn.close()
        }
        connStub.conn = null
      }
    }
  }

  override def _canProcess(params: Map[String, String]): Boolean = {
    val isHbase = params.get(AtlasStorageInfo.STORAGE_FORMAT)
      .exists(_.equalsIgnoreCase(HbaseStorageInfo.STORAGE_NAME))

    if (isHbase) {
      val storagePath = params.getOrElse(AtlasStorageInfo.STORAGE_PATH, null)

      //从AtlasSystemProperties中获取默认的zk配置，可被参数覆盖
      zkQuorum = AtlasSystemProperties.getProperty("hbase.zookeeper.quorum")

      // The hbase.zookeeper.quorum system property is the default quorum. A non-blank group 5 from
      // a matching storage path replaces it, and a blank or non-matching path keeps the default.
      if (StringUtils.isNotBlank(storagePath)) {
        val matcher = GwVectorDataParams.NOSQL_PATTERN.matcher(storagePath)
        // 使用Matcher对象的find方法来查找匹配项
        if (matcher.find()) {
          if (matcher.groupCount() != 14) {
            val msg = s"请检查数据路径，数据路径部分参数有缺失!"
            throw new NotMatchException(msg)
          }

          val zks = matcher.group(5)
          if (StringUtils.isNotBlank(zks)) {
            zkQuorum = zks
          }
        }
      }

      // storageParams is replaced, not merged: it holds only the quorum and, when non-blank, the
      // config directory.
      val configPath = params.getOrElse(AtlasStorageInfo.STORAGE_CONF_DIR, "")
      storageParams = Map("hbase.zookeeper.quorum" -> zkQuorum)
      if (StringUtils.isNotBlank(configPath)) {
        storageParams ++= Map(AtlasStorageInfo.STORAGE_CONF_DIR -> configPath)
      }
      true
    } else {
      false
    }
  }

  override def _getTable(tableName: TableName): Table = {
    cacheConnection(zkQuorum).conn.getTable(tableName)
  }

  /**
   * The schema must be an AtlasVectorSchema, or the cast throws ClassCastException.
   */
  override protected def getSplits(schema: AtlasSchema, params: Map[String, String]): Seq[Array[Byte]] = {
    val keyIndexSpace = IndexKeySpaceFactory(params).createKeyIndexSpace(schema.asInstanceOf[AtlasVectorSchema], params)
    keyIndexSpace.getSplits()
  }
}

object GwVectorHbaseStorageInfo extends Serializable {
  val CoprocessorClass = "com.garralin.atlas.hbase.server.coprocessor.AtlasCoprocessor"
}
