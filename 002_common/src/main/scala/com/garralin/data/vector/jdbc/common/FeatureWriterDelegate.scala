package com.garralin.data.vector.jdbc.common

import org.geotools.data.{FeatureWriter, Transaction}
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

case class FeatureWriterDelegate(featureWriter:FeatureWriter[SimpleFeatureType, SimpleFeature],
                                 transaction: Transaction) {
  def next(): SimpleFeature = featureWriter.next()

  def write(): Unit = featureWriter.write()

  def close(): Unit ={
    // The writer closes first, then the transaction commits and closes; a null transaction skips
    // both.
    featureWriter.close()
    if(transaction != null)
    {
      transaction.commit()
      transaction.close()
    }
  }
}
