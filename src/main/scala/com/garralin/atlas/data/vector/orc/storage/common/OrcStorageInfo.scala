/*
 * Manages ORC vector datasets on a file system, relying on the FileSystemStorageInfo it is mixed
 * with for every path operation. A dataset sits under the storage root joined with its nameSpace,
 * as an entry named by localName plus a dot-prefixed sibling directory. createSchema, deleteSchema
 * and existSchema work on those two paths. getSchema reads a JSON metadata file inside the
 * localName entry, decodes the stored feature type and builds a new schema carrying column
 * selection, a CQL-derived spatial range and geometry user data. Read and write DAOs come from a
 * factory looked up by storage name. The root path is derived from storageParams, so every path
 * method reads that field.
 */
package com.garralin.atlas.data.vector.orc.storage.common

import java.nio.charset.StandardCharsets

import com.garralin.atlas.common.error.{ExistException, NotFoundException, NotImplementedException, NotSupportException}
import com.garralin.atlas.common.utils.CollectionUtils
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.feature.sft.{RichSimpleFeatureType, commonOpt, spatialOpt}
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import com.garralin.atlas.data.vector.orc.dao.OrcDMDaoFacotry
import com.garralin.atlas.data.vector.orc.datastore.OrcAtlasDataStore
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemaUtils, AtlasVectorSchemas}
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization.read
import org.locationtech.geomesa.filter.FilterHelper
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.locationtech.jts.geom.Geometry

/**
 * The self-type makes the concrete class also a FileSystemStorageInfo[F], which supplies every
 * underscore-prefixed file operation used here; subclasses must also supply _connection and
 * _getDaoFactoryParams.
 */
abstract class OrcStorageInfo[F] extends AtlasStorageInfo {
  self:FileSystemStorageInfo[F] =>

  //扩展参数
  protected var storageParams: Map[String, String] = _

  //连接数据存储
  protected def _connection()

  /**
   * Runs _connection first, then checks the root path built from storageParams; a missing root
   * logs a warning and yields false instead of throwing.
   */
  override def connection(): Boolean = {
    _connection()
    if (!_isExist(_getStoragePath(storageParams))) {
      logger.warn(s"连接的数据路径不存在:" + _getStoragePath(storageParams))
      return false
    }
    true
  }

  /**
   * Prepares the dataset location for a fresh write: it ensures the namespace directory exists,
   * then, unless appending, removes the localName entry and its dot-prefixed sibling and recreates
   * the sibling as an empty directory. An empty localName leaves only the namespace directory;
   * append mode always throws.
   */
  override def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    //数据集所在目录
    val datasetSchemaPath = getDataSetSchemaPath(storageName)
    _makeDir(datasetSchemaPath)

    // Absent keys mean not appending and forced overwrite; toBoolean throws on any value other
    // than true or false in any letter case.
    val isAppend = params.getOrElse(AtlasStorageInfo.STORAGE_IS_APPEND, "false").toBoolean
    //如果设置了强制写,则会删除原有的文件
    val writeForce = params.getOrElse(AtlasStorageInfo.STORAGE_WRITE_FORCE, "true").toBoolean

    WithTargetClass[AtlasVectorSchema](schema) {
      atlasVectorSchema =>
        if (!isAppend) {
          if (StringUtils.isNotEmpty(storageName.localName)) {
            //需要删除的文件（包含的其他的附属文件）
            val deleteFiles = Array[String](storageName.localName, "."+storageName.localName)
            if (CollectionUtils.nonEmpty(deleteFiles)) {
              deleteFiles.indices.foreach {
                index =>
                  val deleteFilePath = _mergePath(datasetSchemaPath, deleteFiles(index))
                  if (_isExist(deleteFilePath)) {
                    // writeForce is the same for both paths, so a refusal throws before either
                    // path is deleted and existing files stay untouched.
                    if (!writeForce) {
                      throw ExistException("文件已存在:" + deleteFilePath)
                    } else {
                      _delete(deleteFilePath)
                    }
                  }
              }

              // The sibling is recreated whether or not it existed before, so after a successful
              // call it is always present and empty.
              _makeDir(_mergePath(datasetSchemaPath, "."+storageName.localName))
            }
          }
        } else {
          throw NotImplementedException("未实现追加写入shapefile的功能!")
        }
    }
  }

  /**
   * Deletes the same two paths as createSchema, skipping any that are absent, and returns true
   * whether or not anything was removed.
   */
  override def deleteSchema(storageName: AtlasDataName): Boolean = {
    val datasetSchemaPath = getDataSetSchemaPath(storageName)
    //需要删除的文件（包含的其他的附属文件）
    val deleteFiles = Array[String](storageName.localName, "."+storageName.localName)
    if (CollectionUtils.nonEmpty(deleteFiles)) {
      deleteFiles.indices.foreach {
        index =>
          val deleteFilePath = _mergePath(datasetSchemaPath, deleteFiles(index))
          if (_isExist(deleteFilePath)) {
            _delete(deleteFilePath)
          }
      }
    }
    true
  }

  /**
   * Also creates the namespace directory as a side effect; only the localName entry decides the
   * answer, and the dot-prefixed sibling is not checked.
   */
  override def existSchema(storageName: AtlasDataName): Boolean = {
    val datasetSchemaPath = getDataSetSchemaPath(storageName)
    _makeDir(datasetSchemaPath)

    //如果存在schema文件,则认为当前的schema存在
    if (StringUtils.isNotEmpty(storageName.localName)) {
      //要求存在的文件
      val requireFilePath = _mergePath(datasetSchemaPath, storageName.localName)
      _isExist(requireFilePath)
    } else {
      false
    }
  }

  /**
   * Appends nameSpace to the root, with _separatorChar unless the root is exactly "/": root "/"
   * with nameSpace "ns" gives "/ns", root "/data" gives "/data", separator, "ns". A null or empty
   * nameSpace returns the root unchanged.
   */
  def getDataSetSchemaPath(storageName: AtlasDataName): String ={
    var datasetSchemaPath = _getStoragePath(storageParams)
    if (StringUtils.isNotEmpty(storageName.nameSpace)) {
      if(StringUtils.equals(datasetSchemaPath,"/")){
        datasetSchemaPath = datasetSchemaPath + storageName.nameSpace
      }else{
        datasetSchemaPath = datasetSchemaPath +_separatorChar+ storageName.nameSpace
      }
    }
    datasetSchemaPath
  }

  /**
   * storageName locates the stored data, while dataName names the schema that is returned.
   */
  override def getSchema(storageName: AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema = {
    val dataNameSchema = getDataSetSchemaPath(storageName)
    val orcDirPath = _mergePath(dataNameSchema, storageName.localName)
    //先检查元数据文件是否存在
    val metadataPath = _mergePath(orcDirPath, OrcStorageInfo.OrcMetadata)
    if (!_isExist(metadataPath)) {
      logger.error(s"未找到数据集元数据文件:" + metadataPath)
      throw NotFoundException(s"未找到数据集元数据文件:" + metadataPath)
    }
    //读取元数据文件
    val standardInput = _getStandardInput(metadataPath,storageParams)
    // Any failure while reading is rethrown as NotSupportException; the finally block closes the
    // stream on success and on failure.
    val metadataBytes = try {
            // The buffer is sized from getLength narrowed to Int and filled by a single read call.
            val bytes = new Array[Byte](standardInput.getLength.toInt)
            standardInput.read(bytes)
            bytes
          } catch {
            case _: Throwable =>
              logger.error(s"读取数据集元数据文件失败:" + metadataPath)
              throw NotSupportException(s"未找到数据集元数据文件:" + metadataPath + "!")
          } finally {
            standardInput.closeStream()
          }
    //元数据以json写入
    implicit val formats: DefaultFormats.type = DefaultFormats
    // The metadata is parsed as a flat JSON object of string keys and string values.
    val metadata = read[Map[String,String]](new String(metadataBytes,StandardCharsets.UTF_8))

    //TODO 自定义列，过滤条件都应该体现在schema中
    val avsSpec = metadata.getOrElse(OrcStorageInfo.OrcAvsSpec,throw NotFoundException(s"无法在元数据中找到指定的key:"+OrcStorageInfo.OrcAvsSpec))
    val oAvs = AtlasVectorSchemas.decode(avsSpec)
    // The new schema takes the decoded feature types but is named by dataName and records
    // storageName as its origin.
    val nAvs = new AtlasVectorSchema(dataName)
    nAvs.setSimpleFeatureTypes(oAvs)
    nAvs.setOriginDataName(storageName)

    //附加选中列、cql过滤器
    val selectColumnsOpt = params.get(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS)
    //先获取几何过滤条件
    var selectRangeOpt:Option[Geometry] = None
    val cqlOpt = params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
    // The CQL is parsed against the stored type oAvs, so its attribute names must match the stored
    // columns.
    if(cqlOpt.isDefined && oAvs.getGeometryDescriptor != null){
      // Only geometries the CQL constrains on the default geometry attribute are taken. They are
      // unioned into the spatial select range; with no such geometry, or no geometry attribute,
      // the range stays None.
      val filterVisitor = FilterHelper.extractGeometries(
        FastFilterFactory.toFilter(oAvs, cqlOpt.get), oAvs.getGeometryDescriptor.getLocalName)

      if(filterVisitor.nonEmpty)
        {
          val union = JTSUtils.toUnionGeometry(filterVisitor.values)
          selectRangeOpt = Some(union)
        }
    }
    AtlasVectorSchemaUtils.setSelectInfo(nAvs,selectColumnsOpt,selectRangeOpt)

    // The data-type tag is set from nAvs after the select info is applied: VECTOR when it has a
    // geometry attribute, NORMAL otherwise.
    if(nAvs.getGeometryDescriptor != null){
      nAvs.getUserData.put(DataManager.DATA_TYPE, DataManager.DataType.VECTOR)
    }
    else{
      nAvs.getUserData.put(DataManager.DATA_TYPE, DataManager.DataType.NORMAL)
    }

    // Stored user-data values are converted through toString, so a non-numeric dimension or
    // geometry type throws NumberFormatException.
    if(oAvs.getUserData.containsKey(commonOpt.GEOMETRY_DIMENSION)){
      nAvs.setGeometryDimension(oAvs.getUserData.get(commonOpt.GEOMETRY_DIMENSION).toString.toInt)
    }
    if(oAvs.getUserData.containsKey(commonOpt.GEOMETRY_TYPE)){
      nAvs.setGeometryType(oAvs.getUserData.get(commonOpt.GEOMETRY_TYPE).toString.toByte)
    }
    if(oAvs.getUserData.containsKey(spatialOpt.CRS_CORD)){
      nAvs.getUserData.put(spatialOpt.CRS_CORD, oAvs.getUserData.get(spatialOpt.CRS_CORD).toString)
    }

    AtlasVectorSchemaUtils.addIdentity(nAvs)
    nAvs
  }

  override def getAllDataSetNames(storageNameSpace: String): Array[String] ={
    throw NotImplementedException("暂未实现当前接口!")
  }

  override def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit = {
    throw NotImplementedException("未实现索引更新方法")
  }

  /**
   * Call params sit on the right of ++, so they override storageParams entries with the same key.
   */
  override def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    val orcDMDaoFactory = OrcDMDaoFacotry.getDao(_getStorageName())
    WithTargetClass[AtlasVectorSchema](schema) {
      atlasVectorSchema =>
        orcDMDaoFactory.createDMRDao(atlasVectorSchema, storageParams ++ params)
    }
  }

  /**
   * createSchema is cast to AtlasVectorSchema and throws ClassCastException if it is another kind;
   * only storageParams reach the write DAO.
   */
  override def getAtlasDataSetWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao = {
    val orcDMDaoFactory = OrcDMDaoFacotry.getDao(_getStorageName())
    WithTargetClass[AtlasVectorSchema](atlasSchema) {
      atlasVectorSchema =>
        orcDMDaoFactory.createDMWDao(storageName, atlasVectorSchema, createSchema.asInstanceOf[AtlasVectorSchema], storageParams)
    }
  }

  override def getDataStoreFormat: String = OrcAtlasDataStore.ORC_STORAGE_FORMAT

  override def getStorageParams: Map[String,String] = storageParams

  /**
   * Subclass entries are added after the format entry, so one with the same key replaces it.
   */
  override def getDaoFactoryParams: Map[String, String] = {
    Map(
      AtlasDataStore.DATA_STORE_FORMAT -> OrcAtlasDataStore.ORC_STORAGE_FORMAT
    ) ++ _getDaoFactoryParams
  }

  def _getDaoFactoryParams: Map[String, String]

}

/**
 * Names of the metadata file inside each dataset directory and of the JSON key holding the encoded
 * feature type.
 */
object OrcStorageInfo extends Serializable {
  //orc元数据文件
  val OrcMetadata = "orc.metadata"
  //orc元数据文件的SFT键值
  val OrcAvsSpec = "atlas.fs.avs.spec"
}
