/*
 * An HBase-backed read DAO for vector data. Connections are cached by HbaseConnectionStub under a
 * key built from the ZooKeeper quorum. The envelope filter is applied to the stored envelope
 * column. Partitioning first makes sure the table has the expected coprocessor and jar attached,
 * then runs the coprocessor across the table and turns each returned pair of row keys into a hex
 * string range. Fetching the metadata table and computing splits are not supported and throw
 * NotImplementedException.
 */
package com.garralin.atlas.data.vector.gwvector.dao

import com.garralin.atlas.common.concurrent.CachedThreadPool
import com.garralin.atlas.common.config.AtlasSystemProperties.SystemProperty
import com.garralin.atlas.common.error.{NotFoundException, NotImplementedException}
import com.garralin.atlas.common.`with`.WithClose
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.nosql.hbase.{HbaseConnectionStub, HbaseStorageInfo}
import com.garralin.atlas.gwvector.storage.hbase.server.common.PartitionHbaseAggregator
import com.garralin.atlas.hbase.rpc.coprocessor.AtlasCoprocessor
import org.apache.commons.codec.binary.Hex
import org.apache.hadoop.hbase.{CompareOperator, TableName}
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.filter.SingleColumnValueExcludeFilter
import org.apache.hadoop.hbase.util.Bytes
import org.locationtech.jts.geom.Envelope

import java.nio.ByteBuffer
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
 * The parent class is parameterised with BufferedMutator and Table, so the admin, table,
 * long-decoding and filter hooks below are what tie it to HBase.
 */
class GwVectorDMHbaseRDao(override var aSchema: AtlasSchema,storageParams: Map[String, String])
  extends GwVectorDMRDao[BufferedMutator, Table](storageParams) with HbaseStorageInfo {

  private def _getConnection(): Connection = {
    // The key is "PARTITION:" plus the quorum. _removeConnection builds the same key, so it drops
    // exactly the connection cached here.
    val dataSourceId = s"PARTITION:${storageParams("hbase.zookeeper.quorum")}"
    HbaseConnectionStub.getConnection(dataSourceId, createNewConnection(storageParams))
  }

  private def _removeConnection(): Unit = {
    val dataSourceId = s"PARTITION:${storageParams("hbase.zookeeper.quorum")}"
    HbaseConnectionStub.removeConnection(dataSourceId)
  }

  override def _getAdmin: Admin = {
    _getConnection().getAdmin
  }

  override protected def _getMetaTable: Table = {
    throw new NotImplementedException("未实现获取元数据表方法!")
  }

  override protected def getSplits(schema: AtlasSchema, params: Map[String, String]): Seq[Array[Byte]] = {
    throw new NotImplementedException("未实现数据分区方法")
  }

  override def _getTable(tableName: TableName): Table = {
    _getConnection().getTable(tableName)
  }

  override def _getLong(bytes: Array[Byte]): Long = {
    Bytes.toLong(bytes)
  }

  override protected def getEnvelopeFilter[FILTER](queryEnv: Envelope): FILTER = {
    // The comparator takes the query bounds in the order minX, maxX, minY, maxY. This filter also
    // leaves the tested envelope column out of the returned cells.
    new SingleColumnValueExcludeFilter(
      HbaseStorageInfo.DEFAULT_COLUMN_FAMILY,
      HbaseStorageInfo.ENVELOPE_COLUMN_NAME,
      CompareOperator.LESS,
      new org.apache.hadoop.hbase.filter.EnvelopeComparator(
        Array(queryEnv.getMinX, queryEnv.getMaxX, queryEnv.getMinY, queryEnv.getMaxY))).asInstanceOf[FILTER]
  }

  /**
   * 通过hbase的coprocessor进行分区查询
   */
  override protected def getPartitionByNum(partitionCount: Int): Array[(String, String)] = {
    val admin = _getConnection().getAdmin
    val tableName = TableName.valueOf(getTableNameString(atlasVectorSchema.getOriginDataName))
    val table = _getTable(tableName)
    try {
      //1.判断hbase表是否绑定协处理器，如果没有先绑定
      val cpsDescriptorColl = table.getDescriptor.getCoprocessorDescriptors
      // exists becomes true only when the coprocessor class is registered with the same jar path.
      // modify becomes true when the class is registered but the path differs. If the class is
      // absent, both flags stay false.
      var exists = false
      var modify = false
      if (cpsDescriptorColl!=null && !cpsDescriptorColl.isEmpty &&
        cpsDescriptorColl.asScala.exists(cpsDescriptor => cpsDescriptor.getClassName.equals(HbaseStorageInfo.COPROCESSOR_CLASS))) {
        if (cpsDescriptorColl.asScala.exists(cpsDescriptor => cpsDescriptor.getClassName.equals(HbaseStorageInfo.COPROCESSOR_CLASS) &&
          getHbaseCoprocessorPath.equals(Option(cpsDescriptor.getJarPath.orElse(null))))) {
          exists = true
        } else {
          modify = true
        }
      }

      if (!exists) {
        val cpsDescriptor = CoprocessorDescriptorBuilder.newBuilder(HbaseStorageInfo.COPROCESSOR_CLASS)
          .setJarPath(getHbaseCoprocessorPath.getOrElse(throw new NotFoundException("无法找到hbase的coprocessor位置!"))).build
        var tableDescriptor = table.getDescriptor
        if (modify) {
          // The stale registration is removed in its own modifyTable call before the new one is
          // added.
          tableDescriptor = TableDescriptorBuilder.newBuilder(tableDescriptor)
            .removeCoprocessor(HbaseStorageInfo.COPROCESSOR_CLASS).build()
          admin.modifyTable(tableDescriptor)
        }
        tableDescriptor = TableDescriptorBuilder.newBuilder(tableDescriptor)
          .setCoprocessor(cpsDescriptor).build()
        admin.modifyTable(tableDescriptor)
      }

      //2.设置协处理器查询参数
      val pool = CachedThreadPool.getPool("HbaseCoprocessor",
        SystemProperty(HbaseStorageInfo.COPROCESSOR_THREAD).toInt.getOrElse(16))
      val options = Map[String, String](
        (AtlasCoprocessor.TimeoutOpt, (System.currentTimeMillis() + SystemProperty(HbaseStorageInfo.COPROCESSOR_TIMEOUT).toLong.getOrElse(3600000L)).toString),
        (AtlasCoprocessor.AggregatorClass, PartitionHbaseAggregator.AggregatorClass),
        (PartitionHbaseAggregator.PARTITION_NUM, partitionCount.toString)
      )

      //3.并行查询
      val keyRanges = new ArrayBuffer[(String, String)]()
      val startTime = System.currentTimeMillis()
      WithClose(AtlasCoprocessor.execute(_getConnection(), tableName, new Scan(), options, pool)) { iterator =>
        while (iterator.hasNext) {
          val value = iterator.next()
          // Each result is laid out as an int length, the start key, an int length, then the end
          // key. A length of 2 followed by bytes 0x0a and 0xff becomes the hex string "0aff".
          val byteBuffer = ByteBuffer.wrap(value.toByteArray)
          val startLength = byteBuffer.getInt()
          val startKey = new Array[Byte](startLength)
          byteBuffer.get(startKey, 0, startLength)
          val endLength = byteBuffer.getInt()
          val endKey = new Array[Byte](endLength)
          byteBuffer.get(endKey, 0, endLength)
          keyRanges.append((Hex.encodeHexString(startKey), Hex.encodeHexString(endKey)))
        }
      }
      // The logged time is elapsed milliseconds for the coprocessor run only.
      logger.info("Hbase Coprocessor分区查询耗时:" + (System.currentTimeMillis() - startTime))
      keyRanges.toArray
    }
    finally {
      // Close failures are swallowed by Try so that the cached connection is still removed. Each
      // call therefore ends with that connection evicted.
      if (table != null) {
        scala.util.Try(table.close())
      }
      if (admin != null) {
        scala.util.Try(admin.close())
      }
      _removeConnection()
    }
  }
}
