/*
 * Splits the row keys of one region into runs of PARTITION_NUM rows. Each run becomes one
 * ByteString holding its first and last key, each prefixed by its length.
 */
package com.garralin.atlas.gwvector.storage.hbase.server.common

import java.nio.ByteBuffer

import com.garralin.atlas.hbase.rpc.coprocessor.AtlasCoprocessor.AtlasAggregator
import com.google.protobuf.ByteString

/**
 * 将region的行按PARTITION_NUM行一段切分，每段给出 [int长度][起始行键][int长度][结束行键]，结束行键包含在内
 */
class PartitionHbaseAggregator extends AtlasAggregator {
  override def aggregate(rowKeys: Iterator[Array[Byte]], options: Map[String, String]): Seq[ByteString] = {
    // The option must be present and parse as a positive int, because grouped rejects zero or
    // less.
    val partitionNum = options(PartitionHbaseAggregator.PARTITION_NUM).toInt
    rowKeys.grouped(partitionNum).map { run =>
      // Example: a size of 2 over keys a, b, c gives the pairs (a, b) and (c, c). An empty region
      // gives nothing.
      val (start, end) = (run.head, run.last)
      ByteString.copyFrom(ByteBuffer.allocate(8 + start.length + end.length)
        .putInt(start.length).put(start).putInt(end.length).put(end).array())
    }.toList
  }
}

object PartitionHbaseAggregator {
  val AggregatorClass: String = classOf[PartitionHbaseAggregator].getName
  //每个分区的行数
  val PARTITION_NUM = "atlas.gwvector.partition.num"
}
