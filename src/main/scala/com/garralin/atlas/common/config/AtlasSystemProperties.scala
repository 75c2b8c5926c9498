/*
 * Resolves configuration keys from JVM system properties first and then from the bundled default
 * properties file. SystemProperty wraps a key and its fallback value as typed Options.
 */
package com.garralin.atlas.common.config

import java.util.Properties

import scala.util.Try

/**
 * 系统配置：JVM系统属性优先，其次为随主代码发布的默认配置文件 atlas-default.properties
 */
object AtlasSystemProperties {
  val DEFAULT_PROPERTIES_FILE = "atlas-default.properties"

  /**
   * Loaded once, on first lookup. A missing resource leaves the properties empty, so every file
   * lookup then returns null.
   */
  private lazy val defaults: Properties = {
    val properties = new Properties()
    val in = getClass.getClassLoader.getResourceAsStream(DEFAULT_PROPERTIES_FILE)
    if (in != null) {
      try properties.load(in) finally in.close()
    }
    properties
  }

  /**
   * 未配置时返回null
   */
  def getProperty(key: String): String = Option(System.getProperty(key)).getOrElse(defaults.getProperty(key))

  /**
   * Falls back to the given default only when neither the system properties nor the file define
   * the key.
   */
  def getProperty(key: String, default: String): String = Option(getProperty(key)).getOrElse(default)

  case class SystemProperty(property: String, default: String = null) {
    def option: Option[String] = Option(getProperty(property, default))

    /**
     * Trims before parsing, so " 8 " gives Some(8). Text that does not parse, such as "abc", gives
     * None rather than throwing.
     */
    def toInt: Option[Int] = option.flatMap(v => Try(v.trim.toInt).toOption)

    def toLong: Option[Long] = option.flatMap(v => Try(v.trim.toLong).toOption)

    def toBoolean: Option[Boolean] = option.flatMap(v => Try(v.trim.toBoolean).toOption)
  }
}
