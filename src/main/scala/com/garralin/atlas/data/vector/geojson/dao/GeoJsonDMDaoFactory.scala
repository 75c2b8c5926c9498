/*
 * Declares a data-model DAO factory that reports which storage it supports. The companion lookup
 * loads every implementation through ServiceLoader and returns the first one whose canProcess
 * accepts the storage name.
 */
package com.garralin.atlas.data.vector.geojson.dao

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.data.AtlasDataModelDaoFactory

import scala.collection.JavaConversions._

/**
 * 数据模型操作工厂
 */
trait GeoJsonDMDaoFactory extends AtlasDataModelDaoFactory {
  /**
   * 判断当前工厂是否实现该存储的数据友好操作
   */
  def canProcess(storage: String): Boolean
}

object GeoJsonDMDaoFactory{
  def getDao(storage: String): GeoJsonDMDaoFactory = {
    val factories = ServiceLoader.load(classOf[GeoJsonDMDaoFactory])
    // Iteration stops at the first match in ServiceLoader order, so that order decides between
    // factories accepting the same name; no match throws NotFoundException.
    val factoryOpt = factories.iterator().find(_.canProcess(storage))
    if (factoryOpt.isEmpty) {
      val msg = s"无法通过spi获取数据操作工厂类!"
      throw NotFoundException(msg)
    }
    else{
      factoryOpt.get
    }
  }
}
