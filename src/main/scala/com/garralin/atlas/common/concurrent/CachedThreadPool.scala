/*
 * Hands out one fixed-size pool of daemon threads per name, caching each pool in a map so that
 * later calls with the same name share it.
 */
package com.garralin.atlas.common.concurrent

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ExecutorService, Executors, ThreadFactory}

import scala.collection.mutable

/**
 * 按名称缓存的固定大小线程池，线程为守护线程
 */
object CachedThreadPool {
  private val pools = mutable.Map[String, ExecutorService]()

  /**
   * Synchronized, so concurrent first calls for a name create only one pool. threadNum takes
   * effect only on that first call; later calls return the cached pool unchanged.
   */
  def getPool(name: String, threadNum: Int): ExecutorService = synchronized {
    pools.getOrElseUpdate(name, Executors.newFixedThreadPool(threadNum, new ThreadFactory {
      private val ids = new AtomicInteger()

      override def newThread(r: Runnable): Thread = {
        val thread = new Thread(r, s"$name-${ids.incrementAndGet()}")
        thread.setDaemon(true)
        thread
      }
    }))
  }
}
