/*
 * Gives mixers a logger created on first use and named after the runtime class, with a trailing $
 * removed so that Scala objects log under their plain name; the field is transient.
 */
package com.garralin.atlas.common.log

import org.slf4j.{Logger, LoggerFactory}

/**
 * 按需创建日志对象
 */
trait LazyLogging {
  @transient protected lazy val logger: Logger = LoggerFactory.getLogger(getClass.getName.stripSuffix("$"))
}
