/*
 * Manages vector dataset schemas kept in a NoSQL store, where each schema is saved as an encoded
 * feature type in a metadata area, and hands out read and write DAOs for those datasets.
 * createSchema uses the append and force flags to choose one path for an existing dataset: drop
 * and rewrite it, refuse, or only check that the new schema is compatible. A new schema goes
 * through _writeSchema, which adds spatial index settings and stores the encoded type, and then
 * _createTable. getSchema does the reverse: it decodes the stored type and adds select columns, a
 * spatial range taken from a CQL filter, and geometry and CRS details. The storage primitives come
 * from the NoSqlStorageInfo self-type.
 */
package com.garralin.atlas.data.vector.gwvector.storage.common

import java.nio.charset.StandardCharsets

import com.garralin.atlas.common.config.AtlasSystemProperties._
import com.garralin.atlas.common.error.{ExistException, NotEqualException, NotFoundException, NotSupportException}
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.nosql.common.NoSqlStorageInfo
import com.garralin.atlas.data.vector.common.feature.sft.{RichSimpleFeatureType, SimpleFeatureTypeUtils}
import com.garralin.atlas.data.vector.common.feature.sft.commonOpt._
import com.garralin.atlas.data.vector.common.feature.sft.spatialOpt._
import com.garralin.atlas.data.vector.common.feature.sft.deencode.SimpleFeatureTypes
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import com.garralin.atlas.data.vector.gw.datastore.GwVectorAtlasDataStore
import com.garralin.atlas.data.vector.gwvector.dao.GwVectorDMDaoFactory
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemaUtils, AtlasVectorSchemas}
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.atlas.index.vector.common.geomesa.IndexKeySpaceFactory
import com.garralin.atlas.index.vector.common.geomesa.xz2.XZ2IndexKeySpaceFactory
import org.locationtech.geomesa.filter.FilterHelper
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.simple.SimpleFeatureType

abstract class GwVectorStorageInfo[WRITER, READER] extends AtlasStorageInfo {
  // The self-type lets this class be mixed only into a NoSqlStorageInfo, which supplies _exists,
  // _delete, _writeMetadata, _getMetadata, _createTable and _createMetaIfNotExist.
  this: NoSqlStorageInfo[WRITER, READER] =>

  /**
   * Holds null until it is assigned. The read DAO gets this map merged with per-call params, the
   * write DAO gets it alone, and getStorageParams returns it as is.
   */
  protected var storageParams:Map[String,String] = _

  override def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    // Append defaults to false and force to true, so with neither flag set an existing dataset is
    // deleted and recreated. toBoolean throws on any value other than true or false, in any letter
    // case.
    val isAppend = params.getOrElse(AtlasStorageInfo.STORAGE_IS_APPEND,"false").toBoolean
    val writeForce = params.getOrElse(AtlasStorageInfo.STORAGE_WRITE_FORCE,"true").toBoolean

    WithTargetClass[AtlasVectorSchema](schema) {
      avs =>
        // A schema without a default geometry is rejected before the storage is touched at all.
        if (avs.getGeometryDescriptor() == null) {
          val msg = s"无法找到空间字段!"
          throw NotFoundException(msg)
        }

        // The metadata area must exist before _exists can query it.
        _createMetaIfNotExist()
        // There are four outcomes. If the dataset exists and neither append nor force is set, it
        // is refused. If it exists and force is set, it is deleted and rewritten. If it exists and
        // append is set, only the schemas are compared and nothing is written. If it does not
        // exist, it is written and its table created, whatever the flags say.
        if (_exists(storageName)) {
          if (!isAppend) {
            if (writeForce) {
              _delete(storageName)
              _writeSchema(schema, storageName, params)
              _createTable(schema, storageName, params)
            } else {
              val msg = s"文件已存在:$storageName"
              throw ExistException(msg)
            }
          } else {
            //追加写入
            val oSchema = getSchema(storageName, null, params).asInstanceOf[AtlasVectorSchema]
            // Only attribute names are compared, not their types. For example, an original of a,
            // b, geom accepts a new a, geom, but rejects a new a, c because c is missing.
            if (!_compare(oSchema, avs)) {
              val msg = s"追加写入的数据结构与已存在数据结构不同:\n 原始结构为:${SimpleFeatureTypes.encodeType(oSchema, includeUserData = true)}" +
                s"\n 新结构为:${SimpleFeatureTypes.encodeType(avs, includeUserData = true)}"
              throw NotEqualException(msg)
            }
          }
        } else {
          _writeSchema(schema, storageName, params)
          _createTable(schema, storageName, params)
        }
    }
  }

  /**
   * Only XZ2 is supported. The key is matched without regard to case, but the canonical name is
   * stored. A missing or other key throws NotSupportException. This writes into the given schema's
   * user data in place.
   */
  def _addIndexParams(schema: AtlasSchema, params: Map[String, String]): Unit ={
    WithTargetClass[AtlasVectorSchema](schema) {
      avs =>
        params.get(IndexKeySpaceFactory.SPATIAL_KEY) match {
          case Some(value) if XZ2IndexKeySpaceFactory.NAME.equalsIgnoreCase(value) =>
            avs.getUserData.put(IndexKeySpaceFactory.SPATIAL_KEY, XZ2IndexKeySpaceFactory.NAME)
            // The XZ2 level comes from params, falling back to the system property. The shard
            // comes only from the system property and is added only when that property is set.
            avs.getUserData.put(XZ2IndexKeySpaceFactory.XZ2_LEVEL, params.getOrElse(XZ2IndexKeySpaceFactory.XZ2_LEVEL, getProperty(XZ2IndexKeySpaceFactory.XZ2_LEVEL)))
            SystemProperty(XZ2IndexKeySpaceFactory.XZ2_SHARD).option.foreach(shard => avs.getUserData.put(XZ2IndexKeySpaceFactory.XZ2_SHARD, shard))
          case other =>
            val msg = s"不支持当前空间索引类型:${other.getOrElse("空")}"
            throw NotSupportException(msg)
        }
    }
  }

  def _writeSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    WithTargetClass[AtlasVectorSchema](schema) {
      avs =>
        //设置索引参数
        _addIndexParams(schema, params)

        // The schema is encoded and decoded again, and the four runtime keys are removed from the
        // decoded type, so they are not saved in the metadata. The index keys added just above
        // stay in it.
        val sft = AtlasVectorSchemas.decodeSft(AtlasVectorSchemas.encodeSft(avs))
        sft.getUserData.remove(SELECT_RANGE)
        sft.getUserData.remove(COUNT)
        sft.getUserData.remove(GEOMETRY_TYPE)
        sft.getUserData.remove(GEOMETRY_DIMENSION)
        _writeMetadata(storageName, SimpleFeatureTypes.encodeType(sft, includeUserData = true))
    }
  }

  /**
   * Unlike getSchema, this first makes sure the metadata area exists, so checking a fresh store
   * returns false instead of failing.
   */
  override def existSchema(storageName: AtlasDataName): Boolean = {
    _createMetaIfNotExist()
    _exists(storageName)
  }

  override def deleteSchema(storageName: AtlasDataName): Boolean = {
    _delete(storageName)
  }

  // 新结构的非几何字段均存在于原结构中时返回true
  protected def _compare(oSchema: AtlasSchema, schema: AtlasSchema):Boolean = {
    val oAttributeDescriptors = SimpleFeatureTypeUtils.getAttributesNoDefaultGeometry(oSchema.asInstanceOf[SimpleFeatureType])
    val attributeDescriptors = SimpleFeatureTypeUtils.getAttributesNoDefaultGeometry(schema.asInstanceOf[SimpleFeatureType])
    attributeDescriptors.map(x => x.getLocalName).diff(oAttributeDescriptors.map(x => x.getLocalName)).isEmpty
  }

  override def getAllDataSetNames(storageNameSpace: String): Array[String] = {
    _getAllDataSetNames(storageNameSpace)
  }

  /**
   * Throws NotFoundException for a missing dataset. The stored UTF-8 type is parsed under the
   * storage namespace and local name, then wrapped in a new schema named dataName whose origin is
   * storageName.
   */
  override def getSchema(storageName: AtlasDataName, dataName:AtlasDataName, params: Map[String, String]): AtlasSchema = {
    if (_exists(storageName)) {
      val sftBytes = _getMetadata(storageName)
      val sftString = new String(sftBytes, StandardCharsets.UTF_8)
      val oSft = SimpleFeatureTypes.createType(storageName.nameSpace(), storageName.localName(), sftString)
      val nAvs = new AtlasVectorSchema(dataName)
      nAvs.setSimpleFeatureTypes(oSft)
      nAvs.setOriginDataName(storageName)

      //处理选择列和过滤是否存在
      val selectColumnsOpt = params.get(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS)
      var selectRangeOpt: Option[Geometry] = None
      val cqlOpt = params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
      if(cqlOpt.isDefined){
        // Collects the geometries used against the geometry attribute in the CQL. For example, a
        // BBOX(geom,0,0,1,1) filter yields one polygon, and that polygon becomes the select range.
        // A filter with no spatial predicate leaves the range as None.
        val filterVisitor = FilterHelper.extractGeometries(FastFilterFactory.toFilter(oSft, cqlOpt.get), oSft.getGeometryDescriptor.getLocalName)
        if(filterVisitor.nonEmpty){
          //获取本次过滤参数
          val union = JTSUtils.toUnionGeometry(filterVisitor.values)
          selectRangeOpt = Some(union)
        }
      }

      AtlasVectorSchemaUtils.setSelectInfo(nAvs,selectColumnsOpt,selectRangeOpt)

      //数据类型为vector类型
      nAvs.getUserData.put(DataManager.DATA_TYPE,DataManager.DataType.VECTOR)
      //设置几何类型
      if (oSft.getUserData.containsKey(GEOMETRY_DIMENSION)) {
        // The stored values are strings, so a non-numeric dimension or type throws
        // NumberFormatException.
        RichSimpleFeatureType(nAvs).setGeometryDimension(oSft.getUserData.get(GEOMETRY_DIMENSION).toString.toInt)
      }
      if (oSft.getUserData.containsKey(GEOMETRY_TYPE)) {
        RichSimpleFeatureType(nAvs).setGeometryType(oSft.getUserData.get(GEOMETRY_TYPE).toString.toByte)
      }
      if (oSft.getUserData.containsKey(CRS_CORD)){
        nAvs.getUserData.put(CRS_CORD,oSft.getUserData.get(CRS_CORD).toString)
      }

      AtlasVectorSchemaUtils.addIdentity(nAvs)

      nAvs
    } else {
      val msg = s"未找到指定数据集:$storageName"
      throw NotFoundException(msg)
    }
  }

  /**
   * Index updates are accepted and ignored.
   */
  override def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit = {
  }

  override def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    val gwVectorDMDaoFactory: GwVectorDMDaoFactory =
      GwVectorDMDaoFactory.getDao(_getStorageName())
    WithTargetClass[AtlasVectorSchema](schema) {
      schema =>
        // With ++, per-call params replace storageParams entries that share a key.
        gwVectorDMDaoFactory.createDMRDao(schema, storageParams ++ params)
    }
  }

  override def getAtlasDataSetWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao = {
    val gwVectorDMDaoFactory: GwVectorDMDaoFactory =
      GwVectorDMDaoFactory.getDao(_getStorageName())
    WithTargetClass[AtlasVectorSchema](atlasSchema) {
      atlasVectorSchema =>
        // createSchema must be an AtlasVectorSchema, or the cast throws ClassCastException.
        gwVectorDMDaoFactory.createDMWDao(storageName, atlasVectorSchema, createSchema.asInstanceOf[AtlasVectorSchema],storageParams)
    }
  }

  override def getDataStoreFormat: String = GwVectorAtlasDataStore.GW_VECTOR_STORAGE_FORMAT

  override def getDaoFactoryParams: Map[String, String] = {
    // Subclass params are appended last, so a subclass key equal to DATA_STORE_FORMAT would
    // replace the vector format here.
    Map(
      AtlasDataStore.DATA_STORE_FORMAT -> GwVectorAtlasDataStore.GW_VECTOR_STORAGE_FORMAT
    ) ++ _getDaoFactoryParams()
  }

  protected def _getDaoFactoryParams(): Map[String, String]

  override def getStorageParams: Map[String, String] = storageParams
}
