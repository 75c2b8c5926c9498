/*
 * Runs a block and logs its elapsed wall-clock milliseconds at info level; the log call sits in a
 * finally block, so the time is logged even when the block throws.
 */
package com.garralin.atlas.common.time

import com.garralin.atlas.common.log.LazyLogging

/**
 * 计时工具
 */
object AtlasTimer extends LazyLogging {
  /**
   * 执行f并记录耗时
   */
  def costTime[T](name: String)(f: => T): T = {
    val start = System.currentTimeMillis()
    try f finally logger.info(s"$name 耗时:${System.currentTimeMillis() - start}ms")
  }
}
