package com.garralin.data.vector.jdbc.common

import org.geotools.data.{FeatureWriter, Transaction}
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

case class FeatureWriterDelegate(featureWriter:FeatureWriter[SimpleFeatureType, SimpleFeature],
                                 transaction: Transaction) {
  def next(): SimpleFeature = featureWriter.next()

  def write(): Unit = featureWriter.write()

  def close(): Unit ={
    // The writer closes first, then the transaction commits and closes; a null transaction skips
    // both. The transaction is closed even when the writer close or the commit fails.
    try {
      featureWriter.close()
      if(transaction != null)
      {
        transaction.commit()
      }
    } finally {
      if(transaction != null) transaction.close()
    }
  }
}
