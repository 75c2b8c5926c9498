package com.garralin.data.vector.parquet.common

import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.data.vector.parquet.common.io.SimpleFeatureReadSupport
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.filter2.compat.FilterCompat
import org.apache.parquet.filter2.compat.FilterCompat.NOOP
import org.apache.parquet.hadoop.ParquetReader
import org.opengis.feature.simple.SimpleFeature

object SimpleFeatureParquetReader extends LazyLogging {

  /**
   * Convenience method used to create ParquetReaders
   *
   * @param avs            the vector schema of parquet.
   * @param path           to parquet file that should be read
   * @param conf           used for configuring the ReadSupport
   * @param parquetFilter  to filter file content
   * @return a parquet reader for simple features
   */
  def build(avs: AtlasVectorSchema,
            path: Path,
            conf: Configuration,
            parquetFilter: FilterCompat.Filter = NOOP): ParquetReader[SimpleFeature] = {
    // The caller owns the returned reader and must close it. Each record becomes a SimpleFeature
    // shaped by avs. With the default NOOP filter, no rows are skipped.
    ParquetReader
      .builder[SimpleFeature](new SimpleFeatureReadSupport(avs), path)
      .withFilter(parquetFilter)
      .withConf(conf)
      .build()
  }
}
