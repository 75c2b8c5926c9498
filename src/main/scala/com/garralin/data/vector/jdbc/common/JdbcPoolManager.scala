package com.garralin.data.vector.jdbc.common

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.{Condition, ReentrantLock}

import com.garralin.atlas.common.config.AtlasSystemProperties.SystemProperty
import com.garralin.atlas.common.error.ParamException
import com.garralin.atlas.common.log.LazyLogging
import javax.sql.DataSource

object JdbcPoolManager extends LazyLogging {

  /**
   * internal datasource pool
   * String       : dataSourceId
   * AtomicInteger: user count for current datasource
   * DataSource   : reference for database connectpool
   */
  val jdbcPool: java.util.Map[String, (AtomicInteger, DataSource)] = new java.util.HashMap[String, (AtomicInteger, DataSource)]();

  /**
   * A daemon thread that monitors the jdbc pool idle status
   */
  val JDBC_MONITOR = new JdbcMonitor
  val MONITOR_THREAD = new Thread(JDBC_MONITOR, "jdbcMonitor")
  var MONITOR_IS_START = false

  val CLEAR_LOCK = new ReentrantLock()
  var CLEAR_CONDITION: Condition = CLEAR_LOCK.newCondition()
  var CLEAR_RUNNING = false

  val JDBC_MONITOR_INTERVAL = 1000L
  /**
   * Configuration item, when the number of jdbc pool user is 0 and exceeds this configuration time, the jdbc pool will be released
   */
  val JDBC_IDLE_MS = "atlas.data.vector.jdbc.monitor.idle.ms"
  val DEFAULT_IDLE_MS = new SystemProperty(JDBC_IDLE_MS, "1800000").toLong.get
  // Setting the idle time below the monitor interval fails class initialisation. The default
  // 1800000 ms is 30 minutes.
  if (DEFAULT_IDLE_MS < JDBC_MONITOR_INTERVAL) {
    throw ParamException("设置的jdbc连接空间超时时间配置项atlas.data.vector.jdbc.monitor.idle.ms必须大于" + JDBC_MONITOR_INTERVAL)
  }

  /**
   * Each call adds one user to the pool and must be matched by removeDataSource. Otherwise the
   * count never returns to 0 and the monitor never closes the pool.
   */
  def getDataSource(dataSourceId: String, createDataSource: () => DataSource): DataSource = {
    checkJdbcMonitor()
    // Lookup, creation and the count go under the lock that the monitor holds while it checks and
    // closes a pool, so a caller never gets a pool that is being closed.
    this.synchronized {
      if (!jdbcPool.containsKey(dataSourceId)) {
        jdbcPool.put(dataSourceId,(new AtomicInteger(0),createDataSource()))
        logger.info(s"创建Jdbc数据连接池 $dataSourceId")
      }

      // A newly created entry starts at 0, so its first caller sees 1.
      val currentValue = jdbcPool.get(dataSourceId)._1.incrementAndGet()
      logger.info(s"数据库连接池 $dataSourceId 支持的线程数量 $currentValue")
      jdbcPool.get(dataSourceId)._2
    }
  }

  def checkJdbcMonitor(): Unit = {
    if (!MONITOR_IS_START) {
      this.synchronized {
        if (!MONITOR_IS_START) {
          logger.info(s"启动jdbc监控任务")
          MONITOR_THREAD.setDaemon(true)
          MONITOR_THREAD.start()
          MONITOR_IS_START = true
        }
      }
    }

    // if Jdbc pool clearing is in progress,wait the pool clear finish signal
    if (CLEAR_RUNNING) {
      CLEAR_LOCK.lock()
      logger.info(s"等待数据库连接池清理进程!")
      try {
        while (CLEAR_RUNNING) {
          CLEAR_CONDITION.await()
        }
      } catch {
        // An interrupt ends the wait, and the caller continues to getDataSource.
        case e: InterruptedException => e.printStackTrace()
      } finally {
        logger.info(s"唤醒数据库等待进程!")
        CLEAR_LOCK.unlock()
      }
    }
  }

  /**
   * Unknown ids are ignored. Closing is done only by the monitor thread.
   */
  def removeDataSource(dataSourceId: String): Unit = this.synchronized {
    if (jdbcPool.containsKey(dataSourceId)) {
      val currentValue = jdbcPool.get(dataSourceId)._1.decrementAndGet()
      logger.info(s"数据库连接池 $dataSourceId 支持的线程数量 $currentValue")
    }
  }

  class JdbcMonitor extends Runnable {
    override def run(): Unit = {

      while (true) {
        // The keys are copied before the sleep, so a pool created during the sleep is checked only
        // in the next round. Each pool is checked and closed under the lock that getDataSource
        // takes.
        val keyIterator = JdbcPoolManager.synchronized(jdbcPool.keySet().toArray()).iterator
        Thread.sleep(DEFAULT_IDLE_MS)
        while (keyIterator.hasNext) {
          val key = keyIterator.next()
          JdbcPoolManager.synchronized {
            if (jdbcPool.containsKey(key)) {
              jdbcPool.get(key) match {
                case (counter, dataSource) =>
                  //try to clear the unused jdbc pool
                  if (counter.get() == 0) {
                    CLEAR_RUNNING = true
                    CLEAR_LOCK.lock()
                    try {
                      dataSource match {
                        // Pools that are not AutoCloseable are only logged, but are still removed
                        // from the map.
                        case ds: AutoCloseable =>
                          ds.close()
                          logger.info(s"数据库连接池 $key 关闭")
                        case ds =>
                          logger.warn(s"无法关闭连接池对象:${ds.getClass.getSimpleName}")
                      }
                      jdbcPool.remove(key)
                      CLEAR_RUNNING = false
                      CLEAR_CONDITION.signalAll()
                    } finally {
                      CLEAR_LOCK.unlock()
                    }
                  }
              }
            }
          }
        }
      }
    }
  }
}
