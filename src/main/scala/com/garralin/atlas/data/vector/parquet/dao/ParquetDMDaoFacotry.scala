/*
 * Finds, through Java's ServiceLoader, the Parquet DAO factory that accepts a given storage name,
 * and fails when none does.
 */
package com.garralin.atlas.data.vector.parquet.dao

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.data.AtlasDataModelDaoFactory

import scala.collection.JavaConversions._

trait ParquetDMDaoFacotry extends AtlasDataModelDaoFactory{
  def canProcess(storage: String): Boolean
}

object ParquetDMDaoFacotry{
  def getDao(storage: String): ParquetDMDaoFacotry ={
    val factories = ServiceLoader.load(classOf[ParquetDMDaoFacotry])
    val factoryOpt = factories.iterator().find(_.canProcess(storage))
    // Gives the first factory, in ServiceLoader order, whose canProcess returns true; if none is
    // registered or none accepts, NotFoundException is thrown.
    factoryOpt.getOrElse(throw NotFoundException(s"无法通过spi获取数据操作工厂类!"))
  }
}
