/*
 * Abstract Parquet storage that, mixed into a file-system storage, places each dataset under the
 * root path (plus the namespace, if given) as a directory named by the local name, with a hidden
 * dot-prefixed sibling. createSchema and deleteSchema clear those two paths, existSchema checks
 * the first one, and getSchema reads a JSON metadata file inside the dataset directory. From that
 * file it decodes the stored schema and builds a new one that carries the caller's column and
 * spatial selection. storageParams feeds every path lookup and both DAOs, and the DAO factory is
 * looked up by storage name.
 */
package com.garralin.atlas.data.vector.parquet.storage.common

import java.nio.charset.StandardCharsets

import com.garralin.atlas.common.error.{ExistException, NotFoundException, NotImplementedException, NotSupportException}
import com.garralin.atlas.common.io.StandardInput
import com.garralin.atlas.common.utils.CollectionUtils
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.feature.sft.{RichSimpleFeatureType, commonOpt, spatialOpt}
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import com.garralin.atlas.data.vector.parquet.dao.ParquetDMDaoFacotry
import com.garralin.atlas.data.vector.parquet.datastore.ParquetAtlasDataStore
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemaUtils, AtlasVectorSchemas}
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization.read
import org.locationtech.geomesa.filter.FilterHelper
import org.locationtech.geomesa.filter.factory.FastFilterFactory

abstract class ParquetStorageInfo[F] extends AtlasStorageInfo{
  // The self-type supplies the file helpers used below (_isExist, _makeDir, _mergePath, _delete,
  // _getStandardInput), so a concrete subclass must also be a FileSystemStorageInfo.
  self:FileSystemStorageInfo[F]=>
  import ParquetStorageInfo._

  /**
   * Starts as null until assigned; every root-path lookup passes it to _getStoragePath.
   */
  protected var storageParams: Map[String, String] = _

  protected def _connection(): Unit

  /**
   * A missing root only logs a warning and returns false; nothing is thrown, so callers must check
   * the result.
   */
  override def connection(): Boolean = {
    _connection()
    val exist = _isExist(_getStoragePath(storageParams))
    if(!exist){
      logger.warn("连接的数据路径不存在:" + _getStoragePath(storageParams))
    }
    exist
  }

  override def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    val datasetSchemaPath = getDataSetSchemaPath(storageName)
    //构建目录
    _makeDir(datasetSchemaPath)

    // Append defaults to false and force-write to true, so with empty params any existing dataset
    // is overwritten.
    val isAppend = params.getOrElse(AtlasStorageInfo.STORAGE_IS_APPEND, "false").toBoolean
    val writeForce = params.getOrElse(AtlasStorageInfo.STORAGE_WRITE_FORCE, "true").toBoolean

    WithTargetClass(schema) { avs: AtlasVectorSchema =>
      if (!isAppend) {
        if (StringUtils.isNotEmpty(storageName.localName)) {
          // For local name "roads", both "roads" and ".roads" are checked; with force-write off,
          // the first one found raises ExistException, and nothing is deleted beforehand.
          val deleteFiles = Array(storageName.localName, s".${storageName.localName}")
          if (CollectionUtils.nonEmpty(deleteFiles)) {
            var index = 0
            while (index < deleteFiles.length) {
              val deleteFilePath = _mergePath(datasetSchemaPath, deleteFiles(index))
              if (_isExist(deleteFilePath)) {
                if (!writeForce)
                  throw ExistException(s"文件已存在:$deleteFilePath")
                else
                  _delete(deleteFilePath)
              }

              index += 1
            }

            // Only the hidden directory is recreated; the path named by the local name is not made
            // here.
            _makeDir(_mergePath(datasetSchemaPath, s".${storageName.localName}"))
          }
        }
      } else
        // This else pairs with the isAppend check, so an append request throws instead of writing.
        throw NotImplementedException("未实现追加写入shapefile的功能!")
    }
  }

  /**
   * Removes the same two paths createSchema clears, skipping any that are absent.
   */
  override def deleteSchema(storageName: AtlasDataName): Boolean = {
    val datasetSchemaPath = getDataSetSchemaPath(storageName)

    val deleteFiles = Array(storageName.localName, s".${storageName.localName}")
    if (CollectionUtils.nonEmpty(deleteFiles)) {
      var index = 0
      while (index < deleteFiles.length) {
        val deleteFilePath = _mergePath(datasetSchemaPath, deleteFiles(index))
        if (_isExist(deleteFilePath)) {
          _delete(deleteFilePath)
        }

        index += 1
      }
    }

    // Returns true whether or not anything existed to delete.
    true
  }

  /**
   * Creating the schema directory here means even an existence check builds the namespace
   * directory.
   */
  override def existSchema(storageName: AtlasDataName): Boolean = {
    val datasetSchemaPath = getDataSetSchemaPath(storageName)
    //构建目录
    _makeDir(datasetSchemaPath)

    if (StringUtils.isNotEmpty(storageName.localName)) {
      val requireFilePath = _mergePath(datasetSchemaPath, s"${storageName.localName}")
      _isExist(requireFilePath)
    }
    else {
      //数据集名称为空
      false
    }
  }

  /**
   * With root "/data" and namespace "ns", the result is "/data", the separator, then "ns"; with
   * root "/" it is "/ns", which avoids a doubled separator. An empty namespace returns the root
   * unchanged.
   */
  def getDataSetSchemaPath(storageName:AtlasDataName):String={
    var datasetSchemaPath = _getStoragePath(storageParams)
    if (StringUtils.isNotEmpty(storageName.nameSpace)) {
      if (StringUtils.equals(datasetSchemaPath, "/"))
        datasetSchemaPath += s"${storageName.nameSpace}"
      else
        datasetSchemaPath += s"${_separatorChar}${storageName.nameSpace}"
    }
    datasetSchemaPath
  }

  override def getSchema(storageName: AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema = {
    //TODO：增加geometry为null的异常判定
    implicit val formats = DefaultFormats

    val dataNameSchema = getDataSetSchemaPath(storageName)
    val parquetDirPath = _mergePath(dataNameSchema, s"${storageName.localName}")
    // The metadata sits at <schema dir>/<localName>/geoparquet.metadata.
    val metadataPath = _mergePath(parquetDirPath, ParquetMetadata)

    if(!_isExist(metadataPath)){
      logger.error(s"未找到数据集元数据文件:${metadataPath}")
      throw NotFoundException(s"未找到数据集元数据文件:${metadataPath}")
    }
    else {
      val standardInput: StandardInput = _getStandardInput(metadataPath, storageParams)
      var metadataBytes:Array[Byte] = null
      try {
        // The whole file goes into one array sized from getLength truncated to Int; any failure
        // becomes NotSupportException, and the finally block closes the stream either way.
        metadataBytes = new Array[Byte](standardInput.getLength.toInt)
        standardInput.read(metadataBytes)
      }
      catch {
        case ex: Throwable => {
          logger.error(s"读取数据集元数据文件失败:${metadataPath}")
          throw NotSupportException(s"未找到数据集元数据文件:${metadataPath}!")
        }
      }
      finally {
        standardInput.closeStream()
      }

      // The metadata is a flat JSON object of string values; it must hold the encoded schema under
      // atlas.fs.avs.spec, or NotFoundException is raised.
      val metadata = read[Map[String, String]](new String(metadataBytes, StandardCharsets.UTF_8))
      val avsSpec = metadata.getOrElse(ParquetAvsSpec, throw NotFoundException(s"无法在元数据中找到指定的key:${ParquetAvsSpec}"))
      val oAvs = AtlasVectorSchemas.decode(avsSpec)

      // The result takes the requested dataName and copies the stored feature types, recording
      // storageName as its origin.
      val nAvs = new AtlasVectorSchema(dataName)
      nAvs.setSimpleFeatureTypes(oAvs)
      nAvs.setOriginDataName(storageName)

      //读取行列裁切器
      val selectColumnsOpt = params.get(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS)
      var selectRangeOpt: Option[org.locationtech.jts.geom.Geometry] = None
      val cqlOpt = params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
      if (cqlOpt.isDefined && oAvs.getGeometryDescriptor != null) {
        // Only geometry constraints on the default geometry column survive. They are unioned into
        // one spatial range, and with no such constraint, or no geometry column, no range is set.
        val filterVisitor = FilterHelper.extractGeometries(FastFilterFactory.toFilter(oAvs, cqlOpt.get),
          oAvs.getGeometryDescriptor.getLocalName)
        if (filterVisitor.nonEmpty) {
          val union = JTSUtils.toUnionGeometry(filterVisitor.values)
          selectRangeOpt = Some(union)
        }
      }
      AtlasVectorSchemaUtils.setSelectInfo(nAvs, selectColumnsOpt, selectRangeOpt)

      // Having a geometry column decides whether the dataset is tagged as vector or as plain data.
      if(nAvs.getGeometryDescriptor!=null){
        nAvs.getUserData.put(DataManager.DATA_TYPE,DataManager.DataType.VECTOR)
      }
      else{
        nAvs.getUserData.put(DataManager.DATA_TYPE,DataManager.DataType.NORMAL)
      }

      // Geometry dimension and type are stored as text and parsed back to Int and Byte; a
      // non-numeric value throws NumberFormatException.
      if (oAvs.getUserData.containsKey(commonOpt.GEOMETRY_DIMENSION))
        RichSimpleFeatureType(nAvs).setGeometryDimension(oAvs.getUserData.get(commonOpt.GEOMETRY_DIMENSION).toString.toInt)
      if (oAvs.getUserData.containsKey(commonOpt.GEOMETRY_TYPE))
        RichSimpleFeatureType(nAvs).setGeometryType(oAvs.getUserData.get(commonOpt.GEOMETRY_TYPE).toString.toByte)

      if (oAvs.getUserData.containsKey(spatialOpt.CRS_CORD)) {
        nAvs.getUserData.put(spatialOpt.CRS_CORD, oAvs.getUserData.get(spatialOpt.CRS_CORD).toString)
      }

      //设置id列
      AtlasVectorSchemaUtils.addIdentity(nAvs)

      nAvs
    }
  }

  /**
   * Listing datasets is not supported and throws on every call.
   */
  override def getAllDataSetNames(storageNameSpace: String): Array[String] = {
    throw NotImplementedException("暂未实现当前接口!")
  }
  
  /**
   * Index updates are not supported and throw on every call.
   */
  override def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit = {
    throw NotImplementedException("未实现索引更新方法")
  }
  
  override def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    val parquetDMDaoFactory = ParquetDMDaoFacotry.getDao(_getStorageName)

    WithTargetClass(schema) { atlasVectorSchema: AtlasVectorSchema =>
      // Call params are appended after the stored params, so on a shared key the call's value
      // wins.
      parquetDMDaoFactory.createDMRDao(atlasVectorSchema, this.storageParams ++ params)
    }
  }

  override def getAtlasDataSetWriteDao(storageName:AtlasDataName,atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao = {
    val parquetDMDaoFactory = ParquetDMDaoFacotry.getDao(_getStorageName)

    WithTargetClass(atlasSchema) { atlasVectorSchema: AtlasVectorSchema =>
      // Unlike the reader, the writer gets only the stored params, and createSchema is cast to
      // AtlasVectorSchema, so any other type throws ClassCastException.
      parquetDMDaoFactory.createDMWDao(storageName,atlasVectorSchema,createSchema.asInstanceOf[AtlasVectorSchema],this.storageParams)
    }
  }

  override def getDataStoreFormat: String = ParquetAtlasDataStore.PARQUET_STORAGE_FORMAT

  override def getStorageParams: Map[String, String] = storageParams

  override def getDaoFactoryParams:Map[String, String] = {
    // Subclass entries are added after the format entry, so one under the same key would replace
    // the Parquet format.
    Map(AtlasDataStore.DATA_STORE_FORMAT -> ParquetAtlasDataStore.PARQUET_STORAGE_FORMAT) ++ this._getDaoFactoryParams
  }

  /**
   * Subclasses supply extra DAO factory entries here.
   */
  def _getDaoFactoryParams:Map[String, String]
}

object ParquetStorageInfo extends Serializable {
  /**
   * File name of the dataset metadata and the JSON key that holds the encoded schema.
   */
  val ParquetMetadata = "geoparquet.metadata"
  val ParquetAvsSpec = "atlas.fs.avs.spec"
}
