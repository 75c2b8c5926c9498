/*
 * Defines a factory contract keyed by a storage name, and selects the first implementation found
 * through Java's ServiceLoader whose canProcess accepts that name.
 */
package com.garralin.atlas.data.vector.gwvector.dao

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.data.AtlasDataModelDaoFactory

import scala.collection.JavaConverters._

/**
 * 数据模型数据访问抽象层工厂类
  *
 */
trait GwVectorDMDaoFactory extends AtlasDataModelDaoFactory {
  /**
   * 是否支持
    *
   * @param storage
   * @return
   */
  def canProcess(storage: String): Boolean
}

object GwVectorDMDaoFactory {
  /**
   * 通过spi获取数据操作实现类
    *
   * @param storage
   * @return
   */
  def getDao(storage: String): GwVectorDMDaoFactory = {
    // A new ServiceLoader is built on every call, so providers are discovered and instantiated
    // again each time getDao runs.
    val factories = ServiceLoader.load(classOf[GwVectorDMDaoFactory])
    val factoryOpt = factories.iterator().asScala.find(_.canProcess(storage))

    // find stops at the first accepting provider; when none accepts, a NotFoundException is thrown
    // instead of returning null.
    factoryOpt.getOrElse(throw new NotFoundException("无法通过spi获取数据操作工厂类!"))
  }
}
