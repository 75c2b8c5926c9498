/*
 * Two-part data set name made of a namespace and a local name; as a case class, equality and
 * hashing use both parts.
 */
package com.garralin.atlas.data.common.data

/**
 * 数据集名称：命名空间 + 名称
 */
case class AtlasDataName(private val ns: String, private val name: String) {
  def nameSpace(): String = ns

  def localName(): String = name
}
