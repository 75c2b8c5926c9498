/*
 * Reads features from a JDBC-backed vector dataset through GeoTools. `partition` asks the database
 * for the integer range of an index column and splits it into per-partition parameter maps.
 * `query` takes one such map, narrows the filter to that partition's slice of the range, opens a
 * pooled data source and a GeoTools JDBC store, and returns an iterator. That iterator either
 * streams rows or buffers them all first, and rebuilds each row through `handleFeature`. Pooled
 * data sources are dropped and stores disposed when reading ends or fails. `afterRead` then clears
 * per-read state from the shared schema.
 */
package com.garralin.atlas.data.vector.jdbc.dao

import com.garralin.atlas.common.config.AtlasSystemProperties.SystemProperty
import com.garralin.atlas.common.error.{NotFoundException, NotSupportException, VerificationException}
import com.garralin.atlas.data.common.data.{AtlasDataModelDao, AtlasDataModelRDao, AtlasDataName}
import com.garralin.atlas.data.common.dataset.AtlasDataSetProvider
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.jdbc.common.{ScalaGeoToolsJdbcDelegate, ScalaGeoToolsJdbcParams}
import com.garralin.atlas.data.vector.common.feature.sf.{FeatureValueTransform, NoTransform, SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.common.feature.sft.{RichSimpleFeatureType, SimpleFeatureTypeUtils}
import com.garralin.atlas.data.vector.jdbc.storage.common.JdbcStorageInfo
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.data.vector.jdbc.common.JdbcPoolManager
import org.apache.commons.lang3.StringUtils
import org.geotools.data.Query
import org.geotools.data.simple.{SimpleFeatureIterator, SimpleFeatureSource}
import org.geotools.data.store.ContentDataStoreUtils
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.geotools.filter.text.ecql.ECQL
import org.geotools.jdbc._
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.locationtech.jts.geom._
import org.locationtech.jts.operation.valid.IsValidOp
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.filter.Filter
import org.opengis.referencing.crs.CoordinateReferenceSystem
import org.slf4j.LoggerFactory
import org.locationtech.jts.geom.util.GeometryFixer

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * Holds one vector schema plus the storage parameters. Every derived field below is computed once
 * at construction and shared by every `query` and `partition` call on this instance.
 */
class JdbcDMRDao (override var aSchema: AtlasSchema,
                  storageParams: Map[String, String]) extends AtlasDataModelRDao{

  /**
   * The schema must be an `AtlasVectorSchema`, otherwise construction fails with a
   * `ClassCastException`.
   */
  val atlasVectorSchema: AtlasVectorSchema = aSchema.asInstanceOf[AtlasVectorSchema]
  /**
   * Position of the main geometry attribute in the target schema; `handleFeature` treats -1 as "no
   * geometry to linearize or validate".
   */
  val geomIndex: Int = atlasVectorSchema.indexOf(atlasVectorSchema.getGeomField)
  //去掉单独修改的参数，补充驱动参数
  val driverConnectParams: Map[String, String] = {
    // Only `partition` connects with these driver parameters; `query` builds its data source from
    // the raw `storageParams`.
    storageParams.filterKeys(storageKey =>
      !ScalaGeoToolsJdbcParams.SINGLE_MODIFY_PARAMS.contains(storageKey)
    ) ++ ScalaGeoToolsJdbcParams.DRIVER_PARAM_MAP
  }

  //是否修复图斑面矢量
  val REPAIR_VECTOR: Boolean = SystemProperty("atlas.data.vector.repair").toBoolean.getOrElse(true)

  //采取流式读取数据
  val STREAM_READ: Boolean = SystemProperty("atlas.data.read.stream").toBoolean.getOrElse(false)

  lazy val logger = LoggerFactory.getLogger(classOf[JdbcDMRDao])

  override def query[Q, R, T](atlasIndex: AtlasIndex[Q, R],
                              queryParams: Map[String, String]): Iterator[T] = {
    val partitionMode = queryParams.get(JdbcDMRDao.JDBC_PARTITION_MODE)
    // `partition` stores the data store URL as the task id, so the pool key becomes "INPUT:" plus
    // that URL; without a task id the key falls back to "INPUT:1".
    val datasourceId = s"INPUT:${queryParams.getOrElse(AtlasDataModelDao.DATA_TASK_ID, "1")}"
    val partitionId = queryParams.apply(JdbcDMRDao.JDBC_PARTITION_INDEX)
    val cqlOpt = queryParams.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
    
    //默认全表扫描
    val filter: Filter = if (cqlOpt.isDefined) {
      FastFilterFactory.toFilter(atlasVectorSchema, cqlOpt.get)
    } else {
      Filter.INCLUDE
    }

    val sft = atlasVectorSchema.getSimpleFeatureTypes.head
    val gf: GeometryFactory = new GeometryFactory()
    // Single-element array so that `handleFeature` can record the dimension of the first geometry
    // it sees and reuse it across calls; -1 means not yet known.
    var dimensions = Array(-1)

    // Stays null unless the number partition mode sets it, in which case fids come from the
    // counter in `handleFeature` instead.
    var oidField: String = null
    //按分区计算读取的索引范围
    val composeFilter = partitionMode match {
      case Some(JdbcDMRDao.PARTITION_BY_NUM) =>
        val numberPerData = queryParams(JdbcDMRDao.JDBC_PARTITION_PARAMS).toInt
        val partitionIndex = queryParams(JdbcDMRDao.JDBC_PARTITION_INDEX).toInt
        val indexRange = JdbcStorageInfo.RichQueryParams(queryParams).getIndexRange
        oidField = indexRange.getAttributeName
        //计算数据偏移量
        val startIndex = indexRange.getMin.toString.toLong + 1l * numberPerData * partitionIndex
        val endIndex = startIndex + numberPerData
        val ff = FastFilterFactory.factory
        // Stores the feature type in the factory's per-thread slot before property filters are
        // built against it.
        FastFilterFactory.sfts.set(sft)
        ff.and(List[Filter](filter,
          ff.greaterOrEqual(ff.property(oidField), ff.literal(startIndex)),
          ff.less(ff.property(oidField), ff.literal(endIndex))).toBuffer.asJava)
      case Some(JdbcDMRDao.PARTITION_BY_SPATIAL) =>
        throw new NotSupportException(s"不支持当前的数据划分方式${JdbcDMRDao.PARTITION_BY_SPATIAL}")
      case None =>
        filter
    }

    val dataSource = JdbcPoolManager.getDataSource(datasourceId, ()=> {
      ScalaGeoToolsJdbcDelegate.getJdbcDataSource(storageParams)
    })
    val ingestDataParams = ScalaGeoToolsJdbcParams.addDataSource(storageParams, dataSource)

    // A null factory is passed here, unlike `partition`, which supplies the factory it looked up.
    val (ds, dsf) = ScalaGeoToolsJdbcDelegate.getGeoToolsDataStore[JDBCDataStore, JDBCDataStoreFactory](
      ingestDataParams, null)

    var transform: Transform = null
    val sfBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(atlasVectorSchema)
    // Positions, in the target schema, of every geometry-typed attribute; `handleFeature` fills
    // nulls and clears user data at these positions.
    val geoFieldIndexes = atlasVectorSchema.getAttributeDescriptors.asScala.filter(
      x => x.isInstanceOf[GeometryDescriptor]
    ).map(_.getLocalName).map(atlasVectorSchema.indexOf).toArray

    val hasGeoField = geoFieldIndexes.nonEmpty
    val currentCRS = if(hasGeoField) atlasVectorSchema.getCRS else null
    val hasOidField = StringUtils.isNotEmpty(oidField)
    // Single-element counter starting at 0 that supplies fids for rows lacking an oid value; it is
    // shared across all features of this query.
    var autoIncreaseKeys = Array(0)

    var jdbcFeatureSource: SimpleFeatureSource = null
    var sfIterator: SimpleFeatureIterator = null
    //针对jdbc的读取，存在动态加载字段的问题，可能需要替换featuretype
    try {
      jdbcFeatureSource = ContentDataStoreUtils.getFeatureSource(ds, sft)
      //获取sft, 从实际读取数据的schema视角来定义transform
      val rawSchema = jdbcFeatureSource.getSchema
      // The transform maps attributes from the schema the database actually reports to the target
      // schema.
      transform = Transform.getTransform(rawSchema, atlasVectorSchema)
      val sfCollection = transform match {
        case trans: FeatureValueTransform =>
          // Fewer value indexes than raw columns means only a subset is needed, so the query
          // selects just those columns.
          if(trans.valueIndexs().length != rawSchema.getAttributeCount){
            //存在字段映射或计算
            val selectFields = trans.valueIndexs().map(rawSchema.getDescriptor)
            val selectFieldNames = selectFields.map(_.getLocalName)
            //处理空间字段, 如果没有选择空间几何字段，忽略空间，
            val geoFieldName = jdbcFeatureSource.getSchema.getGeometryDescriptor match {
              case g: GeometryDescriptor =>
                //判断是否抽选了空间字段
                if (selectFieldNames.contains(g.getLocalName)) {
                  g.getLocalName
                } else {
                  null
                }
              case _ =>
                null
            }
            //重新计算transform
            transform = Transform.getTransform(SimpleFeatureTypeUtils.createSimpleFeatureType(
              AtlasDataName("", rawSchema.getTypeName),
              selectFields,
              geoFieldName
            ), atlasVectorSchema)

            val query = new Query(rawSchema.getTypeName, composeFilter, selectFieldNames.toArray: _*)
            //按照指定字段进行读取
            jdbcFeatureSource.getFeatures(query)
          }else{
            jdbcFeatureSource.getFeatures(composeFilter)
          }
        case _ : NoTransform =>
          jdbcFeatureSource.getFeatures(composeFilter)
      }
      sfIterator = sfCollection.features()
    } catch {
      case t: Throwable =>
        Try(ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds))
        Try(JdbcPoolManager.removeDataSource(datasourceId))
        Try(ds.dispose())
        throw t
    }

    // In streaming mode the iterator, data source and store stay open until `hasNext` first
    // returns false or a call throws.
    if (STREAM_READ) {
      new Iterator[T] {
        // Guards cleanup so it runs once; later `hasNext` calls return false without touching the
        // closed iterator.
        private var finish = false
        override def hasNext: Boolean = try {
          val hasNext = if (finish) {
            false
          } else if (!sfIterator.hasNext) {
            sfIterator.close()
            ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds)
            JdbcPoolManager.removeDataSource(datasourceId)
            ds.dispose()
            finish = true
            false
          } else {
            true
          }
          hasNext
        } catch {
          case t: Throwable =>
            Try(sfIterator.close())
            Try(ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds))
            Try(JdbcPoolManager.removeDataSource(datasourceId))
            Try(ds.dispose())
            throw t
        }

        override def next(): T = {
          try {
            val sf = sfIterator.next()
            handleFeature(sft, sf, hasOidField, oidField, transform, autoIncreaseKeys, dimensions, currentCRS, hasGeoField, geoFieldIndexes, gf, sfBuilder).asInstanceOf[T]
          } catch {
            case t: Throwable =>
              Try(sfIterator.close())
              Try(ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds))
              Try(JdbcPoolManager.removeDataSource(datasourceId))
              Try(ds.dispose())
              throw t
          }
        }
      }
    } else {
      // Buffered mode reads every non-null feature first and releases all resources in the
      // `finally` block, even on error; conversion happens lazily as the result is iterated.
      val jdbcResult = scala.collection.mutable.ArrayBuffer.empty[SimpleFeature]
      try {
        val startTime = System.currentTimeMillis()
        while (sfIterator.hasNext){
          val sf = sfIterator.next()
          if(sf != null){
            jdbcResult.append(sf)
          }
        }
        sfIterator.close()
        // Elapsed time is integer division by 1000, so reads shorter than a second log as 0s.
        val msg = s"筛选条件为：${ECQL.toCQL(composeFilter)}，的数据读取耗时为：${(System.currentTimeMillis() - startTime) / 1000}s"
        logger.info(msg)
      } finally {
        Try(sfIterator.close())
        Try(ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds))
        Try(JdbcPoolManager.removeDataSource(datasourceId))
        Try(ds.dispose())
      }
      if (jdbcResult != null && jdbcResult.nonEmpty) {
        val jdbcResultIterator = jdbcResult.toArray.iterator
        new Iterator[T] {
          override def hasNext: Boolean = {
            jdbcResultIterator.hasNext
          }

          override def next(): T = {
            val sf: SimpleFeature = jdbcResultIterator.next()
            handleFeature(sft, sf, hasOidField, oidField, transform, autoIncreaseKeys, dimensions, currentCRS, hasGeoField, geoFieldIndexes, gf, sfBuilder).asInstanceOf[T]
          }
        }
      } else {
        Iterator.empty
      }
    }
  }

  /**
   * Rebuilds one row in the target schema. The fid is the type's local name, ".", then the oid
   * value, or the counter when the oid is absent or empty: type "roads" with oid 42 gives
   * "roads.42", and without oids the first two rows get "roads.0" and "roads.1". It mutates
   * `autoIncreaseKeys` and `dimensions`.
   */
  def handleFeature(sft: SimpleFeatureType,
                    sf: SimpleFeature,
                    hasOidField: Boolean,
                    oidField: String,
                    transform: Transform,
                    autoIncreaseKeys: Array[Int],
                    dimensions: Array[Int],
                    currentCRS: CoordinateReferenceSystem,
                    hasGeoField: Boolean,
                    geoFieldIndexes: Array[Int],
                    gf: GeometryFactory,
                    sfBuilder: SimpleFeatureBuilder): SimpleFeature = {
    //重新构建feature
    val fid = new StringBuilder(0)
      .append(sft.getName.getLocalPart).append(JdbcDMRDao.FID_DELIMITER)
      .append(if(hasOidField && sf.getAttribute(oidField) != null && StringUtils.isNoneEmpty(sf.getAttribute(oidField).toString)){
        sf.getAttribute(oidField).toString
      } else {
        val currentKey = autoIncreaseKeys.head
        autoIncreaseKeys.update(0, currentKey + 1)
        currentKey.toString
      })
      .toString()
    // Values come back in target-schema order, which is why `geomIndex` and `geoFieldIndexes`
    // index into them directly.
    val values: Array[Object] = transform.eval(sf.getAttributes.asScala)
    if (geomIndex != -1) {
      if (values(geomIndex) != null && values(geomIndex).isInstanceOf[Geometry]) {
        val g = values(geomIndex).asInstanceOf[Geometry]
        if (dimensions.head == -1) dimensions.update(0, g.getDimension)
        //矢量如果是曲线，需要转换
        var ng = GeometryUtils.getLinearizeIfHasCurved(g, currentCRS)
        // An exception from the validity check itself becomes a `VerificationException` carrying
        // the geometry's WKT.
        val valid = try {
          IsValidOp.isValid(ng)
        } catch {
          case t: Throwable =>
            throw new VerificationException(s"无法检查图斑拓扑:${ng.toText}")
        }
        // Invalid geometries are fixed only when `REPAIR_VECTOR` is on; otherwise they pass
        // through unchanged.
        if (REPAIR_VECTOR && !valid) {
          ng = GeometryFixer.fix(ng)
        }
        values.update(geomIndex, ng)
      }
    }

    if (hasGeoField) {
      geoFieldIndexes.foreach(geoFieldIndex => {
        //空间字段存在空值，需要填充默认值
        if (values(geoFieldIndex) == null) {
          values(geoFieldIndex) = gf.createEmpty(dimensions(0))
        }
        //清除几何的userData
        values(geoFieldIndex).asInstanceOf[Geometry].setUserData(null)
      })
    }

    SimpleFeatureBuilderUtils.createSimpleFeature(sfBuilder, values, fid)
  }

  /**
   * Uses its own pooled data source, keyed by the driver prefix plus the store URL, and always
   * disposes the store before returning.
   */
  override def partition[Q, R](atlasIndex: AtlasIndex[Q, R],
                               params: Map[String, String]): Array[Map[String, String]] = {
    val jdbcDataStoreFactory = ScalaGeoToolsJdbcDelegate.getDataStoreFactorySpi[JDBCDataStoreFactory](driverConnectParams)
    val dataSourceUrl = ScalaGeoToolsJdbcDelegate.getDataStoreUrl[JDBCDataStoreFactory](jdbcDataStoreFactory, driverConnectParams)
    val datasourceId = s"${JdbcStorageInfo.ATLAS_JDBC_DRIVER_PREFIX}$dataSourceUrl"

    val dataSource = JdbcPoolManager.getDataSource(datasourceId, ()=> {
      ScalaGeoToolsJdbcDelegate.getJdbcDataSource(driverConnectParams)
    })
    val ingestDataParams = ScalaGeoToolsJdbcParams.addDataSource(driverConnectParams, dataSource)
    val (dataStore, _) = ScalaGeoToolsJdbcDelegate.getGeoToolsDataStore[JDBCDataStore, JDBCDataStoreFactory](
      ingestDataParams, jdbcDataStoreFactory)

    try{
      val partitionMode = params.get(JdbcDMRDao.JDBC_PARTITION_MODE)
      val cqlOpt = params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
      //默认全表扫描
      val filter: Filter = if (cqlOpt.isDefined) {
        FastFilterFactory.toFilter(atlasVectorSchema, cqlOpt.get)
      } else {
        Filter.INCLUDE
      }
      val sft = atlasVectorSchema.getSimpleFeatureTypes.head
      val query = new Query(sft.getTypeName, filter)

      partitionMode match {
        case Some(JdbcDMRDao.PARTITION_BY_NUM) =>
          //按照数量划分分区，基于索引字段进行range查询
          var numberPerData = params.getOrElse(JdbcDMRDao.JDBC_PARTITION_PARAMS,
            throw new NotFoundException("没有找到读取数据时，单个数据划分参数!")).toInt

          //根据Fid-range 去拆分数据
          val indexRange = params
            .get(JdbcStorageInfo.ATLAS_PARTITION_COLUMN)
            .map(iColumn => GeoToolsJdbcProxyUtils.getRange(dataStore, sft, iColumn, query))
            .getOrElse(GeoToolsJdbcProxyUtils.getPkRange(dataStore, sft, query))

          val indexMin = indexRange.getMin.toString.toLong
          val indexMax = indexRange.getMax.toString.toLong

          // Inclusive count of index values: min 1 and max 1000 give 1000.
          val totalRange = indexMax - indexMin + 1
          if (numberPerData < 1){
            throw new VerificationException("参数检查错误，设置的每个分区的图斑数量必须大于等于1")
          }
          // With 1000 values and 300 per partition this gives ceil(3.33) = 4 partitions.
          var numPartitions = Math.ceil(totalRange.toDouble / numberPerData).toInt
          if(params.contains(AtlasDataSetProvider.PREFER_PARTITION_NUM)){
            val preferPartitionNum = params(AtlasDataSetProvider.PREFER_PARTITION_NUM).toInt
            //首选分区数较目前分区数过大，采取首选分区数与总索引值中最小值
            if(preferPartitionNum > 1.2 * numPartitions){
              if(preferPartitionNum > totalRange){
                //分区数大于ID范围，默认5个ID为一个分区
                numberPerData = 5
                numPartitions = Math.ceil(totalRange.toDouble / numberPerData).toInt
              } else {
                numPartitions = preferPartitionNum
                numberPerData = Math.ceil(totalRange.toDouble / numPartitions).toInt
              }
            }
          }

          // Settings shared by every partition; each one then adds its own index and the store URL
          // as task id, which `query` uses to compute its offset and pool key.
          var partitionParams = Map[String, String](
            AtlasVectorSchema.SCHEMA_FILTER_CQL -> ECQL.toCQL(filter),
            JdbcDMRDao.JDBC_PARTITION_PARAMS -> numberPerData.toString,
            JdbcDMRDao.JDBC_PARTITION_MODE -> JdbcDMRDao.PARTITION_BY_NUM
          )

          //记录分区内部索引范围
          partitionParams = JdbcStorageInfo.RichQueryParams(partitionParams)
            .addIndexRange(indexRange)

          Range(0, numPartitions)
            .map(i => {
              partitionParams ++ Map(
                JdbcDMRDao.JDBC_PARTITION_INDEX -> i.toString,
                AtlasDataModelDao.DATA_TASK_ID -> dataSourceUrl
              )
            }).toArray
        case Some(JdbcDMRDao.PARTITION_BY_SPATIAL) =>
          throw new NotSupportException(s"不支持当前的数据划分方式${JdbcDMRDao.PARTITION_BY_SPATIAL}")
        case Some(mode) =>
          throw new NotSupportException(s"不支持当前读取划分模式:${mode}")
        case _ =>
          // Without a mode there is a single partition carrying only the filter, so `query` reads
          // the whole filtered table with counter-based fids.
          Array(Map(
            AtlasVectorSchema.SCHEMA_FILTER_CQL -> ECQL.toCQL(filter),
            JdbcDMRDao.JDBC_PARTITION_INDEX -> 0.toString,
            AtlasDataModelDao.DATA_TASK_ID -> dataSourceUrl
          ))
      }
    }finally {
      // Pool cleanup runs only if the store still holds a data source; the store is disposed
      // either way.
      val jdbcDataSource = dataStore.getDataSource
      if(jdbcDataSource != null){
        Try(ScalaGeoToolsJdbcProxyUtils.setNullDataSource(dataStore))
        Try(JdbcPoolManager.removeDataSource(datasourceId))
      }
      Try(dataStore.dispose())
    }
  }

  /**
   * Mutates the shared schema. Call it only after reads finish, since `query` and `partition` take
   * the first entry of its feature type list.
   */
  override def afterRead(): Unit = {
    //去掉userdata对象
    atlasVectorSchema.setOriginDataName(null)
    atlasVectorSchema.setSimpleFeatureTypes(null)
    atlasVectorSchema.getSimpleFeatureType.getUserData.clear()
  }
}

/**
 * Keys and values used in the partition parameter maps passed from `partition` to `query`.
 */
object JdbcDMRDao{
  /**
   * Separates the type name from the oid or counter value in generated fids.
   */
  val FID_DELIMITER = "."

  val JDBC_READ_PROCESS = "atlas.data.vector.jdbc.read.process"
  val JDBC_PARTITION_MODE = "jdbc.partition.mode"
  /**
   * The only mode value `partition` and `query` turn into index-range partitions.
   */
  val PARTITION_BY_NUM = "number_per_partition"
  /**
   * Recognised by both methods only to reject it with `NotSupportException`.
   */
  val PARTITION_BY_SPATIAL = "SpatialTaskNum"
  val JDBC_PARTITION_PARAMS = "jdbc.partition.params"

  val JDBC_PARTITION_NUMBER = "jdbc.partition.number"
  val JDBC_PARTITION_INDEX = "jdbc.partition.index"
}
