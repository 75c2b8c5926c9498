/*
 * Reads vector features out of a NoSQL store in slices and turns the raw key/value rows into
 * filtered GeoTools SimpleFeatures. partition sizes the job from the stored feature count and
 * emits one parameter map per slice, carrying a range string, a slice index and the CQL text.
 * queryWithReader then takes a reader, reads the rows of that range, and wraps them in a lazy
 * iterator that Kryo-deserializes each value, drops features failing the combined CQL and
 * query-range filter, and optionally projects attributes through a Transform. Reading, pooling and
 * closing come from the NoSqlStorageInfo self type, while subclasses supply the envelope filter
 * and the range pairs for a slice.
 */
package com.garralin.atlas.data.vector.gwvector.dao

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.AtlasDataModelRDao
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.storage.nosql.common.NoSqlStorageInfo
import com.garralin.atlas.data.vector.common.feature.sf.{NoTransform, SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.common.wkt.WktUtils
import com.garralin.atlas.data.vector.serialization.kryo.KryoFeatureSerializer
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.atlas.data.common.dataset.AtlasDataSetProvider
import com.garralin.atlas.index.vector.common.geomesa.IndexKeySpaceFactory
import com.garralin.atlas.index.vector.common.geomesa.xz2.XZ2IndexKeySpaceFactory
import org.apache.commons.codec.binary.Hex
import org.apache.commons.lang3.StringUtils
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.geotools.filter.LiteralExpressionImpl
import org.geotools.filter.spatial.ContainsImpl
import org.locationtech.geomesa.filter.expression.AndImpl
import org.locationtech.geomesa.filter.expression.FastPropertyName.FastPropertyNameAttribute
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.locationtech.jts.geom.Envelope
import org.locationtech.sfcurve.IndexRange
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}
import org.opengis.filter.Filter

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.math.{ceil, max}

/**
 * Concrete subclasses must also mix in NoSqlStorageInfo (see the self type) and implement
 * getEnvelopeFilter, getPartitionByNum and _getLong; storageParams is used here only to borrow a
 * reader from the pool.
 */
abstract class GwVectorDMRDao[WRITER, READER](storageParams: Map[String, String]) extends AtlasDataModelRDao
  with LazyLogging {
  this: NoSqlStorageInfo[WRITER, READER] =>

  /**
   * Throws ClassCastException at construction if the inherited schema is not a vector schema;
   * every method below reads the schema through this reference.
   */
  val atlasVectorSchema: AtlasVectorSchema = aSchema.asInstanceOf[AtlasVectorSchema]

  /**
   * Shard count read from the first feature type's XZ2 user data and passed to every _readData
   * call; a missing entry (toString on null) or a non-integer value is caught and yields -1.
   */
  val zShard: Int = try {
    atlasVectorSchema.getSimpleFeatureTypes.head.getUserData()
      .get(XZ2IndexKeySpaceFactory.XZ2_SHARD).toString.toInt
  } catch {
    case ex: Throwable =>
      -1
  }

  /**
   * Target number of features per slice when partition sizes the job; e.g. 45000 features gives
   * ceil(2.25) = 3.
   */
  val PREFER_PER_PARTITION = 20000

  override def query[Q, R, T](atlasIndex: AtlasIndex[Q, R],
                              queryParams: Map[String, String]): Iterator[T] = {

    // The pooled reader goes to the three-argument queryWithReader, which closes it through
    // datasourceId when the iterator ends or fails.
    val (datasourceId, readInstance) =
      _getReadInstanceFromPool(storageParams, atlasVectorSchema.getOriginDataName())
    queryWithReader(readInstance, datasourceId, queryParams)
  }

  /**
   * Lower-level read with a caller-owned reader, serializer and builder: unlike the three-argument
   * overload it never closes readInstance, honours startRowKey and limit, and keeps the row key so
   * transformed features take it as their ID.
   */
  def queryWithReader[T, FILTER](kFSerializer: KryoFeatureSerializer,
                                 sfb: SimpleFeatureBuilder,
                                 readInstance: READER,
                                 transform: Transform,
                                 rangeKeys: String,
                                 featureFilter: Filter,
                                 startRowKey: String,
                                 limit: Int,
                                 queryEnvelope: Envelope): Iterator[T] = {
    val oSft: SimpleFeatureType = atlasVectorSchema.getSimpleFeatureTypes.head

    val readParams =
      // A blank rangeKeys reads without a range restriction.
      if (StringUtils.isNotBlank(rangeKeys)) Map(NoSqlStorageInfo.RANGE_KEY_PREFIX -> rangeKeys)
      else Map[String, String]()

    val rawIterator =
      // A null or empty (isNull) envelope skips the store-side envelope filter; otherwise the
      // subclass builds one.
      if (queryEnvelope != null && !queryEnvelope.isNull) {
        _readData(readInstance,
          getEnvelopeFilter[FILTER](queryEnvelope),
          readParams, startRowKey, limit, zShard)
      } else {
        _readData(readInstance, readParams, startRowKey, limit, zShard)
      }

    transformToResult(kFSerializer, sfb, transform, rangeKeys, oSft, rawIterator, featureFilter)
  }

  /**
   * Subclass hook turning the query envelope into a store-specific filter of type FILTER; called
   * only for a non-null, non-empty envelope.
   */
  protected def getEnvelopeFilter[FILTER](queryEnvelope: Envelope): FILTER

  def queryWithReader[T](readInstance: READER,
                         datasourceId: String,
                         queryParams: Map[String, String]): Iterator[T] = {
    // Map.apply: a query map without RANGE_KEY throws NoSuchElementException here.
    val serializeRanges = queryParams(GwVectorDMRDao.RANGE_KEY)
    val featureFilter = getFilter(queryParams)

    val oSft: SimpleFeatureType = atlasVectorSchema.getSimpleFeatureTypes.head

    // The range string is passed as a shard-aware range, with no start row key and limit -1.
    val readParams = Map(NoSqlStorageInfo.RANGE_KEY_PREFIX_SHARD -> serializeRanges)
    // If the read cannot start, the reader is closed before rethrowing, since no iterator will
    // exist to close it later.
    val rawIterator = try {
      _readData(readInstance, readParams, null, -1, zShard)
    } catch {
      case ex: Throwable =>
        _closeReaderInstance(datasourceId, readInstance)
        throw ex
    }

    // A NoTransform result means features are returned exactly as deserialized.
    val transform = Transform.getTransform(oSft, atlasVectorSchema)

    transformToResult(transform,readInstance,datasourceId,serializeRanges,
      oSft,rawIterator,featureFilter)
  }

  /**
   * Wraps rawIterator lazily with a one-feature look-ahead; nothing is read until hasNext is
   * called, and the caller keeps ownership of the reader behind rawIterator.
   */
  def transformToResult[T](serializer:KryoFeatureSerializer,
                           sfb:SimpleFeatureBuilder,
                           transform:Transform,
                           serializeRanges: String,
                           oSft: SimpleFeatureType,
                           rawIterator: Iterator[(Array[Byte], Array[Byte])],
                           featureFilter: Filter): Iterator[T] = {
    val isTransform = !transform.isInstanceOf[NoTransform]

    new Iterator[T] {
      private val startTime: Long = System.currentTimeMillis()
      private var recordCount = 0L

      // Holds the feature found by hasNext until next consumes it, so repeated hasNext calls do
      // not skip rows.
      private var cacheNextFeature: Option[SimpleFeature] = None

      override def hasNext: Boolean = {
        if (cacheNextFeature.isDefined) true
        else {
          cacheNextFeature = getNextFilterFeature()

          if (cacheNextFeature.isDefined) true
          else {
            // Logs data name, ranges, records returned and elapsed milliseconds once rows run out;
            // the count covers only features that passed the filter.
            logger.info(s"读取数据${atlasVectorSchema.getOriginDataName()}($serializeRanges)结束, " +
              s"共读取${recordCount}条数据，耗时:${System.currentTimeMillis() - startTime}")
            false
          }
        }
      }

      // Skips rows until one passes featureFilter, or returns None when rows run out; e.g. rows A,
      // B, C with only C matching consumes all three and returns C.
      private def getNextFilterFeature(): Option[SimpleFeature] = {
        var oFeature: SimpleFeature = null
        var keyBytes: Array[Byte] = null
        do {
          if (!rawIterator.hasNext) {
            return None
          } else {
            val keyValue = rawIterator.next()
            keyBytes = keyValue._1
            oFeature = serializer.deserialize(keyValue._2)
          }
        } while (!featureFilter.evaluate(oFeature))

        // rebuild the feature with the hex-encoded row key as its ID
        if (isTransform) {
          oFeature = SimpleFeatureBuilderUtils.createSimpleFeature(sfb,
            transform.eval(oFeature.getAttributes.asScala),
            Hex.encodeHexString(keyBytes))
        }

        Some(oFeature)
      }

      // Callers must call hasNext first: with an empty cache Option.get throws
      // NoSuchElementException. The cast to T is unchecked because of erasure.
      override def next(): T = {
        val sf = cacheNextFeature.get
        cacheNextFeature = None
        recordCount += 1

        sf.asInstanceOf[T]
      }
    }
  }

  /**
   * Same look-ahead iterator as above, but it builds its own serializer and builder and owns the
   * reader: it closes it through datasourceId when rows run out or when reading, deserializing or
   * filtering throws.
   */
  def transformToResult[T](transform:Transform,
                           readInstance:READER,
                           datasourceId:String,
                           serializeRanges: String,
                           oSft: SimpleFeatureType,
                           rawIterator: Iterator[(Array[Byte], Array[Byte])],
                           featureFilter: Filter): Iterator[T] = {
    val isTransform = !transform.isInstanceOf[NoTransform]

    val serializer = KryoFeatureSerializer(oSft)

    val sfb = SimpleFeatureBuilderUtils
      .getSimpleFeatureBuilder(atlasVectorSchema)

    new Iterator[T] {
      private val startTime: Long = System.currentTimeMillis()
      private var recordCount = 0L

      private var cacheNextFeature: Option[SimpleFeature] = None

      override def hasNext: Boolean = {
        if (cacheNextFeature.isDefined) true
        else {
          // Any failure while fetching closes the reader before propagating, so a broken iteration
          // does not hold on to a pooled reader.
          try {
            cacheNextFeature = getNextFilterFeature()

            if (cacheNextFeature.isDefined) true
            else {
              _closeReaderInstance(datasourceId, readInstance)
              logger.info(s"读取数据${atlasVectorSchema.getOriginDataName()}($serializeRanges)结束, " +
                s"共读取${recordCount}条数据，耗时:${System.currentTimeMillis() - startTime}")
              false
            }
          } catch {
            case ex: Throwable =>
              _closeReaderInstance(datasourceId, readInstance)
              throw ex
          }
        }
      }

      private def getNextFilterFeature(): Option[SimpleFeature] = {
        var oFeature: SimpleFeature = null
        do {
          if (!rawIterator.hasNext) {
            return None
          } else {
            val keyValue = rawIterator.next()
            oFeature = serializer.deserialize(keyValue._2)
          }
        } while (!featureFilter.evaluate(oFeature))

        // Transformed features here keep the deserialized feature's ID, not the row key.
        if (isTransform) {
          oFeature = SimpleFeatureBuilderUtils.createSimpleFeature(sfb,
            transform.eval(oFeature.getAttributes.asScala),
            oFeature.getID)
        }

        Some(oFeature)
      }

      override def next(): T = {
        val sf = cacheNextFeature.get
        cacheNextFeature = None
        recordCount += 1

        sf.asInstanceOf[T]
      }
    }
  }

  /**
   * Combines the schema's optional query range with the optional CQL in params: both give AND(cql,
   * range), only one gives that filter alone, neither gives Filter.INCLUDE; empty CQL counts as
   * absent.
   */
  def getFilter(params: Map[String, String]): Filter = {
    val geomIndex = atlasVectorSchema.indexOf(atlasVectorSchema.getGeomField)
    //添加范围过滤
    val selectRangeFilter = atlasVectorSchema.getQueryRange.map(geometry =>
      new ContainsImpl(new LiteralExpressionImpl(WktUtils.write(geometry)),
        new FastPropertyNameAttribute(atlasVectorSchema.getGeomField, geomIndex)
      ).asInstanceOf[Filter])

    val filter = params
      .get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
      .filter(StringUtils.isNotEmpty)
      .map(ecql => {
        val originFilter = FastFilterFactory.toFilter(atlasVectorSchema, ecql)
        if (selectRangeFilter.isDefined)
          new AndImpl(Array(originFilter, selectRangeFilter.get).toBuffer).asInstanceOf[Filter]
        else
          originFilter
      })
      .getOrElse(if (selectRangeFilter.isDefined) selectRangeFilter.get
      else Filter.INCLUDE)

    filter
  }

  /**
   * Only the default mode (no ATLAS_PARTITION_MODE) is supported, and it needs the spatial key in
   * the first feature type's user data; each result map holds a range string, a zero-based slice
   * index and the CQL text, which may be null.
   */
  override def partition[Q, R](atlasIndex: AtlasIndex[Q, R],
                               params: Map[String, String]): Array[Map[String, String]] = {
    val cql = params.getOrElse(AtlasVectorSchema.SCHEMA_FILTER_CQL, null)
    val oSft: SimpleFeatureType = atlasVectorSchema.getSimpleFeatureTypes.head

    params.get(AtlasDataParams.ATLAS_PARTITION_MODE) match {
      case None =>
        //根据geomesa索引进行分区
        val spatialKey = oSft.getUserData.get(IndexKeySpaceFactory.SPATIAL_KEY)
        if (null != spatialKey) {
          // Throws NoSuchElementException when no count is stored.
          val count = RichSimpleFeatureType(oSft).getCount
            .get
          // E.g. count 100000 with no preferred number: partitionParam = max(ceil(5.0), 1) = 5,
          // then partitionCount = ceil(100000 / 5) = 20000, which is passed to getPartitionByNum;
          // a larger PREFER_PARTITION_NUM raises partitionParam and lowers partitionCount.
          val partitionParam = max(ceil(count / PREFER_PER_PARTITION.toDouble).toInt,
            params.get(AtlasDataSetProvider.PREFER_PARTITION_NUM).map(_.toInt).getOrElse(1))
          val partitionCount = ceil(count / partitionParam.toDouble).toInt

          // A count of 0 gives partitionParam 1 and partitionCount 0, so no slices are produced.
          if (partitionCount == 0) return Array.empty[Map[String, String]]

          val partitionNums = getPartitionByNum(partitionCount)

          (0 until partitionNums.length).map(index => {
            Map(
              GwVectorDMRDao.RANGE_KEY -> writeRange(partitionNums(index)),
              GwVectorDMRDao.GW_VECTOR_PARTITION_INDEX -> s"$index",
              AtlasVectorSchema.SCHEMA_FILTER_CQL -> cql
            )
          }).toArray
        } else {
          // The stored data records no spatial split method, so no ranges can be derived.
          val message = s"未在存储数据中查询到空间划分的方式!"
          throw new NotSupportException(message)
        }

      case Some(value) =>
        // Any explicit partition mode is rejected as unsupported.
        val message = s"不支持当前读取方式$value!"
        throw new NotSupportException(message)
    }
  }

  /**
   * Subclass hook returning (start, end) pairs; each pair becomes one slice via writeRange and its
   * array position becomes the slice index.
   */
  protected def getPartitionByNum(partitionCount: Int): Array[(String, String)]

  /**
   * Cuts the integer indexes covered by ranges, walked in order and inclusive, into groups of
   * splitPart consecutive indexes and appends each group to indexRanges as (start, end) segments;
   * a group may span ranges and so hold several segments. Every index is visited, so cost grows
   * with total range width; splitPart 0 throws ArithmeticException.
   */
  def addNewRange(ranges: Seq[IndexRange],
                  indexRanges: mutable.Buffer[Array[(Long, Long)]],
                  splitPart: Int): Unit = {
    val tempBuffer = new ArrayBuffer[(Long, Long)]()

    // Counts indexes across all ranges, so group boundaries carry over from one range into the
    // next.
    var partitionCount = 0
    var startIndexOpt: Option[Long] = None

    for (rIndex <- 0 until ranges.size) {
      val r = ranges(rIndex)
      val lower = r.lower
      val upper = r.upper

      var index: Long = lower

      // Resets the segment start to this range's lower bound, so a group continuing from the
      // previous range begins its new segment here rather than at the old start.
      startIndexOpt = Some(index)

      while (index <= upper) {
        // Example with splitPart 2 and ranges [0,4], [10,11]: groups [(0,1)] and [(2,3)], then
        // (4,4) stays open and is joined by (10,10) into [(4,4),(10,10)], and [(11,11)] is flushed
        // after the loop.
        if (partitionCount % splitPart == 0) { //开始位置
          startIndexOpt = Some(index)
        } else if (partitionCount % splitPart == splitPart - 1) { //结束位置
          tempBuffer.append((startIndexOpt.get, index))
          indexRanges.append(tempBuffer.toArray)

          tempBuffer.clear()
        }

        partitionCount += 1
        index += 1
      }

      // The range ended mid-group: its partial segment waits in tempBuffer and the group continues
      // into the next range.
      if (partitionCount % splitPart != 0) { //最后一截数据
        tempBuffer.append((startIndexOpt.get, upper))
      }
    }


    // Flushes the last incomplete group, if any.
    if (tempBuffer.nonEmpty) indexRanges.append(tempBuffer.toArray)
  }

  /**
   * Encodes a pair as start_end, e.g. (3, 9) becomes 3_9.
   */
  def writeRange(range: (String, String)): String = range._1 + "_" + range._2

  /**
   * Reads comma-joined writeRange strings: 1_5,7_9 gives Array((1,5),(7,9)); a segment without an
   * underscore or with non-numeric bounds throws.
   */
  def parseRange(rangeString: String): Array[(Long, Long)] = {
    rangeString.split(",").map(range => {
      val bounds = StringUtils.split(range, '_')
      (bounds(0).toLong, bounds(1).toLong)
    })
  }

  def _getLong(bytes: Array[Byte]): Long

  /**
   * Clears origin name, feature types and feature-type user data on the shared schema; zShard
   * keeps the value read at construction.
   */
  override def afterRead(): Unit = {
    atlasVectorSchema.setOriginDataName(null)
    atlasVectorSchema.setSimpleFeatureTypes(null)
    atlasVectorSchema.getSimpleFeatureType.getUserData.clear()
  }
}

/**
 * Parameter keys; partition writes RANGE_KEY and GW_VECTOR_PARTITION_INDEX into each slice map,
 * and queryWithReader reads RANGE_KEY back.
 */
object GwVectorDMRDao {
  val START_KEY: String = "atlas.data.vector.gwVector.start.key"
  val END_KEY: String = "atlas.data.vector.gwVector.end.key"
  val RANGE_KEY: String = "atlas.data.vector.gwVector.range.key"
  val GW_VECTOR_PARTITION_INDEX: String = "gwVector.partition.index"
  val DEFAULT_GW_VECTOR_PARTITION_NUM: String = "atlas.data.vector.gwVector.partition.default.num"
}
