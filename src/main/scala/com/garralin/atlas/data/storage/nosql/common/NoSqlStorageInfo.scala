/*
 * Contract for NoSQL backends that keep one metadata row per data set and store features in a data
 * table keyed by row key. Writers and readers are taken from pools together with a data source id,
 * and that id is passed back when each instance is closed. Writes go into an instance cache and
 * are then flushed. Reads scan from a start row key with a limit and shard number and return
 * key/value byte pairs, or converted results.
 */
package com.garralin.atlas.data.storage.nosql.common

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema

/**
 * NoSql存储：元数据表中每个数据集一行结构信息，数据表按行键存放要素
 *
 * @tparam WRITER 写入对象
 * @tparam READER 读取对象
 */
trait NoSqlStorageInfo[WRITER, READER] {
  protected def _createTable(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit

  protected def _createMetaIfNotExist(): Unit

  /**
   * Returns the data set's stored metadata as raw bytes.
   */
  protected def _getMetadata(storageName: AtlasDataName): Array[Byte]

  /**
   * Gives the start and end row keys that bound the data set's rows.
   */
  protected def _getStartAndEndRowKey(storageName: AtlasDataName): (Array[Byte], Array[Byte])

  protected def _writeMetadata(storageName: AtlasDataName, values: String): Unit

  /**
   * Read-modify-write: the function receives the current metadata bytes and returns the new value
   * to store.
   */
  protected def _updateMetadata(storageDataName: AtlasDataName, updateSchema: Array[Byte] => String): Unit

  protected def _delete(storageName: AtlasDataName): Boolean

  protected def _exists(storageName: AtlasDataName): Boolean

  protected def _getStorageName(): String

  def _getAllDataSetNames(storageNameSpace: String): Array[String]

  /**
   * The returned id must be passed back to _closeWriterInstance with the same instance.
   */
  protected def _getWriteInstanceFromPool(params: Map[String, String], storageName: AtlasDataName): (String, WRITER)

  protected def _getReadInstanceFromPool(params: Map[String, String], storageName: AtlasDataName): (String, READER)

  /**
   * Returns at most limit key/value pairs, starting at startRowKey, within shard zShard.
   */
  protected def _readData(instance: READER, readParams: Map[String, String], startRowKey: String, limit: Int, zShard: Int): Iterator[(Array[Byte], Array[Byte])]

  def _readData[FILTER](instance: READER, filter: FILTER, readParams: Map[String, String], startRowKey: String, limit: Int, zShard: Int): Iterator[(Array[Byte], Array[Byte])]

  /**
   * Turns a skip count into the row key position where reading should resume.
   */
  def _offsetToPosition[FILTER](instance: READER, filter: FILTER, readParams: Map[String, String], zShard: Int, skipLength: Int): Array[Byte]

  def _readDataToResult[FILTER, RESULT](instance: READER, filter: FILTER, readParams: Map[String, String], startRowKey: String,
                                        limit: Int, saveFeature: Boolean, zShard: Int): Iterator[RESULT]

  protected def _closeReaderInstance(datasourceId: String, instance: READER): Unit

  /**
   * Cached data is not guaranteed to be written until _flushCacheData is called on the same
   * instance.
   */
  protected def _writeCacheData(instance: WRITER, data: Any): Unit

  protected def _flushCacheData(instance: WRITER): Unit

  protected def _closeWriterInstance(datasourceId: String, instance: WRITER): Unit

  /**
   * Default partitions as start/end row key pairs.
   */
  protected def _getDefaultPartitionInfo(atlasDataName: AtlasDataName, storageParams: Map[String, String]): Array[(Array[Byte], Array[Byte])]
}

object NoSqlStorageInfo {
  //按行键前缀(8字节整数)范围读取，"start_end,..."
  val RANGE_KEY_PREFIX = "atlas.nosql.range.key.prefix"
  //按十六进制行键范围读取，"startHex_endHex,..."
  val RANGE_KEY_PREFIX_SHARD = "atlas.nosql.range.key.prefix.shard"
  /**
   * Parameter key naming the NoSQL storage class.
   */
  val STORAGE_CLASS = "atlas.nosql.storage.class"
}
