/*
 * Builds Parquet writers that store simple features under a given vector schema, with tuning read
 * from system properties that have fixed defaults. builder resolves the compression codec, logs it
 * and chains every setting onto a Builder. That Builder's getWriteSupport hands Parquet a
 * SimpleFeatureWriteSupport bound to the schema. Callers still call build() on the returned
 * Builder to get the writer.
 */
package com.garralin.data.vector.parquet.common

import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.data.vector.parquet.common.io.SimpleFeatureWriteSupport
import com.garralin.atlas.common.config.AtlasSystemProperties
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.column.ParquetProperties
import org.apache.parquet.hadoop.ParquetFileWriter.Mode
import org.apache.parquet.hadoop.api.WriteSupport
import org.apache.parquet.hadoop.metadata.CompressionCodecName
import org.apache.parquet.hadoop.ParquetWriter
import org.opengis.feature.simple.SimpleFeature

object SimpleFeatureParquetWriter extends LazyLogging {

  /**
    * Create a new [[ParquetWriter]]. The user can then stream features (one by one)
    * to the file via the [[ParquetWriter.write()]] method.
    * @param avs            the vector schema of parquet.
    * @param file file
    * @param conf conf
    */
  def builder(avs: AtlasVectorSchema,
              file: Path,
              conf: Configuration): Builder = {

    // The "parquet.compression" setting in conf takes precedence over the system property
    val codec = CompressionCodecName.fromConf(conf.get("parquet.compression", getCompressionName))

    logger.debug("Using Parquet Compression codec " + codec.name())

    // The output mode is OVERWRITE, so an existing file at the path is replaced. Dictionary
    // encoding is on, validation is off and pages use writer version 1.0.
    new Builder(avs, file)
      .withConf(conf)
      .withCompressionCodec(codec)
      .withDictionaryEncoding(true)
      .withDictionaryPageSize(getDictionaryPageSize)
      .withMaxPaddingSize(getMaxPaddingSize)
      .withPageSize(getPageSize)
      .withValidation(false)
      .withWriteMode(Mode.OVERWRITE)
      .withWriterVersion(ParquetProperties.WriterVersion.PARQUET_1_0)
      .withRowGroupSize(getRowGroupSize)
  }

  /**
   * The constructor is private to the package, so outside code obtains a Builder only through
   * builder.
   */
  class Builder private[common] (avs: AtlasVectorSchema,
                                 file: Path)
      extends ParquetWriter.Builder[SimpleFeature, Builder](file) {

    /**
     * Returning this lets the inherited fluent with-methods keep the concrete Builder type while
     * chaining.
     */
    override def self(): Builder = this

    override protected def getWriteSupport(conf: Configuration): WriteSupport[SimpleFeature] =
      new SimpleFeatureWriteSupport(avs)
  }

  /**
   * Each getter reads its property on every call. Numeric values go through toInt or toLong, so a
   * non-numeric setting throws when builder runs. The defaults are 1048576 bytes (1 MiB) and
   * 8388608 bytes (8 MiB).
   */
  private def getCompressionName: String =
    AtlasSystemProperties.getProperty("atlas.storage.parquet.compression", "SNAPPY")
  private def getDictionaryPageSize: Int =
    AtlasSystemProperties
      .getProperty("atlas.storage.parquet.dictionary.page.size", "1048576")
      .toInt
  private def getMaxPaddingSize: Int =
    AtlasSystemProperties
      .getProperty("atlas.storage.parquet.max.padding.size", "8388608")
      .toInt
  private def getPageSize: Int =
    AtlasSystemProperties
      .getProperty("atlas.storage.parquet.page.size", "1048576")
      .toInt
  private def getRowGroupSize: Long =
    {
      AtlasSystemProperties
        .getProperty("atlas.storage.parquet.row.group.size", "8388608")
        .toLong
    }
}
