/*
 * Copies a value from a caller's parameter map into a target map under a possibly different key.
 * The three methods differ in how they handle a missing value: throw, skip, or fall back to system
 * configuration.
 */
package com.garralin.atlas.common.params

import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.common.error.ParamException

import scala.collection.mutable

/**
 * 参数抽取工具
 */
object AtlasParams {
  /**
   * 必须存在的参数，缺失或为null时抛出ParamException
   */
  def putNotNullValue(params: Map[String, String], key: String, map: mutable.Map[String, String], targetKey: String): Unit = {
    val value = params.getOrElse(key, null)
    // A key that is present but mapped to null is treated as missing and throws.
    if (value == null) throw ParamException(s"参数${key}不能为空!")
    map.put(targetKey, value)
  }

  /**
   * 存在时才放入
   */
  def putIfExist(params: Map[String, String], key: String, map: mutable.Map[String, String], targetKey: String): Unit = {
    params.get(key).filter(_ != null).foreach(map.put(targetKey, _))
  }

  /**
   * 参数中不存在时取系统配置中的值，两者都没有则不放入
   */
  def putOrConfigValue(params: Map[String, String], key: String, map: mutable.Map[String, String], targetKey: String): Unit = {
    // The caller's value wins. Otherwise the same key is looked up as a system or default
    // property, and if neither has it the target map is left unchanged.
    params.get(key).filter(_ != null).orElse(Option(AtlasSystemProperties.getProperty(key))).foreach(map.put(targetKey, _))
  }
}
