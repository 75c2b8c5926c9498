/*
 * Plain stand-in for an HBase endpoint coprocessor: instead of running the aggregator inside each
 * region server, execute scans every region's row keys from the client, one task per region on
 * the given pool, and hands them to the aggregator that AggregatorClass names. The result is the
 * same (computed from the table's rows); only where it runs differs.
 */
package com.garralin.atlas.hbase.rpc.coprocessor

import java.util.concurrent.{ExecutorService, Future, TimeUnit, TimeoutException}

import com.garralin.atlas.common.collection.CloseableIterator
import com.garralin.atlas.common.error.VerificationException
import com.google.protobuf.ByteString
import org.apache.hadoop.hbase.TableName
import org.apache.hadoop.hbase.client.{Connection, Scan}
import org.apache.hadoop.hbase.filter.{FirstKeyOnlyFilter, KeyOnlyFilter, FilterList}

import scala.collection.JavaConverters._

/**
 * 按region聚合表中的行。
 */
object AtlasCoprocessor {
  //截止时间(毫秒时间戳)
  val TimeoutOpt = "atlas.coprocessor.timeout"
  //聚合类
  val AggregatorClass = "atlas.coprocessor.aggregator.class"

  /**
   * region内行键的聚合
   */
  trait AtlasAggregator {
    def aggregate(rowKeys: Iterator[Array[Byte]], options: Map[String, String]): Seq[ByteString]
  }

  def execute(conn: Connection, tableName: TableName, scan: Scan, options: Map[String, String],
              pool: ExecutorService): CloseableIterator[ByteString] = {
    val deadline = options.get(TimeoutOpt).map(_.toLong).getOrElse(Long.MaxValue)
    val aggregator = Class.forName(options(AggregatorClass)).getDeclaredConstructor().newInstance().asInstanceOf[AtlasAggregator]
    val regions = conn.getRegionLocator(tableName).getAllRegionLocations.asScala.map(_.getRegion)
    val futures: Seq[Future[Seq[ByteString]]] = regions.map { region =>
      pool.submit(() => {
        val regionScan = new Scan(scan).withStartRow(region.getStartKey).withStopRow(region.getEndKey)
          .setFilter(new FilterList(new FirstKeyOnlyFilter, new KeyOnlyFilter))
        val table = conn.getTable(tableName)
        try {
          val scanner = table.getScanner(regionScan)
          try aggregator.aggregate(scanner.iterator().asScala.map(_.getRow), options) finally scanner.close()
        } finally table.close()
      })
    }
    val results = try futures.flatMap { future =>
      val remaining = deadline - System.currentTimeMillis()
      if (remaining <= 0) throw new TimeoutException()
      future.get(remaining, TimeUnit.MILLISECONDS)
    } catch {
      case _: TimeoutException =>
        futures.foreach(_.cancel(true))
        throw VerificationException(s"coprocessor执行超时:$tableName")
    }
    new CloseableIterator[ByteString] {
      private val iterator = results.iterator

      override def hasNext: Boolean = iterator.hasNext

      override def next(): ByteString = iterator.next()

      override def close(): Unit = {}
    }
  }
}
