package com.garralin.atlas.data.storage.nosql.hbase

import java.util.concurrent.atomic.AtomicInteger

import org.apache.hadoop.hbase.client.{Admin, Connection, Table}

import scala.collection.mutable
import scala.util.Try

/**
 * 缓存的hbase连接及其admin与元数据表
 */
class HbaseConnectionStub(var conn: Connection, var admin: Admin, var metaTable: Table)

/**
 * 按标识共享的连接：每次getConnection计数加一，removeConnection减一，为0时关闭连接
 */
object HbaseConnectionStub {
  private val connections = mutable.Map[String, (AtomicInteger, Connection)]()

  def getConnection(dataSourceId: String, createConnection: => Connection): Connection = synchronized {
    val entry = connections.get(dataSourceId).filterNot(e => e._2.isClosed || e._2.isAborted).getOrElse {
      val created = (new AtomicInteger(0), createConnection)
      connections.put(dataSourceId, created)
      created
    }
    entry._1.incrementAndGet()
    entry._2
  }

  def removeConnection(dataSourceId: String): Unit = synchronized {
    connections.get(dataSourceId).foreach { case (counter, conn) =>
      if (counter.decrementAndGet() <= 0) {
        connections.remove(dataSourceId)
        Try(conn.close())
      }
    }
  }
}
