/*
 * Acts as a command-line caller of the platform. It picks a data-params provider and a data store
 * by format through ServiceLoader, then connects the store. Unless the format is geojson, it
 * writes three point features through the write DAO. It then reads the schema and features back
 * through the read DAO and prints them. The pair returned by extractUrlParams feeds every later
 * extract* call, so the connect, create, write, schema and read parameters all come from one
 * parsed URL.
 */
package com.garralin.atlas.example

import java.util.{Date, ServiceLoader}

import com.garralin.atlas.data.common.data.AtlasDataStore
import com.garralin.atlas.data.common.dataset.AtlasDataSet
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.dataset.vector.common.{AbstractVectorDataParams, AtlasVectorDataSet, AtlasVectorSchema}
import org.geotools.feature.simple.{SimpleFeatureBuilder, SimpleFeatureTypeBuilder}
import org.geotools.filter.text.ecql.ECQL
import org.geotools.referencing.CRS
import org.locationtech.jts.geom.{Coordinate, GeometryFactory, Point}
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._

/**
 * 扮演调用平台：写入三个要素，再读回并打印（geojson只读回URL中的要素）。
 * 用法：<format> <data url> [key=value ...]，其中 cql=... 过滤读回的要素
 */
object AtlasExample {

  /**
   * 调用方的数据集：只有一个分区
   */
  class SingleDataSet extends AtlasDataSet[AnyRef, AnyRef, SimpleFeature] {
    /**
     * Ignores partitionNum and returns one partition: the caller's params plus PARTITION_ID "0".
     */
    override def partition(params: Map[String, String], partitionNum: Int): Seq[Map[String, String]] =
      Seq(params + (AtlasVectorDataSet.PARTITION_ID -> "0"))

    /**
     * The data set stages nothing, so there is nothing to clear.
     */
    override def clearTempData(): Unit = {}
  }

  def main(args: Array[String]): Unit = {
    // Both the format and the data URL are required; with fewer arguments it prints usage and
    // exits with status 1.
    if (args.length < 2) {
      System.err.println("usage: <format> <data url> [key=value ...]")
      sys.exit(1)
    }
    // Each extra argument is split at its first '=', so "cql=lanes = 2" gives key cql and value
    // "lanes = 2". An argument with no '=' makes indexOf return -1, and substring then throws.
    val extra = args.drop(2).map { kv =>
      val i = kv.indexOf('=')
      kv.substring(0, i) -> kv.substring(i + 1)
    }.toMap
    val cqlOpt = extra.get("cql")
    // cql is removed so that it reaches only the schema params and the local filter. The format
    // and URL are added last, so they replace any extra with the same key.
    val params = extra - "cql" + (AtlasDataStore.DATA_STORE_FORMAT -> args(0), AtlasDataParams.DATA_URL -> args(1))

    // The first provider whose canProcess accepts the merged params is used; if none does,
    // IllegalArgumentException is thrown before anything is connected.
    val dataParams = ServiceLoader.load(classOf[AbstractVectorDataParams]).asScala.find(_.canProcess(params))
      .getOrElse(throw new IllegalArgumentException(s"no data params for format ${args(0)}"))
    val (dataName, urlParams) = dataParams.extractUrlParams(params)
    val store = ServiceLoader.load(classOf[AtlasDataStore]).asScala.find(_.canProcess(params))
      .getOrElse(throw new IllegalArgumentException(s"no data store for format ${args(0)}"))
    // The store must be connected before atlasStorageInfo is used below; the finally block then
    // closes it whether writing or reading fails.
    store.connect(dataParams.extractConnectParams(urlParams))
    try {
      // 属性：名称、整数、日期与EPSG:4326的点
      val typeBuilder = new SimpleFeatureTypeBuilder()
      typeBuilder.setName(dataName.localName)
      typeBuilder.add("name", classOf[String])
      typeBuilder.add("lanes", classOf[Integer])
      typeBuilder.add("built", classOf[Date])
      // The true flag forces longitude-first axis order, which matches the points built below with
      // x as longitude and y as latitude.
      typeBuilder.add("geom", classOf[Point], CRS.decode("EPSG:4326", true))
      val avs = new AtlasVectorSchema(dataName)
      avs.setSimpleFeatureType(typeBuilder.buildFeatureType())

      // geojson的数据随URL给出，只读：跳过创建与写入
      if (!args(0).equalsIgnoreCase("geojson")) {
        store.createSchema(dataName, avs, dataParams.extractCreateSchemaParams(urlParams))

        val gf = new GeometryFactory()
        val featureBuilder = new SimpleFeatureBuilder(avs)
        val features = (1 to 3).map { i =>
          // Values must follow the attribute order above. For i = 2 this gives road-2, 2 lanes, 2
          // × 86400000 ms after the epoch, and POINT (118 41). buildFeature resets the shared
          // builder for the next feature.
          featureBuilder.addAll(Seq[AnyRef](s"road-$i", Int.box(i), new Date(86400000L * i),
            gf.createPoint(new Coordinate(116.0 + i, 39.0 + i))).asJava)
          featureBuilder.buildFeature(s"$i")
        }
        val dataSet = new SingleDataSet
        val writeDao = store.atlasStorageInfo.getAtlasDataSetWriteDao(dataName, avs, avs)
        // Every partition map gets its own writeCreate, followed by afterWrite with that write's
        // metadata. features is strict, so each partition gets a fresh iterator over all three
        // features.
        writeDao.partition(dataSet, dataParams.extractWriteParams(urlParams)).foreach { partitionParams =>
          val metadata = writeDao.writeCreate(features.iterator, partitionParams)
          writeDao.afterWrite(dataSet, metadata)
        }
      }

      // An absent cql adds no entry, because an empty Option contributes nothing to the map.
      val schemaParams = dataParams.extractGetSchemaParams(urlParams ++ cqlOpt.map(AtlasVectorSchema.SCHEMA_FILTER_CQL -> _))
      // Throws ClassCastException if the store returns a schema of another type.
      val schema = store.atlasStorageInfo.getSchema(dataName, dataName, schemaParams).asInstanceOf[AtlasVectorSchema]
      println(s"schema: ${schema.getSimpleFeatureType}")
      val readParams = dataParams.extractReadParams(urlParams)
      val readDao = store.atlasStorageInfo.getAtlasDataSetReadDao(schema, readParams)
      // Parsing is done up front, so malformed CQL throws before any partition is read.
      val filter = cqlOpt.map(ECQL.toFilter)
      // The Array flatMap drains every partition's iterator into memory, and then the filter is
      // applied locally. For example, with cql "lanes > 1" only road-2 and road-3 remain. With no
      // cql, forall on None keeps every feature.
      val read = readDao.partition(null, readParams ++ schemaParams)
        .flatMap(p => readDao.query[AnyRef, AnyRef, SimpleFeature](null, p))
        .filter(f => filter.forall(_.evaluate(f)))
      println(s"count: ${read.length}")
      read.foreach(f => println(s"${f.getID} ${f.getAttributes.asScala.mkString(" | ")}"))
      readDao.afterRead()
    } finally {
      store.close()
    }
  }
}
