/*
 * Treats a directory as shapefile storage: each dataset is the set of component files named after
 * it inside its namespace directory, plus a hidden staging directory used while writing. Schema
 * creation removes old files when force-write allows and prepares the staging directory. Reading
 * the schema opens the .shp, tags the feature type with a geometry class and dimension, and
 * converts it. DAOs come from a ServiceLoader factory chosen by the mixed-in file system's storage
 * name, and that file system's path helpers do all file work.
 */
package com.garralin.atlas.data.vector.shapefile.storage.common

import com.garralin.atlas.common.error.{ExistException, NotFoundException, NotImplementedException}
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.shapefile.dao.ShapeFileDMDaoFactory
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemaUtils}
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.geotools.data.shapefile.ShapefileDataStore
import org.locationtech.jts.geom.{Lineal, Polygonal, Puntal}

/**
 * shapefile存储：数据集为命名空间目录下的 <name>.shp/.shx/.dbf/.prj
 */
abstract class ShapeFileStorageInfo[F] extends AtlasStorageInfo {
  self: FileSystemStorageInfo[F] =>

  //扩展参数
  protected var storageParams: Map[String, String] = _

  //连接数据存储
  protected def _connection(): Unit

  override def connection(): Boolean = {
    _connection()
    // The subclass connection runs first; a missing root path only logs a warning and reports
    // false instead of throwing.
    if (!_isExist(_getStoragePath(storageParams))) {
      logger.warn(s"连接的数据路径不存在:" + _getStoragePath(storageParams))
      return false
    }
    true
  }

  /**
   * The staging directory comes first, then the four components: for the name roads this lists
   * .roads, roads.shp, roads.shx, roads.dbf and roads.prj, each merged onto the namespace
   * directory.
   */
  private def datasetFiles(storageName: AtlasDataName): Seq[String] = {
    val datasetSchemaPath = ShapeFileStorageInfo.getDataSetSchemaPath(this, storageParams, storageName)
    (("." + storageName.localName) +: ShapeFileStorageInfo.EXTENSIONS.map(storageName.localName + _))
      .map(_mergePath(datasetSchemaPath, _))
  }

  override def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    val datasetSchemaPath = ShapeFileStorageInfo.getDataSetSchemaPath(this, storageParams, storageName)
    // The namespace directory is created before any check, so it exists even when the call then
    // throws.
    _makeDir(datasetSchemaPath)
    val isAppend = params.getOrElse(AtlasStorageInfo.STORAGE_IS_APPEND, "false").toBoolean
    //如果设置了强制写,则会删除原有的文件
    val writeForce = params.getOrElse(AtlasStorageInfo.STORAGE_WRITE_FORCE, "true").toBoolean

    WithTargetClass[AtlasVectorSchema](schema) { _ =>
      // Append is rejected before any file check; with force-write off, any existing file or
      // staging directory aborts with ExistException naming the first one found.
      if (isAppend) throw NotImplementedException("未实现追加写入shapefile的功能!")
      val existFiles = datasetFiles(storageName).filter(_isExist)
      if (existFiles.nonEmpty && !writeForce) throw ExistException("文件已存在:" + existFiles.head)
      existFiles.foreach(_delete)
      // A fresh, empty staging directory is left for the write DAO to build the shapefile in.
      _makeDir(_mergePath(datasetSchemaPath, "." + storageName.localName))
    }
  }

  override def deleteSchema(storageName: AtlasDataName): Boolean = {
    // Reports true whether or not any file was present.
    datasetFiles(storageName).filter(_isExist).foreach(_delete)
    true
  }

  override def existSchema(storageName: AtlasDataName): Boolean =
    // An empty local name counts as absent instead of resolving to a path inside the bare
    // directory.
    StringUtils.isNotEmpty(storageName.localName) && _isExist(shpPath(storageName))

  private def shpPath(storageName: AtlasDataName): String =
    _mergePath(ShapeFileStorageInfo.getDataSetSchemaPath(this, storageParams, storageName), storageName.localName + ShapeFileStorageInfo.SHP)

  /**
   * 结构来自 .shp/.dbf/.prj：属性、几何类型与坐标系
   */
  override def getSchema(storageName: AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema = {
    if (!existSchema(storageName)) throw NotFoundException(s"未找到数据集文件:" + shpPath(storageName))
    val store = new ShapefileDataStore(new java.io.File(shpPath(storageName)).toURI.toURL)
    // The store is disposed right after the schema is read; only the feature type is used
    // afterwards.
    val oSft = try store.getSchema() finally store.dispose()
    val binding = oSft.getGeometryDescriptor.getType.getBinding
    // Classes are 1 for point types, 2 for line types, 3 for polygon types and 0 otherwise; a
    // MultiLineString binding implements Lineal and gives 2.
    val geometryClass: Byte =
      if (classOf[Puntal].isAssignableFrom(binding)) 1
      else if (classOf[Lineal].isAssignableFrom(binding)) 2
      else if (classOf[Polygonal].isAssignableFrom(binding)) 3
      else 0
    if (geometryClass > 0) {
      oSft.setGeometryType(geometryClass)
      oSft.setGeometryDimension((geometryClass - 1) << 2)
    }

    AtlasVectorSchemaUtils.createVectorSchema(dataName, storageName, oSft, params)
  }

  override def getAllDataSetNames(storageNameSpace: String): Array[String] = {
    throw NotImplementedException("暂未实现当前接口!")
  }

  override def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit = {
    throw NotImplementedException("未实现索引更新方法")
  }

  override def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    // The factory is looked up on every call, so the ServiceLoader scan repeats for each DAO.
    val factory = ShapeFileDMDaoFactory.getDao(_getStorageName())
    // Per-call params are merged after the storage params and override them on duplicate keys.
    WithTargetClass[AtlasVectorSchema](schema)(avs => factory.createDMRDao(avs, storageParams ++ params))
  }

  override def getAtlasDataSetWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao = {
    val factory = ShapeFileDMDaoFactory.getDao(_getStorageName())
    WithTargetClass[AtlasVectorSchema](atlasSchema)(avs => factory.createDMWDao(storageName, avs, createSchema, storageParams))
  }

  override def getDataStoreFormat: String = ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT

  override def getStorageParams: Map[String, String] = storageParams

  override def getDaoFactoryParams: Map[String, String] =
    // Subclass parameters come after the format entry, so they can override it.
    Map(AtlasDataStore.DATA_STORE_FORMAT -> ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT) ++ _getDaoFactoryParams

  def _getDaoFactoryParams: Map[String, String]
}

object ShapeFileStorageInfo {
  val SHP = ".shp"
  //shapefile的各组成文件
  val EXTENSIONS: Seq[String] = Seq(SHP, ".shx", ".dbf", ".prj")

  /**
   * 数据集所在的命名空间目录
   */
  def getDataSetSchemaPath(fs: FileSystemStorageInfo[_], storageParams: Map[String, String], storageName: AtlasDataName): String = {
    // A null or empty namespace maps to the storage root itself.
    val storagePath = fs._getStoragePath(storageParams)
    if (StringUtils.isEmpty(storageName.nameSpace)) storagePath else fs._mergePath(storagePath, storageName.nameSpace)
  }
}
