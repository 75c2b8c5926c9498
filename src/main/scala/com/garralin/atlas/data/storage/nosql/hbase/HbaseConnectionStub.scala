/*
 * Keeps one HBase connection per data source id in a process-wide map and reuses it until it is
 * closed or aborted. HbaseConnectionStub instances only group a connection with its admin and meta
 * table.
 */
package com.garralin.atlas.data.storage.nosql.hbase

import org.apache.hadoop.hbase.client.{Admin, Connection, Table}

import scala.collection.mutable
import scala.util.Try

/**
 * 缓存的hbase连接及其admin与元数据表
 */
class HbaseConnectionStub(var conn: Connection, var admin: Admin, var metaTable: Table)

/**
 * 按标识缓存的连接：getConnection取缓存的连接（没有或已关闭时新建），removeConnection关闭并丢弃该标识的连接
 */
object HbaseConnectionStub {
  private val connections = mutable.Map[String, Connection]()

  /**
   * Synchronized on the companion, so concurrent callers for one id share a connection. The
   * by-name createConnection runs only when no live cached connection exists, and its result
   * replaces a dead one.
   */
  def getConnection(dataSourceId: String, createConnection: => Connection): Connection = synchronized {
    connections.get(dataSourceId).filterNot(c => c.isClosed || c.isAborted).getOrElse {
      val created = createConnection
      connections.put(dataSourceId, created)
      created
    }
  }

  def removeConnection(dataSourceId: String): Unit = synchronized {
    // Close failures are swallowed by Try, so the entry is always dropped.
    connections.remove(dataSourceId).foreach(conn => Try(conn.close()))
  }
}
